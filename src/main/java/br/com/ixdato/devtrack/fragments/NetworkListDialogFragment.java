/*
 * Removes repeated and empty names from the SSID list given as an argument, keeping first-seen
 * order, and shows the rest as a tappable list. A tap passes the chosen SSID to the tagged wizard
 * fragment; cancel passes nothing.
 */
package br.com.ixdato.devtrack.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.interfaces.OnNetworkSelectedListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Lets the user pick a nearby Wi-Fi network. The SSID goes to the fragment tagged
 * "configWizardTag", which must implement OnNetworkSelectedListener.
 */
public class NetworkListDialogFragment extends DialogFragment {

    /**
     * The list is stored under the key "networks", which onCreateDialog reads back.
     */
    public static NetworkListDialogFragment newInstance(ArrayList<String> networks) {
        NetworkListDialogFragment fragment = new NetworkListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("networks", networks);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The wizard keeps adding each scan's results, so repeated and hidden (empty) SSIDs are
        // dropped.
        final ArrayList<String> networks = new ArrayList<>(new LinkedHashSet<>(getArguments().getStringArrayList("networks")));
        // After the set pass there is at most one empty string, so a single remove drops every
        // hidden network.
        networks.remove("");

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_network)
                .setItems(networks.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnNetworkSelectedListener) getActivity().getSupportFragmentManager().findFragmentByTag("configWizardTag"))
                                .selectedNetwork(networks.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
