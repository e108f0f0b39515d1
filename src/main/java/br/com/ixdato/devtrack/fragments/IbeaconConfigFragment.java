/*
 * Lets the user read and change a Bluetooth beacon's UUID, major and minor, TX power and
 * advertising interval through IbeaconConfigurationService. onAttach takes the beacon and device
 * from the arguments and builds the broadcast filter. onResume registers the receiver, starts and
 * binds the service for that device, and shows a connecting dialog. Service results come back as
 * local broadcasts that fill the form fields. Each write button checks its input, shows a progress
 * dialog, sets isWriting and calls the binder. onPause undoes all of this, and every exit path
 * rebuilds BeaconInfoFragment from the same beacon.
 */
package br.com.ixdato.devtrack.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.Beacon;
import br.com.ixdato.devtrack.services.IbeaconConfigurationService;

import java.util.UUID;

/**
 * Implements OnBackPressedListener so the hosting MainActivity can send the back key to
 * executeBack once onViewCreated has registered this fragment.
 */
public class IbeaconConfigFragment extends Fragment implements OnBackPressedListener {


    public static final String IBEACON_CONFIG_TAG = "ibeaconConfigTag";

    /**
     * Filled with the service's action strings in onAttach and used in onResume to register
     * serviceBroadcastReceiver on the local broadcast bus.
     */
    private final IntentFilter filter = new IntentFilter();
    /**
     * Set in onResume when the service is bound and cleared in onPause after unbinding, so
     * unbindService runs once for each bind.
     */
    private boolean isBound;
    private Beacon beacon;
    private BluetoothDevice device;
    private EditText uuidText;
    private EditText majorText;
    private EditText minorText;
    private Spinner txPowerSpinner;
    private EditText advertisementText;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * Null until onServiceConnected runs and set back to null in onServiceDisconnected. The write
     * buttons, receiver and teardown code all reach the service through it.
     */
    private IbeaconConfigurationService.ServiceBinder mBinder;
    /**
     * True from a write click until a READY broadcast for a UUID, major/minor or interval arrives.
     * It tells those branches that the value confirms a write, so they close the "writing" dialog
     * instead of leaving the dialog open on the first read.
     */
    private Boolean isWriting = false;

    /**
     * Bluetooth service connection
     */
    private ServiceConnection ibeaconServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (IbeaconConfigurationService.ServiceBinder) service;

            // A connection is started only when the service reports STATE_DISCONNECTED, so binding
            // to a service that is already connecting or connected does not start a second
            // connection.
            final int state = mBinder.getState();
            if (state == IbeaconConfigurationService.STATE_DISCONNECTED) {
                mBinder.connect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }
    };

    /**
     * Broadcast receiver that listens for broadcasted messages from the {@link IbeaconConfigurationService}
     */
    private BroadcastReceiver serviceBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("no.nordicsemi.android.nrfbeacon.ACTION_STATE_CHANGED".equals(action)) {
                final int state = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA", 0);
            } else if ("no.nordicsemi.android.nrfbeacon.ACTION_DONE".equals(action)) {
                // When the service reports it is done, this asks the binder to read the beacon's
                // settings. The READY branches below put the values into the form.
                mBinder.read();
            } else if ("no.nordicsemi.android.nrfbeacon.ACTION_UUID_READY".equals(action)) {
                final ParcelUuid uuid = intent.getParcelableExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA");
                // ParcelUuid gives the UUID in canonical lowercase 8-4-4-4-12 hex form, which the
                // UUID write button's pattern accepts unchanged.
                uuidText.setText(uuid.getUuid().toString());
                if (isWriting) {
                    dismissDialog();
                    isWriting = false;
                }
            } else if ("no.nordicsemi.android.nrfbeacon.ACTION_MAJOR_MINOR_READY".equals(action)) {
                final int major = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_MAJOR", 0);
                final int minor = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_MINOR", 0);
                // Concatenating with an empty string turns the int into decimal text, for example
                // major 1 becomes "1".
                majorText.setText(major+"");
                minorText.setText(minor+"");
                if (isWriting) {
                    dismissDialog();
                    isWriting = false;
                }
            } else if ("no.nordicsemi.android.nrfbeacon.ACTION_RSSI_READY".equals(action)) {
                final int rssi = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA", 0);
            } else if ("no.nordicsemi.android.nrfbeacon.ACTION_ADV_INTERVAL_READY".equals(action)) {
                final int interval = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA", 0);
                advertisementText.setText(interval+"");
                if (isWriting) {
                    dismissDialog();
                    isWriting = false;
                }
            } else if ("no.nordicsemi.android.nrfbeacon.ACTION_TX_POWER_READY".equals(action)) {
                final int txPower = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA", 0);
                String txPowerString = txPower+"";
                // getPosition compares the spinner's adapter items with the decimal text, for
                // example txPower -8 looks for the item "-8". The adapter's items must be strings
                // in that exact form to match.
                txPowerSpinner.setSelection(((ArrayAdapter)txPowerSpinner.getAdapter()).getPosition(txPowerString));
                // Closes any progress dialog that is showing without checking isWriting. After the
                // first read, this branch is the one that closes the connecting dialog opened in
                // onResume.
                dismissDialog();
            } else if ("no.nordicsemi.android.nrfbeacon.ACTION_GATT_ERROR".equals(action)) {
                // On any error the progress dialog is dismissed first, so the alert below is not
                // hidden behind it.
                progressDialog.dismiss();
                int errorStatus = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA", 0);

                // An unsupported device gets its own message. Any other status is added to the end
                // of the generic error text, for example status 8 shows the error message followed
                // by "8".
                if (errorStatus == IbeaconConfigurationService.ERROR_UNSUPPORTED_DEVICE) {
                    showAlertBox(getString(R.string.error), getString(R.string.unsupported_device), true);
                } else {
                    showAlertBox(getString(R.string.error), getString(R.string.error_occurred) + errorStatus, true);
                }

                // Closes the connection right away. The alert's OK button then only has to leave
                // the screen.
                mBinder.disconnectAndClose();
            }
        }
    };

    /**
     * Runs before onCreate and onCreateView. Those depend on beacon being set here, and onResume
     * passes device to the service.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null && !getArguments().isEmpty()) {
            if (getArguments().containsKey("beacon")) {
                beacon = getArguments().getParcelable("beacon");
            }

            if (getArguments().containsKey("device")) {
                device = getArguments().getParcelable("device");
            }
        }

        getActivity().setTitle(getString(R.string.beacon_configuration));
        // The dialog cannot be closed by back or by an outside touch, so it closes only through
        // its Cancel button or a dismiss call in code.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);


        // Intent filter to receive broadcasted messages from the service
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_STATE_CHANGED");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_DONE");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_UUID_READY");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_MAJOR_MINOR_READY");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_RSSI_READY");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_ADV_INTERVAL_READY");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_TX_POWER_READY");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_LED_STATUS_READY");
        filter.addAction("no.nordicsemi.android.nrfbeacon.ACTION_GATT_ERROR");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is MainActivity, because its toolbar and back-listener hooks are used.
        MainActivity activity = ((MainActivity) getActivity());

        Toolbar toolbar = activity.getToolbar();

        // The toolbar arrow goes back to the beacon info screen, the same as the back key.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeBack();
                }
            });
        }

        // From Android M on, location off (no GPS or network provider) sends the user back to the
        // device list with previousPage 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // The user is sent away only when both the GPS and network providers are off. One
            // enabled provider is enough to stay.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Toast.makeText(getContext(), R.string.location_needed, Toast.LENGTH_LONG).show();
                //Return to Device List Fragment
                Fragment fragment = new DeviceListFragment();
                Bundle previousBundle = new Bundle();
                previousBundle.putInt("previousPage", 2);
                fragment.setArguments(previousBundle);
                // Replaces this fragment in content_frame with the device list under the tag
                // "deviceListTag", passing previousPage 2 in its arguments.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "deviceListTag").commit();
            }
        }
    }

    /**
     * Binds the form fields used by the receiver and wires four write buttons. Each one checks its
     * input locally and shows a toast on failure, so the binder is called only with values in
     * range.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibeacon_config, container, false);

        TextView id = view.findViewById(R.id.valueId);
        // beacon comes from the arguments read in onAttach and must be present for these labels.
        id.setText(beacon.getId());

        TextView macBle = view.findViewById(R.id.valueMacBle);
        macBle.setText(beacon.getMacBle());


        uuidText = view.findViewById(R.id.uuidText);
        ImageView uuidWriteButton = view.findViewById(R.id.writeUuidButton);
        uuidWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uuidString = uuidText.getText().toString();


                if (!uuidString.isEmpty()) {
                    // matches needs the whole string to fit the 8-4-4-4-12 hex layout, for example
                    // "12345678-1234-1234-1234-123456789abc". A value with braces or missing
                    // hyphens goes to the invalid-UUID toast instead of reaching UUID.fromString.
                    if (uuidString.matches("([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})")) {
                        // The dialog is shown and the flag set before the write call, so a fast
                        // confirming broadcast finds both ready to clear.
                        showDialog(getString(R.string.writing), getString(R.string.writing_uuid));
                        isWriting = true;
                        mBinder.setBeaconUuid(UUID.fromString(uuidString));
                    } else {
                        Toast.makeText(getContext(), R.string.invalid_uuid_message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.uuid_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });

        majorText = view.findViewById(R.id.majorText);
        minorText = view.findViewById(R.id.minorText);
        ImageView majorAndMinorWriteButton = view.findViewById(R.id.writeMajorAndMinorButton);
        majorAndMinorWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String majorTextString = majorText.getText().toString();
                String minorTextString = minorText.getText().toString();

                if (!majorTextString.isEmpty() && !minorTextString.isEmpty()) {
                    Integer major, minor;
                    try {
                        // parseInt throws for non-digits or for values outside int range, for
                        // example "abc" or "99999999999". Both cases show the same toast as an
                        // out-of-range value and return.
                        major = Integer.parseInt(majorTextString);
                        minor = Integer.parseInt(minorTextString);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), R.string.invalid_major_minor_message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Major and minor must each fit in an unsigned 16-bit field, 0 to 65535
                    // inclusive. For example 65535 is accepted and 65536 or -1 is rejected.
                    if (major >= 0 && major <= 65535 && minor >= 0 && minor <= 65535) {
                        showDialog(getString(R.string.writing), getString(R.string.writing_major_minor));
                        isWriting = true;
                        mBinder.setMajorAndMinor(major, minor);
                    } else {
                        Toast.makeText(getContext(), R.string.invalid_major_minor_message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.major_minor_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });

        txPowerSpinner = view.findViewById(R.id.txPowerSpinner);
        ImageView txPowerWriteButton = view.findViewById(R.id.writeTxPowerButton);
        txPowerWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected item's text is parsed directly, so this depends on the spinner's
                // entries being decimal integers.
                String txPowerString = txPowerSpinner.getSelectedItem().toString();
                if (!txPowerString.isEmpty()) {
                    Integer txPower = Integer.parseInt(txPowerString);
                    // Only these TX power levels are accepted
                    if (txPower == -40 || txPower == -30 || txPower == -20 || txPower == -16 || txPower == -12 || txPower == -8 || txPower == -4 || txPower == 0 || txPower == 4) {
                        showDialog(getString(R.string.writing), getString(R.string.writing_tx_power));
                        isWriting = true;
                        mBinder.setTxPower(txPower);
                    } else {
                        Toast.makeText(getContext(), R.string.tx_power_limits, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.tx_power_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });

        advertisementText = view.findViewById(R.id.advertisementText);
        ImageView advertisementWriteButton = view.findViewById(R.id.writeAdvertisementButton);
        advertisementWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String advertisementString = advertisementText.getText().toString();

                if (!advertisementString.isEmpty()) {
                    Integer advertisement;
                    try {
                        advertisement = Integer.parseInt(advertisementString);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), R.string.invalid_advertisement_message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The interval must be between 100 and 1000 inclusive. For example 100 passes,
                    // while 99 or 1001 is rejected with the invalid-advertisement toast.
                    if (advertisement >= 100 && advertisement<= 1000) {
                        showDialog(getString(R.string.writing), getString(R.string.writing_advertisement));
                        isWriting = true;
                        mBinder.setAdvInterval(advertisement);
                    } else {
                        Toast.makeText(getContext(), R.string.invalid_advertisement_message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.advertisement_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    /**
     * The receiver is registered before the service starts, so broadcasts sent during connection
     * are caught. startService comes before bindService because bind flags of 0 do not create the
     * service.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(serviceBroadcastReceiver, filter);

        final Intent service = new Intent(getContext(), IbeaconConfigurationService.class);
        // The target device goes to the service as an extra under the EXTRA_DATA key.
        service.putExtra("no.nordicsemi.android.nrfbeacon.EXTRA_DATA", device);
        getContext().startService(service);
        // isBound is set before bindService and does not depend on its return value.
        isBound = true;
        getContext().bindService(service, ibeaconServiceConnection, 0);
        // While connecting, Cancel closes the connection and returns to the beacon info screen.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel),new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mBinder != null) {
                            mBinder.disconnectAndClose();
                        }
                        executeBack();
                    }
                });
        progressDialog.setTitle(getString(R.string.connecting_dialog_title));
        progressDialog.setMessage(getString(R.string.connecting_dialog_message));
        progressDialog.show();
    }

    /**
     * Undoes onResume in reverse: close any alert, disconnect the beacon, unregister the receiver,
     * unbind, stop the service, and close the progress dialog.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        // Disconnects while the binder is still reachable, before the unbind below can clear it.
        if (mBinder != null)
            mBinder.disconnectAndClose();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(serviceBroadcastReceiver);
        if (isBound) {
            getContext().unbindService(ibeaconServiceConnection);
            isBound = false;
        }

        Intent service = new Intent(getContext(), IbeaconConfigurationService.class);
        // Unbinding alone does not end a service that was started with startService, so it is
        // stopped here as well.
        getContext().stopService(service);
        dismissDialog();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setOnBackPressedListener(IbeaconConfigFragment.this);
    }

    /**
     * Only the error branch calls this, with previousActivity true. The dialog then cannot be
     * dismissed, and OK closes the connection and returns to the beacon info screen. With false,
     * the alert can be dismissed and OK does nothing.
     */
    private void showAlertBox(String title, String message, boolean previousActivity) {
        // Clears the previous reference first, so onPause dismisses only the newest alert.
        alertDialog = null;

        if (previousActivity) {
            alertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mBinder != null)
                                mBinder.disconnectAndClose();
                            executeBack();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else {
            alertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Does nothing if a dialog is already showing, so a second write while one is pending keeps
     * the current title and message. The new Cancel button has an empty handler; the button only
     * closes the dialog, and the pending write and isWriting are left as they are.
     */
    private void showDialog(String title, String message) {
        if (!progressDialog.isShowing()) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel),new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            progressDialog.setCancelable(false);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * Safe to call at any time: it checks for null and for a showing dialog, because the receiver
     * and onPause both call it whether or not a dialog is open.
     */
    public void dismissDialog()
    {
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Shared exit for the toolbar arrow, the back key, the connecting dialog's Cancel and the
     * error alert's OK. It replaces this fragment with BeaconInfoFragment under "beaconInfoTag"
     * and passes back the same beacon.
     */
    @Override
    public void executeBack() {

        Fragment fragment = new BeaconInfoFragment();
        Bundle bundleForContent = new Bundle();
        bundleForContent.putParcelable("beacon", beacon);
        fragment.setArguments(bundleForContent);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment,
                "beaconInfoTag").commit();
    }
}
