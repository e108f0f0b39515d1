/*
 * Joins the slot type strings into one message, one line per slot numbered from 0, and shows it in
 * a read-only dialog.
 */
package br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import br.com.ixdato.devtrack.R;

import java.util.ArrayList;

/**
 * Lists the frame type of every slot.
 */
public class SlotInfoDialogFragment extends DialogFragment {

    private static final String SLOTS = "SLOTS";

    public static SlotInfoDialogFragment newInstance(ArrayList<String> slotTypes) {
        SlotInfoDialogFragment fragment = new SlotInfoDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(SLOTS, slotTypes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> slotTypes = getArguments().getStringArrayList(SLOTS);
        final StringBuilder message = new StringBuilder();
        // A missing list leaves the message empty; each line is formatted from the slot index and
        // its type text.
        for (int slot = 0; slotTypes != null && slot < slotTypes.size(); slot++) {
            message.append(getString(R.string.eddystone_slot_line, slot, slotTypes.get(slot))).append('\n');
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.eddystone_slots_title)
                .setMessage(message.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
