/*
 * Callback that passes the essid string of a selected network.
 */
package br.com.ixdato.devtrack.interfaces;

public interface OnNetworkSelectedListener {

    void selectedNetwork(String essid);
}
