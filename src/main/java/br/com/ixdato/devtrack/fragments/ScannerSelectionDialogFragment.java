/*
 * Builds a scanner picker for the configuration wizard. newInstance stores the project and a Wi-Fi
 * MAC in the fragment arguments. onCreateDialog reads them back, moves the matching scanner to the
 * top of a copied list, and wraps that list in a ScannerDialogAdapter. A tap hands the chosen
 * Scanner to the fragment tagged "configWizardTag".
 */
package br.com.ixdato.devtrack.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.adapter.ScannerDialogAdapter;
import br.com.ixdato.devtrack.interfaces.OnScannerSelectedListener;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.models.Scanner;

import java.util.ArrayList;

/**
 * Lets the user pick the project's scanner to configure. The choice goes to the fragment tagged
 * "configWizardTag", which must implement OnScannerSelectedListener; cancel does nothing.
 */
public class ScannerSelectionDialogFragment extends DialogFragment {

    /**
     * previousIdMacWifi is the raw Wi-Fi MAC of the scanner the wizard was opened for ("" when
     * none); that scanner is listed first.
     */
    public static ScannerSelectionDialogFragment newInstance(Project project, String previousIdMacWifi) {
        // Values go into the arguments bundle rather than fields, because the fragment manager
        // keeps arguments when it recreates the dialog and onCreateDialog reads only from there.
        ScannerSelectionDialogFragment fragment = new ScannerSelectionDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("project", project);
        bundle.putString("previousIdMacWifi", previousIdMacWifi);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Project project = getArguments().getParcelable("project");
        String previousIdMacWifi = getArguments().getString("previousIdMacWifi");

        // Reordering works on a copy, so the project's own scanner list keeps its order.
        ArrayList<Scanner> scanners = new ArrayList<>(project.getScanners());
        // Removing from a list inside a for-each would make the iterator throw on its next step;
        // the break right after the move ends the loop before that can happen.
        for (Scanner scanner : scanners) {
            // A scanner with a null MAC is skipped instead of compared. Only the first match is
            // moved, e.g. [A, B, C] with B matching becomes [B, A, C].
            if (scanner.getIdMacWifi() != null && scanner.getIdMacWifi().equals(previousIdMacWifi)) {
                scanners.remove(scanner);
                scanners.add(0, scanner);
                break;
            }
        }
        final ScannerDialogAdapter adapter = new ScannerDialogAdapter(getActivity(), android.R.id.text1, scanners);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_scanner)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnScannerSelectedListener) getActivity().getSupportFragmentManager().findFragmentByTag("configWizardTag"))
                                .selectedScanner(adapter.getItem(which));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
