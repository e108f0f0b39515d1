/*
 * Edits one advertisement slot in a dialog with a frame-type spinner and per-type fields.
 * onCreateDialog builds the spinner items from the capability bits, then fillFields selects the
 * slot's current type and fills its fields, and the item listener shows only that type's fields.
 * On OK, buildSlot validates the fields and encodes the bytes, with encodeUrl handling URLs; a
 * null result leaves the dialog open with an error, otherwise the bytes go to the listener method
 * that matches the type. The frameTypes list links each spinner position to its frame type byte.
 */
package br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments;

import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.utils.ParserUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Edits the active slot: UID (00 ns[10] inst[6]), URL (10 scheme encoded-url), TLM (20) or the
 * vendor iBeacon frame (40 uuid[16] major minor, uint16 LE), written through the fragment
 * tagged "eddystoneBeaconConfigTag". UID, URL and TLM are offered when the broadcast
 * capabilities list them.
 */
public class ReadWriteSlotDialogFragment extends DialogFragment {

    private static final String ACTIVE_SLOT = "ACTIVE_SLOT";
    private static final String SLOT_DATA = "SLOT_DATA";
    private static final String CAPABILITIES = "CAPABILITIES";

    private static final int TYPE_UID = 0x00;
    private static final int TYPE_URL = 0x10;
    private static final int TYPE_TLM = 0x20;
    private static final int TYPE_IBEACON = 0x40;
    /**
     * The digit count is filled in with String.format: 20 digits for the 10-byte namespace, 12 for
     * the 6-byte instance.
     */
    private static final String HEX_PATTERN = "[0-9a-fA-F]{%d}";
    private static final String UUID_PATTERN = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    /**
     * The array index is the expansion code, e.g. ".com/" is 0 and ".gov" is 13; each form with
     * "/" sits before its bare form because the search stops at the first match.
     */
    private static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/",
            ".biz/", ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /**
     * Parallel to the spinner labels: spinner position i encodes the frame type frameTypes.get(i).
     */
    private final ArrayList<Integer> frameTypes = new ArrayList<>();
    private Spinner frameTypeSpinner;
    private EditText namespaceText;
    private EditText instanceText;
    private EditText urlText;
    private EditText uuidText;
    private EditText majorText;
    private EditText minorText;

    /**
     * @param eidSupported unused: EID slots are not written here
     */
    public static ReadWriteSlotDialogFragment newInstance(boolean eidSupported, int activeSlot, byte[] currentSlotData, byte[] broadcastCapabilities) {
        ReadWriteSlotDialogFragment fragment = new ReadWriteSlotDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ACTIVE_SLOT, activeSlot);
        args.putByteArray(SLOT_DATA, currentSlotData);
        args.putByteArray(CAPABILITIES, broadcastCapabilities);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.eddystone_slot_dialog, null);
        frameTypeSpinner = view.findViewById(R.id.frameTypeSpinner);
        namespaceText = view.findViewById(R.id.namespaceEdit);
        instanceText = view.findViewById(R.id.instanceEdit);
        urlText = view.findViewById(R.id.urlEdit);
        uuidText = view.findViewById(R.id.uuidEdit);
        majorText = view.findViewById(R.id.majorEdit);
        minorText = view.findViewById(R.id.minorEdit);

        final byte[] capabilities = getArguments().getByteArray(CAPABILITIES);
        // Without usable capabilities the mask defaults to 0x07, which offers UID, URL and TLM;
        // the EID bit is never turned into an item.
        final int frameTypeBits = capabilities != null && capabilities.length >= 6 ? (capabilities[4] & 0xFF) << 8 | capabilities[5] & 0xFF : 0x07;
        final ArrayList<String> labels = new ArrayList<>();
        final int[] eddystoneTypes = {TYPE_UID, TYPE_URL, TYPE_TLM};
        final int[] eddystoneNames = {R.string.uid, R.string.url, R.string.tlm};
        for (int bit = 0; bit < eddystoneTypes.length; bit++) {
            if ((frameTypeBits & 1 << bit) != 0) {
                frameTypes.add(eddystoneTypes[bit]);
                labels.add(getString(eddystoneNames[bit]));
            }
        }
        // iBeacon is always offered, as the last item, whatever the capability bits say.
        frameTypes.add(TYPE_IBEACON);
        labels.add("iBeacon");
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frameTypeSpinner.setAdapter(adapter);
        // Selecting an item, including the initial selection, switches the visible fields to that
        // frame type.
        frameTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                showFields(frameTypes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Runs after the adapter is set, so setSelection can find the item for the slot's type.
        fillFields(getArguments().getByteArray(SLOT_DATA));

        // show() comes before getButton for the same reason as in the other dialogs: the button
        // exists only once the dialog is shown.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.eddystone_slot_title, getArguments().getInt(ACTIVE_SLOT)))
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.cancel, null).show();

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner position indexes frameTypes, giving the frame type byte to encode.
                final int frameType = frameTypes.get(frameTypeSpinner.getSelectedItemPosition());
                final byte[] slot = buildSlot(frameType);
                // A null result means buildSlot already marked a field, so the dialog stays open.
                if (slot != null) {
                    dismiss();
                    final OnReadWriteAdvertisementSlotListener listener = (OnReadWriteAdvertisementSlotListener)
                            getActivity().getSupportFragmentManager().findFragmentByTag("eddystoneBeaconConfigTag");
                    // Types other than UID, URL and TLM fall to the iBeacon call; configureEidSlot
                    // is not called from this dialog.
                    if (frameType == TYPE_UID) {
                        listener.configureUidSlot(slot);
                    } else if (frameType == TYPE_URL) {
                        listener.configureUrlSlot(slot);
                    } else if (frameType == TYPE_TLM) {
                        listener.configureTlmSlot(slot);
                    } else {
                        listener.configureIbeaconSlot(slot);
                    }
                }
            }
        });
        return alertDialog;
    }

    /**
     * TLM matches none of these checks, so it hides every field.
     */
    private void showFields(int frameType) {
        namespaceText.setVisibility(frameType == TYPE_UID ? View.VISIBLE : View.GONE);
        instanceText.setVisibility(frameType == TYPE_UID ? View.VISIBLE : View.GONE);
        urlText.setVisibility(frameType == TYPE_URL ? View.VISIBLE : View.GONE);
        uuidText.setVisibility(frameType == TYPE_IBEACON ? View.VISIBLE : View.GONE);
        majorText.setVisibility(frameType == TYPE_IBEACON ? View.VISIBLE : View.GONE);
        minorText.setVisibility(frameType == TYPE_IBEACON ? View.VISIBLE : View.GONE);
    }

    /**
     * Selects the current frame type and fills its fields from the slot as read.
     */
    private void fillFields(byte[] slot) {
        // Byte 0 holds the frame type; a null slot or one of 0 or 1 byte gives -1, which selects
        // nothing and fills no field.
        final int frameType = slot != null && slot.length > 1 ? slot[0] & 0xFF : -1;
        if (frameTypes.contains(frameType))
            frameTypeSpinner.setSelection(frameTypes.indexOf(frameType));
        // The read layout puts the namespace at offset 2 (10 bytes) and the instance at offset 12
        // (6 bytes), so 18 bytes are needed.
        if (frameType == TYPE_UID && slot.length >= 18) {
            namespaceText.setText(ParserUtils.bytesToHex(slot, 2, 10, false));
            instanceText.setText(ParserUtils.bytesToHex(slot, 12, 6, false));
        } else if (frameType == TYPE_URL) {
            // Everything from offset 2 to the end is decoded as the URL.
            urlText.setText(ParserUtils.decodeUri(slot, 2, slot.length - 2));
        } else if (frameType == TYPE_IBEACON && slot.length >= 21) {
            // ByteBuffer reads big-endian: bytes 1 to 8 and 9 to 16 form the UUID halves, and
            // major and minor follow at offsets 17 and 19, for 21 bytes in all.
            final ByteBuffer buffer = ByteBuffer.wrap(slot);
            uuidText.setText(new UUID(buffer.getLong(1), buffer.getLong(9)).toString());
            majorText.setText(String.valueOf(ParserUtils.getIntValue(slot, 17, BluetoothGattCharacteristic.FORMAT_UINT16)));
            minorText.setText(String.valueOf(ParserUtils.getIntValue(slot, 19, BluetoothGattCharacteristic.FORMAT_UINT16)));
        }
    }

    /**
     * @return the bytes to write, or null after marking the invalid field
     */
    private byte[] buildSlot(int frameType) {
        if (frameType == TYPE_UID) {
            final String namespace = namespaceText.getText().toString().trim();
            final String instance = instanceText.getText().toString().trim();
            // Only the first failing field gets an error, and nothing is returned.
            if (!namespace.matches(String.format(HEX_PATTERN, 20))) {
                namespaceText.setError(getString(R.string.eddystone_invalid_namespace));
            } else if (!instance.matches(String.format(HEX_PATTERN, 12))) {
                instanceText.setError(getString(R.string.eddystone_invalid_instance));
            } else {
                // Byte 0 keeps its zero value, which is TYPE_UID; the 32 hex digits are written
                // from offset 1 and fill the other 16 bytes.
                final byte[] slot = new byte[17];
                ParserUtils.setByteArrayValue(slot, 1, namespace + instance);
                return slot;
            }
        } else if (frameType == TYPE_URL) {
            // A null from encodeUrl marks the field and is passed on, which keeps the dialog open.
            final byte[] slot = encodeUrl(urlText.getText().toString().trim());
            if (slot == null)
                urlText.setError(getString(R.string.eddystone_invalid_url));
            return slot;
        } else if (frameType == TYPE_TLM) {
            // A TLM slot needs only its frame type byte, so no fields are read.
            return new byte[]{TYPE_TLM};
        } else {
            final String uuid = uuidText.getText().toString().trim();
            int major, minor;
            try {
                major = Integer.parseInt(majorText.getText().toString().trim());
                minor = Integer.parseInt(minorText.getText().toString().trim());
            } catch (NumberFormatException e) {
                // If either number fails to parse, both become -1 and the range check below
                // rejects them.
                major = minor = -1;
            }
            if (!uuid.matches(UUID_PATTERN)) {
                uuidText.setError(getString(R.string.invalid_uuid_message));
            } else if (major < 0 || major > 0xFFFF || minor < 0 || minor > 0xFFFF) {
                majorText.setError(getString(R.string.invalid_major_minor_message));
            } else {
                final UUID value = UUID.fromString(uuid);
                // 21 bytes = type + 16 UUID bytes + major + minor; the UUID goes in big-endian and
                // major and minor low byte first, so major 258 (0x0102) is written as 0x02, 0x01.
                return ByteBuffer.allocate(21).put((byte) TYPE_IBEACON)
                        .putLong(value.getMostSignificantBits()).putLong(value.getLeastSignificantBits())
                        .put((byte) major).put((byte) (major >> 8)).put((byte) minor).put((byte) (minor >> 8)).array();
            }
        }
        return null;
    }

    /**
     * Eddystone-URL: 0x10, the scheme code, then characters (0x21..0x7E) and expansion codes;
     * at most 17 bytes after the scheme. Null when the URL cannot be encoded.
     */
    private static byte[] encodeUrl(String url) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TYPE_URL);
        int position = -1;
        // Schemes are tried in array order until one matches; with no match position stays -1, the
        // loop below is skipped and null is returned.
        for (int i = 0; i < URL_SCHEMES.length && position < 0; i++) {
            if (url.startsWith(URL_SCHEMES[i])) {
                out.write(i);
                position = URL_SCHEMES[i].length();
            }
        }
        // At each position an expansion code is preferred to a literal character.
        while (position >= 0 && position < url.length()) {
            int code = -1;
            for (int i = 0; i < URL_EXPANSIONS.length && code < 0; i++) {
                if (url.startsWith(URL_EXPANSIONS[i], position))
                    code = i;
            }
            final char c = url.charAt(position);
            if (code >= 0) {
                out.write(code);
                position += URL_EXPANSIONS[code].length();
            } else if (c > 0x20 && c < 0x7F) {
                out.write(c);
                position++;
            } else {
                return null;
            }
        }
        return position >= 0 && out.size() <= 19 ? out.toByteArray() : null;
    }

    /**
     * The config fragment tagged "eddystoneBeaconConfigTag" must implement this interface for the
     * OK handler's cast.
     */
    public interface OnReadWriteAdvertisementSlotListener {
        void configureUidSlot(byte[] uidSlotData);

        void configureUrlSlot(byte[] urlSlotData);

        void configureTlmSlot(byte[] tlmSlotData);

        void configureIbeaconSlot(byte[] ibeaconSlotData);

        void configureEidSlot(byte[] eidSlotData);
    }
}
