/*
 * Callback that passes a selected Scanner object to its implementer.
 */
package br.com.ixdato.devtrack.interfaces;

import br.com.ixdato.devtrack.models.Scanner;

public interface OnScannerSelectedListener {

    void selectedScanner(Scanner scanner);
}
