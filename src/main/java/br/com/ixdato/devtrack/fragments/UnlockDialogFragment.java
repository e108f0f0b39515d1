/*
 * Shows a modal dialog that asks for an unlock code of 8 hexadecimal digits, with a message passed
 * in through newInstance. A valid code is written into a 4-byte array by ParserUtils and handed to
 * the fragment tagged "smartTagConfigTag", which must implement OnBeaconUnlockListener. Cancelling
 * calls that fragment's cancelUnlockBeacon instead. The message travels in the arguments bundle,
 * is read in onCreate and shown in onCreateDialog.
 */
package br.com.ixdato.devtrack.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.utils.ParserUtils;

public class UnlockDialogFragment extends DialogFragment {

    private static final String UNLOCK_MESSAGE = "UNLOCK_MESSAGE";
    private String mUnlockMessage;
    private EditText mUnlockCode;
    /**
     * String.matches tests the whole string, so only exactly 8 hex characters pass, which is the 4
     * bytes of the code.
     */
    private static final String HEXA_PATTERN = "[0-9a-fA-F]{8}";

    public UnlockDialogFragment() {
    }

    /**
     * Stores the message in the arguments rather than a field, so it is still there when the
     * fragment is recreated.
     */
    public static UnlockDialogFragment newInstance(String unlockMessage) {
        UnlockDialogFragment fragment = new UnlockDialogFragment();
        Bundle args = new Bundle();
        args.putString(UNLOCK_MESSAGE, unlockMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mUnlockMessage = getArguments().getString(UNLOCK_MESSAGE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.unlock_tag);
        builder.setMessage(mUnlockMessage);

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // inflate and set the layout for the dialog
        // pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.unlock_dialog_layout, null);
        mUnlockCode = dialogView.findViewById(R.id.lock_code);
        mUnlockCode.setTextColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
        builder.setView(dialogView);

        // Create the AlertDialog object and return it
        final AlertDialog alertDialog = builder.setPositiveButton(R.string.unlock, null)
                .setNegativeButton(getString(R.string.cancel), null).show();

        // Back presses and outside touches cannot close the dialog, so the two buttons are its
        // only exits, and each notifies the listener.
        setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        final Button unlockButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        unlockButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    //Obtém o código de desbloqueio digitado
                    String strUnlockCode = mUnlockCode.getText().toString().trim();
                    // The buffer is sized for the 8 hex digits that validateInput has just
                    // accepted.
                    byte[] beaconLockCode = new byte[4];
                    ParserUtils.setByteArrayValue(beaconLockCode, 0, strUnlockCode);
                    // The dialog is dismissed before the listener runs, so an exception in
                    // unlockBeacon does not leave it open.
                    dismiss();
                    ((OnBeaconUnlockListener) getActivity().getSupportFragmentManager().findFragmentByTag("smartTagConfigTag")).unlockBeacon(beaconLockCode);
                }
            }
        });

        final Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
                ((OnBeaconUnlockListener) getActivity().getSupportFragmentManager().findFragmentByTag("smartTagConfigTag")).cancelUnlockBeacon();
            }
        });

        return alertDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Implemented by the fragment tagged "smartTagConfigTag", which both buttons cast to this
     * type.
     */
    public interface OnBeaconUnlockListener {
        /**
         * Método a ser chamado após a digitação do unlock code.
         *
         * @param lockCode código de unlock
         */
        void unlockBeacon(byte[] lockCode);

        /**
         * Método a ser chamado após cancelar a digitação do código de unlock.
         */
        void cancelUnlockBeacon();
    }

    /**
     * Trims the input, then shows an error on the field and returns false when it is empty or is
     * not exactly 8 hex digits. For example, "1234abcd" passes, while "1234abc" and "1234abcg"
     * fail with the invalid-code message.
     */
    private boolean validateInput() {
        boolean valid = true;

        String strUnlockCode = mUnlockCode.getText().toString().trim();

        //Valida o código de desbloqueio: obrigatório e com 8 dígitos hexadecimais
        if (strUnlockCode.isEmpty()) {
            mUnlockCode.setError(getString(R.string.enter_unlock_code));
            valid = false;
        } else if (!strUnlockCode.matches(HEXA_PATTERN)) {
            mUnlockCode.setError(getString(R.string.code_invalid));
            valid = false;
        }

        return valid;
    }
}
