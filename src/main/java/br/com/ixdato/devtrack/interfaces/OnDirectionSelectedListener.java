/*
 * Callback that passes a selected direction as a boxed Boolean value.
 */
package br.com.ixdato.devtrack.interfaces;

public interface OnDirectionSelectedListener {

    void selectedDirection(Boolean direction);
}
