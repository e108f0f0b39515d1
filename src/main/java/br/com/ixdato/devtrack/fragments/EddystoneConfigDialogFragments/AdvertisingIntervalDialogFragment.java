/*
 * Builds an interval dialog from two arguments: the current interval text and the per-slot type
 * list. The positive button gets its own click listener after show(), so the dialog only closes
 * when the input passes validation. On OK it counts the non-empty slots, checks the typed number
 * against the 16-bit limit and a minimum of 200 ms per used slot, then hands the two-byte value to
 * the listener fragment found by tag.
 */
package br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import br.com.ixdato.devtrack.R;

import java.util.ArrayList;

/**
 * Asks for the advertising interval in ms and passes it, as uint16 big-endian, to the fragment
 * tagged "eddystoneBeaconConfigTag". Every used slot needs at least 200 ms of it.
 */
public class AdvertisingIntervalDialogFragment extends DialogFragment {

    private static final String CURRENT_INTERVAL = "CURRENT_INTERVAL";
    private static final String SLOTS = "SLOTS";

    /**
     * Both values go into the arguments bundle, so they are still there if the system recreates
     * the dialog.
     */
    public static AdvertisingIntervalDialogFragment newInstance(String currentInterval, ArrayList<String> allSlotInformation) {
        AdvertisingIntervalDialogFragment fragment = new AdvertisingIntervalDialogFragment();
        Bundle args = new Bundle();
        args.putString(CURRENT_INTERVAL, currentInterval);
        args.putStringArrayList(SLOTS, allSlotInformation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.eddystone_adv_interval_dialog, null);
        final EditText intervalText = view.findViewById(R.id.advIntervalText);
        // The caller's text may end in " ms".
        intervalText.setText(getArguments().getString(CURRENT_INTERVAL, "").replace(" ms", ""));

        // show() is called here rather than create() because getButton only returns a button once
        // the dialog is shown; the null listener plus the later View listener stops the default
        // close-on-click.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.eddystone_adv_interval_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.cancel, null).show();

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slots whose text is exactly "EMPTY" are not counted; a missing list leaves the
                // count at zero.
                int usedSlots = 0;
                final ArrayList<String> slots = getArguments().getStringArrayList(SLOTS);
                for (int i = 0; slots != null && i < slots.size(); i++) {
                    if (!slots.get(i).equals("EMPTY"))
                        usedSlots++;
                }
                int interval;
                try {
                    interval = Integer.parseInt(intervalText.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // -1 always fails the next check, since -1 divided by at least 1 is below 200.
                    interval = -1;
                }
                // Integer division per used slot, with zero slots treated as one: with 3 used
                // slots, 500 gives 166 and is rejected, while 600 gives 200 and passes. 65535 is
                // the largest value two bytes can hold.
                if (interval > 65535 || interval / Math.max(usedSlots, 1) < 200) {
                    intervalText.setError(getString(R.string.eddystone_adv_interval_invalid));
                } else {
                    // Dismissed before the callback; 1000 ms, for example, is sent as 0x03, 0xE8.
                    dismiss();
                    ((OnAdvertisingIntervalListener) getActivity().getSupportFragmentManager().findFragmentByTag("eddystoneBeaconConfigTag"))
                            .configureAdvertisingInterval(new byte[]{(byte) (interval >> 8), (byte) interval});
                }
            }
        });
        return alertDialog;
    }

    public interface OnAdvertisingIntervalListener {
        void configureAdvertisingInterval(byte[] advertisingInterval);
    }
}
