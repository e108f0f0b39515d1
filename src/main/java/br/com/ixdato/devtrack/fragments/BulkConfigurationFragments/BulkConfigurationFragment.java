/*
 * Lets the user choose smart tags or beacons, runs a Bluetooth LE scan, and lists nearby devices
 * from the selected project whose latest configuration order is not yet recorded as completed, so
 * they can be checked and handed to a bulk configuration screen. Choosing a type sets a mode flag,
 * starts the scan and swaps the visible containers. Each batch of scan results is matched by MAC
 * address against the project's smart tags and filtered through the completed-orders map loaded in
 * onResume; matches are appended to shared lists that feed the list adapter. Row taps move items
 * between the possible and selected lists, and the config button passes the selected smart tags
 * on. Bluetooth-state and location receivers are registered in onResume and unregistered in
 * onPause, and they keep the scan and its status text in step.
 */
package br.com.ixdato.devtrack.fragments.BulkConfigurationFragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.adapter.BulkConfigListAdapter;
import br.com.ixdato.devtrack.fragments.DeviceListFragment;
import br.com.ixdato.devtrack.fragments.ProjectListFragment;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.Beacon;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.models.SmartTag;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BulkConfigurationFragment extends Fragment implements OnBackPressedListener {

    // Request codes
    private static final int REQUEST_ENABLE_BT = 1;

    // Fragment tags
    public static final String BULK_CONFIG_TAG = "bulkConfigTag";

    // Bluetooth objects
    private BluetoothAdapter bluetoothAdapter;

    // Containers
    private LinearLayout deviceTypeContainer;
    /**
     * The type buttons hide deviceTypeContainer and show this one, and executeBack swaps them
     * back, so only one of the two is visible at a time.
     */
    private LinearLayout devicesContainer;

    // Other objects
    private Project project;
    private LocationManager locationManager;
    /**
     * Cast from getActivity() in onCreate, so this fragment must be hosted by MainActivity or
     * onCreate throws a ClassCastException.
     */
    private MainActivity activity;
    private BulkConfigListAdapter adapter;

    // UI elements
    private AlertDialog alertDialog;
    private TextView scanning;
    private Button configButton;

    // Scan related objects
    private ArrayList<BluetoothDevice> currentlyShownList = new ArrayList<>();
    /**
     * The type buttons set one of these and hide their own container, and executeBack clears both;
     * together they decide whether scan results, row taps and the config button act on smart tags
     * or beacons.
     */
    private Boolean configuringSmartTags = false;
    private Boolean configuringBeacons = false;

    // Data objects
    private ArrayList<SmartTag> selectedSmartTags = new ArrayList<>();
    /**
     * Items the user has checked, moved here from the matching possible list by the row click
     * handler; the smart-tag list is what the config button forwards.
     */
    private ArrayList<Beacon> selectedBeacons = new ArrayList<>();

    /**
     * Project items whose MAC matched a scanned device; the row click handler looks up a tapped
     * address here before selecting it.
     */
    private ArrayList<SmartTag> possibleSmartTags = new ArrayList<>();
    private ArrayList<Beacon> possibleBeacons = new ArrayList<>();

    // Bluetooth
    private boolean isScanning = false;
    /**
     * From Android 6.0 on, location must be enabled for BLE scans to deliver results, so the
     * location receiver and the provider checks run only when this is true.
     */
    private boolean isMOrHigher = false;
    /**
     * Set on the first batch after a scan (re)starts so the status text is chosen once; cleared in
     * onPause and when Bluetooth turns off so the next batch picks it again.
     */
    private boolean isAwareOfScan = false;
    /**
     * Stops onResume from registering the receivers twice; onPause clears it after unregistering
     * them.
     */
    private boolean areCallbacksRegistered = false;

    /**
     * Maps a device id to the configuration order id last completed for it, reloaded on every
     * resume and read by the scan callback's filter.
     */
    private Map<String, Long> upToDateMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            isMOrHigher = true;

        activity = (MainActivity) getActivity();
        // Marks the bulk configuration entry as the checked item in the navigation drawer.
        activity.navigationView.getMenu().findItem(R.id.bulkConfig).setChecked(true);
        project = activity.getSelectedProject();

        getActivity().setTitle(R.string.bulk_configuration);
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

        // The adapter can be null on hardware without Bluetooth; the type buttons and
        // verifyBluetooth check for that.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Only prompts the user; the boolean result is not used here.
        verifyBluetooth();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bulk_config_layout, container, false);

        Toolbar toolbar = activity.getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
            // The toolbar arrow goes through executeBack, the same path as the system back press,
            // so both leave list mode the same way.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeBack();
                }
            });
        }

        // Containers
        deviceTypeContainer = view.findViewById(R.id.deviceTypeContainer);
        devicesContainer = view.findViewById(R.id.devicesContainer);

        // Scan related objects
        scanning = view.findViewById(R.id.scanning);
        ListView devicesListView = view.findViewById(R.id.devicesListView);

        // Starts empty; the scan callback replaces its contents after every batch.
        adapter = new BulkConfigListAdapter(getContext(), android.R.id.text1, new ArrayList<BluetoothDevice>());
        devicesListView.setAdapter(adapter);

        // Toggles a row's selection using the checkbox as the current state. Example in smart-tag
        // mode: tapping an unchecked row with MAC X adds the possibleSmartTags entry with MAC X
        // and checks the box; tapping it again removes that tag from selectedSmartTags and
        // unchecks it.
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AppCompatCheckBox checkbox = view.findViewById(R.id.checkbox);
                TextView macAddressView = view.findViewById(R.id.macAddress);

                String macAddressSelected = macAddressView.getText().toString();

                boolean found = false;
                // The checkbox changes only if a matching item was found, which keeps the box and
                // the selected list in agreement.
                if (!checkbox.isChecked()) {
                    if (configuringSmartTags) {
                        for (SmartTag smartTag : possibleSmartTags) {
                            if (smartTag.getMacBle().equals(macAddressSelected)) {
                                found = true;
                                selectedSmartTags.add(smartTag);
                            }
                        }

                    } else if (configuringBeacons) {
                        for (Beacon beacon : possibleBeacons) {
                            if (beacon.getMacBle().equals(macAddressSelected)) {
                                found = true;
                                selectedBeacons.add(beacon);
                            }
                        }
                    }

                    if (found) {
                        checkbox.setChecked(true);
                    }

                } else {
                    if (configuringSmartTags) {
                        // Keeps the last matching entry and removes it after the loop, because
                        // removing inside the for-each would throw a
                        // ConcurrentModificationException.
                        SmartTag smartTag = null;
                        for (SmartTag tag : selectedSmartTags) {
                            if (tag.getMacBle().equals(macAddressSelected)) {
                                smartTag = tag;
                            }
                        }

                        if (smartTag != null) {
                            found = true;
                            selectedSmartTags.remove(smartTag);
                        }

                    } else if (configuringBeacons) {
                        Beacon beacon = null;
                        for (Beacon selectedBeacon : selectedBeacons) {
                            if (selectedBeacon.getMacBle().equals(macAddressSelected)) {
                                beacon = selectedBeacon;
                            }
                        }

                        if (beacon != null) {
                            found = true;
                            selectedBeacons.remove(beacon);
                        }
                    }

                    if (found) {
                        checkbox.setChecked(false);
                    }
                }
            }
        });

        // Selects what devices are going to be configured.
        TextView smartTags = view.findViewById(R.id.smartTags);
        smartTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With Bluetooth off or absent the user stays on the type chooser and only sees a
                // toast.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    configuringSmartTags = true;

                    // The scan starts before the list is shown; devices appear once the first
                    // batch, at most about a second later, is processed.
                    startScan();
                    deviceTypeContainer.setVisibility(View.GONE);
                    devicesContainer.setVisibility(View.VISIBLE);
                    configButton.setVisibility(View.VISIBLE);
                    scanning.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getContext(), R.string.enable_bluetooth, Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView beacons = view.findViewById(R.id.beacons);
        beacons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    configuringBeacons = true;

                    startScan();
                    deviceTypeContainer.setVisibility(View.GONE);
                    devicesContainer.setVisibility(View.VISIBLE);
                    configButton.setVisibility(View.VISIBLE);
                    scanning.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getContext(), R.string.enable_bluetooth, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Assigned after the type handlers are created but before any click can run them, so their
        // reference to configButton is set by the time they execute.
        configButton = view.findViewById(R.id.configButton);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Smart-tag mode needs at least one listed device and one selected tag; the
                // selection goes to SmartTagBulkConfigFragment under the "smartTagList" key, and
                // that fragment replaces this one in content_frame.
                if (configuringSmartTags && currentlyShownList != null && currentlyShownList.size() > 0) {
                    if (selectedSmartTags != null && selectedSmartTags.size() > 0) {
                        Fragment fragment = new SmartTagBulkConfigFragment();

                        Bundle bundleForContent = new Bundle();
                        bundleForContent.putParcelableArrayList("smartTagList", selectedSmartTags);
                        fragment.setArguments(bundleForContent);

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, fragment, "smartTagBulkConfigTag").commit();
                    } else {
                        Toast.makeText(activity, "You must select at least one Smart Tag!", Toast.LENGTH_SHORT).show();
                    }

                } else if (configuringBeacons && currentlyShownList != null && currentlyShownList.size() > 0) {
                    // In beacon mode the only check here is the warning shown when no beacon is
                    // selected.
                    if (selectedBeacons == null || selectedBeacons.size() <= 0) {
                        Toast.makeText(activity, "You must select at least one Beacon!", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Reached when no device has been listed yet, or when no device type has been
                    // chosen.
                    Toast.makeText(activity, "There are no devices in range!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setOnBackPressedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The dialog is dismissed and dropped so it does not outlive the paused screen; the
        // location receiver builds a new one when needed.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = null;
        }

        if (isScanning) {
            stopScan();
        }

        // Mirrors the registration in onResume; the location receiver is unregistered under the
        // same API-level condition used to register it.
        getActivity().unregisterReceiver(bluetoothReceiver);

        if (isMOrHigher) {
            getActivity().unregisterReceiver(locationReceiver);
        }

        // Cleared so the next onResume registers the receivers again and the first new batch
        // resets the status text.
        areCallbacksRegistered = false;
        isAwareOfScan = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loaded before the scan restarts so the filter in the callback sees configurations
        // completed while the fragment was paused.
        upToDateMap = SharedPrefUtils.getCompletedConfigurations(activity);

        // Resumes scanning only if the user was already on the device list.
        if (configuringSmartTags || configuringBeacons) {
            if (bluetoothAdapter.isEnabled()) {
                startScan();
            } else {
                Toast.makeText(getContext(), R.string.enable_bluetooth, Toast.LENGTH_LONG).show();
            }
        }

        if (!areCallbacksRegistered) {
            areCallbacksRegistered = true;

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            getActivity().registerReceiver(bluetoothReceiver, filter);

            // Register receiver only for 6.0+.
            if (isMOrHigher) {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                IntentFilter locationFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
                getActivity().registerReceiver(locationReceiver, locationFilter);
            }
        }
    }

    /**
     * Guarded by isScanning so repeated calls from clicks, onResume and the Bluetooth receiver
     * start one scan. A null filter list reports every advertiser, and the 1000 ms report delay
     * delivers results through onBatchScanResults roughly once a second, which is why onScanResult
     * is empty.
     */
    private void startScan() {
        if (!isScanning) {
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(1000)
                    .setUseHardwareBatchingIfSupported(false)
                    .setUseHardwareFilteringIfSupported(false)
                    .build();

            scanner.startScan(null, settings, scanCallback);
            isScanning = true;
        }
    }

    /**
     * The same callback instance given to startScan has to be passed here for the scanner to stop
     * that scan.
     */
    private void stopScan() {
        if (isScanning) {
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            isScanning = false;
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Chooses the status text on the first batch: the enable-location hint when both GPS
            // and network providers are off on 6.0+, otherwise the scanning message.
            if (!isAwareOfScan) {
                isAwareOfScan = true;

                if (isMOrHigher) {
                    // locationManager is assigned only in onResume on 6.0+, which is the same
                    // condition that guards this use.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        setScanningStatus(getString(R.string.enable_gps));
                    } else {
                        setScanningStatus(getString(R.string.scanning));
                    }

                } else {
                    setScanningStatus(getString(R.string.scanning));
                }
            }

            for (ScanResult result : results) {
                ScanRecord scanRecord = result.getScanRecord();

                // Results without a scan record or a device are skipped.
                if (scanRecord != null && result.getDevice() != null) {
                    BluetoothDevice foundDevice = result.getDevice();

                    // Only smart tags are matched here. A device is listed when its address equals
                    // a project tag's MAC, the tag's configuration order id is non-zero, and
                    // upToDateMap does not hold that same order id. Example: tag "A" with order 7
                    // is listed if the map holds {"A": 5} or no entry for "A", skipped if it holds
                    // {"A": 7}, and never listed with order 0.
                    if (configuringSmartTags) {
                        for (SmartTag smartTag : project.getSmartTags()) {
                            if (smartTag.getMacBle().equals(foundDevice.getAddress())) {
                                if (smartTag.getConfigurationOrderId().longValue() != 0L) {
                                    // Only lists devices whose latest configuration order was not completed yet.
                                    if (!upToDateMap.containsKey(smartTag.getId())
                                            || upToDateMap.get(smartTag.getId()).longValue() != smartTag.getConfigurationOrderId().longValue()) {
                                        // Deduplicates by address across batches so a device and
                                        // its tag are added once, however often it is reported.
                                        Boolean found = false;
                                        for (BluetoothDevice device : currentlyShownList) {
                                            if (device.getAddress().equals(foundDevice.getAddress()))
                                                found = true;
                                        }

                                        if (!found) {
                                            possibleSmartTags.add(smartTag);
                                            currentlyShownList.add(foundDevice);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The adapter gets its own copy of the list, then clear and addAll replace the
            // displayed rows with the full current list.
            ArrayList<BluetoothDevice> devicesToAdapter = new ArrayList<>();
            devicesToAdapter.addAll(currentlyShownList);

            adapter.clear();
            adapter.addAll(devicesToAdapter);
        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    @Override
    public void executeBack() {
        // Defaults to empty so that a missing context sends the user to the project list.
        String projectReference = "";
        if (getContext() != null) {
            projectReference = SharedPrefUtils.getProjectReference(getContext());
        }

        if (!configuringSmartTags && !configuringBeacons) {
            // With no selected project or no stored project reference the project list is shown;
            // otherwise the device list is.
            if (activity.getSelectedProject() == null || projectReference.isEmpty()) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new ProjectListFragment(), "projectListTag").commit();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new DeviceListFragment(), "deviceListTag").commit();
            }

        } else {
            devicesContainer.setVisibility(View.GONE);
            configButton.setVisibility(View.GONE);
            scanning.setVisibility(View.GONE);
            deviceTypeContainer.setVisibility(View.VISIBLE);

            configuringSmartTags = false;
            configuringBeacons = false;

            // Fresh lists discard earlier scan matches and selections, so picking a type again
            // starts from an empty list.
            currentlyShownList = new ArrayList<>();
            possibleSmartTags = new ArrayList<>();
            selectedSmartTags = new ArrayList<>();
            selectedBeacons = new ArrayList<>();

            adapter.clear();

            // Stopping the scan keeps later batches from refilling the list on the chooser screen.
            stopScan();
        }
    }

    /**
     * Returns true only when Bluetooth is present and enabled; otherwise it launches the system
     * enable prompt and returns false. A RuntimeException raised while doing so shows the
     * no-BLE-support toast and also returns false.
     */
    private Boolean verifyBluetooth() {
        try {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                return true;
            }
        } catch (RuntimeException e) {
            Toast.makeText(getContext(), R.string.no_ble_support, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which falls through to the default branch and is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Stops the scan while the radio turns off and clears isAwareOfScan so the
                        // status is chosen again after the scan restarts.
                        stopScan();
                        isAwareOfScan = false;
                        setScanningStatus(getString(R.string.short_enable_bluetooth));
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // startScan does nothing if a scan is already running.
                        startScan();
                        break;

                    default:
                        // Do nothing.
                }
            }
        }
    };

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // Both location providers off means BLE scans on 6.0+ return nothing, so the user
                // is told and prompted.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // The status text changes only once a batch has arrived, so the initial status
                    // is still set by the scan callback.
                    if (isAwareOfScan) {
                        setScanningStatus(getString(R.string.enable_gps));
                    }

                    // Reuses a dialog that is still showing, so repeated provider broadcasts do
                    // not stack dialogs; it cannot be cancelled, and its button opens the system
                    // location settings.
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        alertDialog = new AlertDialog.Builder(getContext())
                                .setTitle(R.string.enable_location_title)
                                .setMessage(R.string.enable_location_message)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent gpsOptionsIntent = new Intent(
                                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(gpsOptionsIntent);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } else {
                    // Providers back on restores the scanning message, again only after the first
                    // batch.
                    if (isAwareOfScan) {
                        setScanningStatus(getString(R.string.scanning));
                    }
                }
            }
        }
    };

    private void setScanningStatus(final String message) {
        // Posts to the UI thread so it can be called from the scan callback as well as from the
        // receivers.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The status is shown only when the project has devices of the chosen type; for
                // example, in beacon mode with an empty beacon list the label is hidden instead.
                if ((configuringBeacons && project.getBeacons().size() > 0) ||
                        (configuringSmartTags && project.getSmartTags().size() > 0)) {
                    if (scanning != null) {
                        scanning.setText(message);
                    }
                } else {
                    scanning.setVisibility(View.GONE);
                }
            }
        });
    }
}
