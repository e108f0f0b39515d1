/*
 * Callback with one no-argument method signalling a scanner Wi-Fi connection.
 */
package br.com.ixdato.devtrack.interfaces;

public interface OnScannerWifiListener {

    void scannerWifiConnected();
}
