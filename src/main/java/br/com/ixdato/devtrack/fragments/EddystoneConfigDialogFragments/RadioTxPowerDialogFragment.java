/*
 * Builds a single-choice list from the TX power bytes of the capabilities array, with the current
 * value pre-checked when it matches. On OK the checked level goes to the config fragment found by
 * tag, together with the advanced flag given at creation. Nothing is sent when no item is checked.
 */
package br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import br.com.ixdato.devtrack.R;

import java.util.Arrays;

/**
 * Picks one of the TX power levels of the broadcast capabilities (bytes 6 on, int8 dBm) and
 * passes it, as 1 byte, to the fragment tagged "eddystoneBeaconConfigTag".
 */
public class RadioTxPowerDialogFragment extends DialogFragment {

    private static final String CURRENT_TX_POWER = "CURRENT_TX_POWER";
    private static final String CAPABILITIES = "CAPABILITIES";
    private static final String ADVANCED = "ADVANCED";

    /**
     * @param advanced passed back to the listener: true writes the advanced advertised TX power
     */
    public static RadioTxPowerDialogFragment newInstance(String currentTxPower, byte[] broadcastCapabilities, boolean advanced) {
        RadioTxPowerDialogFragment fragment = new RadioTxPowerDialogFragment();
        Bundle args = new Bundle();
        args.putString(CURRENT_TX_POWER, currentTxPower);
        args.putByteArray(CAPABILITIES, broadcastCapabilities);
        args.putBoolean(ADVANCED, advanced);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final byte[] capabilities = getArguments().getByteArray(CAPABILITIES);
        // Only the bytes after the first six are levels; an array of 6 bytes or fewer gives an
        // empty list.
        final byte[] levels = capabilities != null && capabilities.length > 6 ? Arrays.copyOfRange(capabilities, 6, capabilities.length) : new byte[0];
        final String[] items = new String[levels.length];
        int checked = -1;
        for (int i = 0; i < levels.length; i++) {
            items[i] = String.valueOf(levels[i]);
            // Matching compares decimal text, so only an exact string such as "-4" pre-checks an
            // item; any other text leaves checked at -1 and nothing selected.
            if (items[i].equals(getArguments().getString(CURRENT_TX_POWER)))
                checked = i;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.eddystone_tx_power_title)
                .setSingleChoiceItems(items, checked, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ListView reports -1 when nothing is checked, which the guard below
                        // skips.
                        final int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        if (position >= 0) {
                            ((OnRadioTxPowerListener) getActivity().getSupportFragmentManager().findFragmentByTag("eddystoneBeaconConfigTag"))
                                    .configureRadioTxPower(new byte[]{levels[position]}, getArguments().getBoolean(ADVANCED));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * The boolean is the ADVANCED argument passed back unchanged.
     */
    public interface OnRadioTxPowerListener {
        void configureRadioTxPower(byte[] radioTxPower, boolean advanceTxPowerSupported);
    }
}
