/*
 * Asks for confirmation and, on OK only, calls clearSlot on the config fragment looked up by tag;
 * cancel does nothing.
 */
package br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import br.com.ixdato.devtrack.R;

/**
 * Confirms clearing the active slot of the fragment tagged "eddystoneBeaconConfigTag".
 */
public class ClearSlotDialogFragment extends DialogFragment {

    /**
     * Takes no arguments; the dialog carries no slot number, so the listener decides which slot is
     * cleared.
     */
    public static ClearSlotDialogFragment newInstance() {
        return new ClearSlotDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.eddystone_clear_slot_title)
                .setMessage(R.string.eddystone_clear_slot_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnClearSlotListener) getActivity().getSupportFragmentManager().findFragmentByTag("eddystoneBeaconConfigTag")).clearSlot();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public interface OnClearSlotListener {
        void clearSlot();
    }
}
