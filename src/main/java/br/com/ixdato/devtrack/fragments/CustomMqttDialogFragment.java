/*
 * Shows a dialog for entering a custom MQTT broker (host, port, base topic and optional username
 * and password), and reports the outcome to the fragment tagged "configWizardTag", cast to
 * CustomMqttListener. Apply checks the fields, builds an Engine and passes it to customMqtt.
 * Cancel, the back key and every failed check pass null instead. Each button path calls customMqtt
 * exactly once and then dismisses. The listener has to tell a null result apart from a real
 * configuration.
 */
package br.com.ixdato.devtrack.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.interfaces.CustomMqttListener;
import br.com.ixdato.devtrack.models.Engine;
import br.com.ixdato.devtrack.utils.HttpRequestUtils;

public class CustomMqttDialogFragment extends DialogFragment {

    public static CustomMqttDialogFragment newInstance() {
        return new CustomMqttDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set title
        alertDialogBuilder.setTitle(R.string.custom_mqtt_config);

        // The view has no parent, because AlertDialog.Builder.setView attaches it to the dialog.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_mqtt_dialog_layout, null);
        final TextInputEditText host = view.findViewById(R.id.host);
        final TextInputEditText port = view.findViewById(R.id.port);
        final TextInputEditText baseTopic = view.findViewById(R.id.baseTopic);
        final AppCompatCheckBox auth = view.findViewById(R.id.auth);
        final LinearLayout authContainer = view.findViewById(R.id.authContainer);
        final TextInputEditText username = view.findViewById(R.id.username);
        final TextInputEditText password = view.findViewById(R.id.password);

        // The port and base topic start filled in, so a user who only types a host gets the same
        // values that the blank-field fallbacks below would give.
        port.setText(String.valueOf(HttpRequestUtils.DEFAULT_MQTT_PORT));

        baseTopic.setText("d/");

        // The username and password fields are shown only while auth is checked, so hidden fields
        // are never required.
        auth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    authContainer.setVisibility(View.VISIBLE);
                } else {
                    authContainer.setVisibility(View.GONE);
                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((CustomMqttListener) getActivity().getSupportFragmentManager().findFragmentByTag("configWizardTag"))
                                .customMqtt(null);
                        dismiss();
                    }
                })
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is the same as "host blank, or auth checked with a blank username".
                        // For example, host "broker" with auth checked and a blank username gives
                        // (false||true)&&(false||true), so it fails. The same host with auth
                        // unchecked passes, whatever the username holds.
                        if ((host.getText().toString().trim().isEmpty() || auth.isChecked()) && (host.getText().toString().trim().isEmpty() || username.getText().toString().trim().isEmpty())) {
                            Toast.makeText(getContext(), R.string.custom_config_fail, Toast.LENGTH_SHORT).show();
                            ((CustomMqttListener) getActivity().getSupportFragmentManager().findFragmentByTag("configWizardTag"))
                                    .customMqtt(null);
                            dismiss();
                        } else {
                            Engine engine = new Engine();
                            engine.setHost(host.getText().toString().trim());
                            // A blank port falls back to DEFAULT_MQTT_PORT rather than failing.
                            if(!port.getText().toString().trim().isEmpty()) {
                                // A number too long for an int is invalid input, like a blank host.
                                try {
                                    engine.setPort(Integer.parseInt(port.getText().toString().trim()));
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getContext(), R.string.custom_port_fail, Toast.LENGTH_SHORT).show();
                                    ((CustomMqttListener) getActivity().getSupportFragmentManager().findFragmentByTag("configWizardTag"))
                                            .customMqtt(null);
                                    dismiss();
                                    // The return stops the rest of the Engine setup, so the
                                    // listener gets only the null already sent.
                                    return;
                                }
                            }else{
                                engine.setPort(HttpRequestUtils.DEFAULT_MQTT_PORT);
                            }
                            if (!baseTopic.getText().toString().trim().isEmpty()) {
                                engine.setBaseTopic(baseTopic.getText().toString().trim());
                            } else {
                                engine.setBaseTopic("d/");
                            }
                            if (auth.isChecked()) {
                                engine.setHasAuth(true);
                                engine.setUsername(username.getText().toString().trim());
                                // A blank password skips setPassword, so the Engine keeps whatever
                                // password it was created with.
                                if(!password.getText().toString().trim().isEmpty()) {
                                    engine.setPassword(password.getText().toString().trim());
                                }
                            } else {
                                // When auth is off, the username and password fields are ignored
                                // even if they hold text.
                                engine.setHasAuth(false);
                            }
                            ((CustomMqttListener) getActivity().getSupportFragmentManager().findFragmentByTag("configWizardTag"))
                                    .customMqtt(engine);
                            dismiss();
                        }
                    }
                })
                .show();
        // Touching outside does not close the dialog, so the buttons and the back key remain the
        // ways to finish it.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // dismiss() from the buttons does not trigger onCancel, so the listener is not called
        // twice.
        super.onCancel(dialog);
        // The back key cancels like the cancel button.
        ((CustomMqttListener) getActivity().getSupportFragmentManager().findFragmentByTag("configWizardTag"))
                .customMqtt(null);
    }
}
