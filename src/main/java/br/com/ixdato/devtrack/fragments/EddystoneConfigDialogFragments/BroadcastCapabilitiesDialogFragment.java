/*
 * Turns the raw capabilities bytes into one formatted message for a read-only dialog. Bytes 0 to 2
 * are unsigned counts, byte 3 holds two flag bits, bytes 4 and 5 form a frame-type bit mask, and
 * every byte from 6 on is a TX power level.
 */
package br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import br.com.ixdato.devtrack.R;

import java.util.ArrayList;

/**
 * Shows the Eddystone broadcast capabilities: version, max slots, max EID slots, capability
 * flags, supported frame types (uint16 big-endian bits) and the supported TX power levels.
 */
public class BroadcastCapabilitiesDialogFragment extends DialogFragment {

    private static final String CAPABILITIES = "CAPABILITIES";

    public static BroadcastCapabilitiesDialogFragment newInstance(byte[] broadcastCapabilities) {
        BroadcastCapabilitiesDialogFragment fragment = new BroadcastCapabilitiesDialogFragment();
        Bundle args = new Bundle();
        args.putByteArray(CAPABILITIES, broadcastCapabilities);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no array, or fewer than 6 bytes, the message stays empty and the dialog shows only
        // its title and OK.
        final byte[] capabilities = getArguments().getByteArray(CAPABILITIES);
        String message = "";
        if (capabilities != null && capabilities.length >= 6) {
            // Example: bytes 0x00 0x0B set bits 0, 1 and 3, which list UID, URL and EID; bits
            // above 3 are ignored.
            final int frameTypeBits = (capabilities[4] & 0xFF) << 8 | capabilities[5] & 0xFF;
            final int[] frameTypeNames = {R.string.uid, R.string.url, R.string.tlm, R.string.type_eid};
            final ArrayList<String> frameTypes = new ArrayList<>();
            for (int bit = 0; bit < frameTypeNames.length; bit++) {
                if ((frameTypeBits & 1 << bit) != 0)
                    frameTypes.add(getString(frameTypeNames[bit]));
            }
            final ArrayList<String> txPowers = new ArrayList<>();
            // Levels are printed as signed bytes, so 0xF0 shows as "-16".
            for (int i = 6; i < capabilities.length; i++) {
                txPowers.add(String.valueOf(capabilities[i]));
            }
            // The seven format arguments must stay in this order to match the
            // eddystone_capabilities string; bits 0 and 1 of byte 3 each become yes or no.
            message = getString(R.string.eddystone_capabilities, capabilities[0] & 0xFF, capabilities[1] & 0xFF,
                    capabilities[2] & 0xFF, yesNo(capabilities[3] & 0x01), yesNo(capabilities[3] & 0x02),
                    TextUtils.join(", ", frameTypes), TextUtils.join(", ", txPowers));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.eddystone_capabilities_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Any non-zero masked value counts as yes.
     */
    private String yesNo(int flag) {
        return getString(flag != 0 ? R.string.yes : R.string.no);
    }
}
