/*
 * Callback with a single no-argument method, run for a back action.
 */
package br.com.ixdato.devtrack.interfaces;

public interface OnBackPressedListener {

    void executeBack();
}
