/*
 * Shows live sensor readings for one smart tag by running a Bluetooth LE scan filtered to that
 * tag's BLE address and decoding Eddystone TLM frames from each advertisement into the screen's
 * text views. onAttach reads the SmartTag from the arguments, and onCreateView fills the fixed
 * identity fields and keeps references to the reading views. onResume starts the scan, registers a
 * receiver for adapter on/off changes and creates a 15-second timer; onPause cancels the timer,
 * stops the scan and unregisters the receiver. Each scan result restarts that timer and enables
 * the configure button, so if no advertisement arrives before the timer finishes, the layout goes
 * back to "not in range". The isScanning flag is shared by startScan and stopScan so that repeated
 * calls from the lifecycle and the receiver do nothing extra.
 */
package br.com.ixdato.devtrack.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.SmartTag;
import br.com.ixdato.devtrack.utils.ParserUtils;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

public class SmartTagInfoFragment extends Fragment implements OnBackPressedListener {

    /**
     * Public tag under which this fragment can be looked up in the fragment manager.
     */
    public static final String SMART_TAG_INFO_TAG = "smartTagInfoTag";
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Milliseconds without a scan result before the screen is marked "not in range"; used both as
     * the timer length and as its tick interval, so onTick has no effect.
     */
    private static final long UNSEEN_TIME = 15000;
    /**
     * Sentinel values carried in the TLM payload; a reading equal to one of these is not shown as
     * a number.
     */
    private static final int INVALID_MOVING = 0xFF;
    /**
     * Upper bound for acceleration: any value below 8001 is shown in mg (for example, 8000 shows
     * "8000 mg"), while 8001 or more shows the no-value string.
     */
    private static final int INVALID_ACCELERATION = 8001;
    private static final int INVALID_ORIENTATION = 0xFF;
    private static final float INVALID_TEMPERATURE = (float) 127.0;
    private static final float UNSUPPORTED_TEMPERATURE = (float) -128.0;
    private static final float INVALID_HUMIDITY = (float) 127.0;
    private static final float UNSUPPORTED_HUMIDITY = (float) -128.0;
    private static final int INVALID_BATTERY_VOLTAGE = 0;
    /**
     * TLM version byte that selects how a frame is decoded: 0 is the standard battery and
     * temperature frame, 0xFE carries accelerometer data and 0xFF carries environment data.
     */
    private static final int TLM_FRAME_VERSION_DEFAULT = 0;
    private static final int TLM_FRAME_VERSION_ACCELEROMETER = 0xFE;
    private static final int TLM_FRAME_VERSION_ENVIRONMENT = 0xFF;
    private static final int UNSUPPORTED_PULSE_COUNTER = -1;
    private static final int INVALID_PULSE_COUNTER = -2;
    private static final int INVALID_LUMINOSITY = 0xFFFE;
    private static final int UNSUPPORTED_LUMINOSITY = 0xFFFF;
    /**
     * Compared against each advertised service UUID to decide the dfuMode flag handed to the
     * configuration screen.
     */
    private static final String DFU_SERVICE_UUID = "0000fe59-0000-1000-8000-00805f9b34fb";
    /**
     * Low-latency mode with a report delay of 0 delivers every advertisement to onScanResult as
     * soon as it is seen, instead of in batches.
     */
    private static final ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build();
    /**
     * Tag shown on this screen, taken from the arguments in onAttach; onCreateView and startScan
     * both read it.
     */
    private SmartTag smartTag;
    private TextView battery;
    private TextView chipTemperature;
    private TextView externalTemperature;
    private TextView boardTemperature;
    private TextView luminosity;
    private TextView humidity;
    private TextView xAccel;
    private TextView yAccel;
    private TextView zAccel;
    private TextView orientation;
    private TextView isMoving;
    private ProgressBar progressBar;
    private TextView scanning;
    private FloatingActionButton configureButton;
    /**
     * Created in onResume and restarted by every scan result; when it finishes, the layout resets
     * to not-in-range.
     */
    private CountDownTimer timer;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * True between a successful startScan and the next stopScan, so that each is performed only
     * once per scan.
     */
    private boolean isScanning = false;
    private boolean isReceiverRegistered = false;
    /*Broadcast receiver to check the current state of Bluetooth Adapter*/
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        // Reacts only to adapter state changes: OFF stops the scan and resets the layout, and ON
        // restarts the scan. Intermediate states such as turning on or turning off fall through
        // the switch and are ignored.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        stopScan();
                        // The layout reset touches views, so it is posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setNotScanningLayout();
                            }
                        });

                        break;

                    case BluetoothAdapter.STATE_ON:
                        // A no-op if a scan is already running, thanks to the isScanning guard.
                        startScan();
                        break;
                }
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            final ScanRecord scanRecord = result.getScanRecord();
            configureButton.setEnabled(true);
            // A new listener is installed on every result, so a click always hands over the device
            // from the most recent advertisement.
            configureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SmartTagConfigFragment fragment = new SmartTagConfigFragment();
                    Bundle bundleForContent = new Bundle();
                    bundleForContent.putParcelable("smartTag", smartTag);
                    bundleForContent.putParcelable("device", result.getDevice());
                    // dfuMode is written only when the advertisement lists service UUIDs;
                    // otherwise the bundle has no dfuMode key at all.
                    if (scanRecord != null && scanRecord.getServiceUuids() != null) {
                        Boolean hasDfuServiceUuid = false;
                        for (ParcelUuid uuid : scanRecord.getServiceUuids()) {
                            // UUID.toString() yields lowercase text, which matches the lowercase
                            // constant.
                            if (uuid.getUuid().toString().contains(DFU_SERVICE_UUID))
                                hasDfuServiceUuid = true;
                        }
                        if (hasDfuServiceUuid) {
                            bundleForContent.putBoolean("dfuMode", true);
                        } else {
                            bundleForContent.putBoolean("dfuMode", false);
                        }
                    }
                    fragment.setArguments(bundleForContent);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment, "smartTagConfigTag").commit();
                }
            });
            // Pushes the not-in-range deadline another 15 seconds forward from this result.
            timer.start();
            if (progressBar != null && scanning != null) {
                progressBar.setVisibility(View.VISIBLE);
                scanning.setText(R.string.retrieving_values);
            }
            // Advertisements without a service UUID list are not parsed, so the readings keep
            // their last shown values.
            if (scanRecord != null && result.getDevice() != null && scanRecord.getServiceUuids() != null) {
                final List<ADStructure> structures =
                        ADPayloadParser.getInstance().parse(scanRecord.getBytes());
                for (ADStructure structure : structures) {
                    if (structure instanceof EddystoneTLM) {
                        EddystoneTLM es = (EddystoneTLM) structure;

                        // Standard frame: a battery voltage of 0 leaves the previous text
                        // unchanged, and a temperature of -128.0 shows as unsupported.
                        if (es.getTLMVersion() == TLM_FRAME_VERSION_DEFAULT) {
                            if (es.getBatteryVoltage() != INVALID_BATTERY_VOLTAGE) {
                                battery.setText(String.valueOf(es.getBatteryVoltage()) + " mV");
                            }
                            if (es.getBeaconTemperature() != UNSUPPORTED_TEMPERATURE) {
                                chipTemperature.setText(String.valueOf(es.getBeaconTemperature()) + " ºC");
                            } else {
                                chipTemperature.setText(R.string.unsupported_smart_tag_sensor);
                            }
                        } else if (es.getTLMVersion() == TLM_FRAME_VERSION_ACCELEROMETER) {
                            // The accelerometer fields start at offset 4 of the structure data,
                            // and each field is read only if the array is long enough, so a short
                            // payload updates only the fields it contains.
                            byte[] data = structure.getData();

                            // Acceleration values are sent with the bytes in reverse order
                            if (data.length >= 6) {
                                // The two bytes are swapped before parsing as a signed 16-bit
                                // value; for example, data[4] and data[5] become {data[5],
                                // data[4]}.
                                byte[] b5b4 = new byte[]{data[5], data[4]};
                                final int xAccelInt = ParserUtils.getIntValue(b5b4, 0, FORMAT_SINT16);
                                if (xAccelInt < INVALID_ACCELERATION) {
                                    xAccel.setText(xAccelInt + " mg");
                                } else {
                                    xAccel.setText(R.string.no_value);
                                }
                            }
                            if (data.length >= 8) {
                                byte[] b7b6 = new byte[2];
                                b7b6[0] = data[7];
                                b7b6[1] = data[6];
                                final int yAccelInt = ParserUtils.getIntValue(b7b6, 0, FORMAT_SINT16);
                                if (yAccelInt < INVALID_ACCELERATION) {
                                    yAccel.setText(yAccelInt + " mg");
                                } else {
                                    yAccel.setText(R.string.no_value);
                                }
                            }
                            if (data.length >= 10) {
                                byte[] b9b8 = new byte[2];
                                b9b8[0] = data[9];
                                b9b8[1] = data[8];
                                final int zAccelInt = ParserUtils.getIntValue(b9b8, 0, FORMAT_SINT16);
                                if (zAccelInt < INVALID_ACCELERATION) {
                                    zAccel.setText(zAccelInt + " mg");
                                } else {
                                    zAccel.setText(R.string.no_value);
                                }
                            }
                            if (data.length >= 11) {
                                // Orientation is a single unsigned byte at offset 10; 0xFF leaves
                                // the previous text unchanged.
                                final int beaconOrientation = ParserUtils.getIntValue(data, 10, FORMAT_UINT8);
                                if (beaconOrientation != INVALID_ORIENTATION) {
                                    orientation.setText(Integer.toString(beaconOrientation));
                                }
                            }
                            if (data.length >= 12) {
                                // The movement byte at offset 11: 0 shows "no", any other value
                                // except 0xFF shows "yes", and 0xFF leaves the text unchanged.
                                final int status = ParserUtils.getIntValue(data, 11, FORMAT_UINT8);
                                if (status != INVALID_MOVING) {
                                    if (status == 0) {
                                        isMoving.setText(R.string.no);
                                    } else isMoving.setText(R.string.yes);
                                }
                            }
                        } else if (es.getTLMVersion() == TLM_FRAME_VERSION_ENVIRONMENT) {
                            // Environment frame layout: luminosity at offset 4, then three
                            // two-byte fixed-point values at offsets 6, 8 and 10 for board
                            // temperature, humidity and external temperature.
                            byte[] data = structure.getData();
                            if (data.length >= 6) {
                                // Reads the luminosity at offset 4 with format code 98 passed to
                                // ParserUtils, then checks the two sentinels: 0xFFFF shows
                                // unsupported, 0xFFFE shows invalid, and anything else shows lux.
                                final int luminosityInt = ParserUtils.getIntValue(data, 4, 98);
                                if(luminosityInt == UNSUPPORTED_LUMINOSITY){
                                    luminosity.setText(R.string.unsupported_smart_tag_sensor);
                                } else if(luminosityInt == INVALID_LUMINOSITY){
                                    luminosity.setText(R.string.invalid_smart_tag_sensor);
                                } else {
                                    luminosity.setText(luminosityInt + " lux");
                                }
                            }
                            if (data.length >= 8) {
                                final float boardTemperatureFloat = ParserUtils.convertFixedPointToFloat(data, 6);
                                // Exact float comparison against -128.0 (unsupported) and 127.0
                                // (invalid); any other decoded value is shown in ºC.
                                if(boardTemperatureFloat == UNSUPPORTED_TEMPERATURE){
                                    boardTemperature.setText(R.string.unsupported_smart_tag_sensor);
                                } else if(boardTemperatureFloat == INVALID_TEMPERATURE){
                                    boardTemperature.setText(R.string.invalid_smart_tag_sensor);
                                } else {
                                    boardTemperature.setText(boardTemperatureFloat + " ºC");
                                }
                            }

                            if (data.length >= 10) {
                                final float humidityFloat = ParserUtils.convertFixedPointToFloat(data, 8);

                                // Humidity uses the same -128.0 and 127.0 sentinels as
                                // temperature.
                                if(humidityFloat == UNSUPPORTED_HUMIDITY){
                                    humidity.setText(R.string.unsupported_smart_tag_sensor);
                                } else if(humidityFloat == INVALID_HUMIDITY){
                                    humidity.setText(R.string.invalid_smart_tag_sensor);
                                } else {
                                    humidity.setText(humidityFloat + "%RU");
                                }
                            }

                            if (data.length >= 12) {
                                final float externalTemperatureFloat = ParserUtils.convertFixedPointToFloat(data, 10);

                                if (externalTemperatureFloat == UNSUPPORTED_TEMPERATURE) {
                                    externalTemperature.setText(R.string.unsupported_smart_tag_sensor);
                                } else if (externalTemperatureFloat == INVALID_TEMPERATURE) {
                                    externalTemperature.setText(R.string.invalid_smart_tag_sensor);
                                } else {
                                    externalTemperature.setText(externalTemperatureFloat + " ºC");
                                }
                            }
                        }
                    }
                }
            }
        }

        // Failures are only logged; the layout and isScanning stay as they were.
        public void onScanFailed(int errorCode) {
            Log.e("TAGINFO", "onScanFailed errorCode " + errorCode);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // smartTag stays null unless the arguments contain a "smartTag" parcelable, and
        // onCreateView and startScan both need it.
        if (getArguments() != null && !getArguments().isEmpty()) {
            if (getArguments().containsKey("smartTag")) {
                smartTag = getArguments().getParcelable("smartTag");
            }
        }
        getActivity().setTitle("Tag Info");
    }

    /*
    * Initialize the Bluetooth adapter, getting a reference
    * to BluetoothAdapter through BluetoothManager.
    */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // verifyBluetooth's result is not used here; onResume checks the adapter again before it
        // scans.
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().
                getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        verifyBluetooth();

        // On Android M and later, BLE scan results need location services, so if neither the GPS
        // provider nor the network provider is enabled, the screen shows a toast and navigates
        // back to the device list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getActivity()
                    .getSystemService(Context.LOCATION_SERVICE);


            // Check if location (GPS or network) is currently enabled on the device.
            // This verification is required for the Bluetooth Low Energy device scanning.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Toast.makeText(getContext(), getString(R.string.location_needed),
                        Toast.LENGTH_LONG).show();
                executeBack();
            }
        }
    }

    /**
     * Fills the identity fields from smartTag once and keeps references to the reading views,
     * which the scan callback and setNotScanningLayout update later.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smart_tag_info, container, false);
        // Assumes the host is MainActivity, whose toolbar back arrow is routed to executeBack.
        MainActivity activity = (MainActivity) getActivity();
        Toolbar toolbar = activity.getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeBack();
                }
            });
        }

        TextView id = view.findViewById(R.id.valueId);
        id.setText(smartTag.getId());
        TextView name = view.findViewById(R.id.valueName);
        name.setText(smartTag.getFriendlyName());
        TextView version = view.findViewById(R.id.valueVersion);
        version.setText(smartTag.getVersion());
        TextView macBle = view.findViewById(R.id.valueMacBle);
        macBle.setText(smartTag.getMacBle());
        battery = view.findViewById(R.id.battery);
        chipTemperature = view.findViewById(R.id.chipTemperature);
        boardTemperature = view.findViewById(R.id.boardTemperature);
        externalTemperature = view.findViewById(R.id.externalTemperature);
        luminosity = view.findViewById(R.id.luminosity);
        humidity = view.findViewById(R.id.humidity);
        xAccel = view.findViewById(R.id.xAccel);
        yAccel = view.findViewById(R.id.yAccel);
        zAccel = view.findViewById(R.id.zAccel);
        orientation = view.findViewById(R.id.orientation);
        isMoving = view.findViewById(R.id.isMoving);
        progressBar = view.findViewById(R.id.progressBar);
        scanning = view.findViewById(R.id.scanning);

        // Starts in the not-in-range state until the first scan result arrives.
        progressBar.setVisibility(View.INVISIBLE);
        scanning.setText(R.string.not_in_range);

        // The enabled state is listed first because ColorStateList uses the first matching state
        // set: the accent color while enabled, gray while disabled.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };

        int[] colors = new int[]{
                ResourcesCompat.getColor(getResources(), R.color.colorAccent, null),
                ResourcesCompat.getColor(getResources(), R.color.colorGray, null),
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        configureButton = view.findViewById(R.id.configButton);
        configureButton.setBackgroundTintList(colorStateList);
        // Stays disabled until a scan result arrives, because the click listener needs the scanned
        // device.
        configureButton.setEnabled(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts scanning if Bluetooth is enabled; otherwise asks the user to enable it.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            startScan();
        } else {
            setNotScanningLayout();
            Toast.makeText(getContext(), "Enable Bluetooth to retrieve sensor values.", Toast.LENGTH_SHORT).show();
        }
        IntentFilter filter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(bluetoothReceiver, filter);
        isReceiverRegistered = true;


        // Both intervals equal UNSEEN_TIME, so the timer only matters through onFinish.
        timer = new CountDownTimer(UNSEEN_TIME, UNSEEN_TIME) {

            @Override
            public void onTick(long millisUntilFinished) {
                //Not used
            }

            @Override
            public void onFinish() {
                setNotScanningLayout();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling first keeps onFinish from touching views after the fragment has paused.
        if (timer != null) {
            timer.cancel();
        }
        stopScan();
        // Must pair with the registration in onResume, since unregistering a receiver that is not
        // registered throws.
        if (isReceiverRegistered)
            getActivity().unregisterReceiver(bluetoothReceiver);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Makes the activity's back handling call this fragment's executeBack.
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setOnBackPressedListener(this);
    }

    @Override
    public void executeBack() {
        // Replaces this screen with a new device list, passing previousPage = 1; both the toolbar
        // arrow and the activity's back press use this path.
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle previousBundle = new Bundle();
        previousBundle.putInt("previousPage", 1);
        fragment.setArguments(previousBundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, "deviceListTag").commit();
    }

    /**
     * Checks whether Bluetooth is available and enabled, requesting the user to enable it otherwise.
     *
     * @return true if Bluetooth is enabled, false otherwise.
     */
    private Boolean verifyBluetooth() {
        // If the adapter is missing or off, launches the system enable-Bluetooth request under
        // REQUEST_ENABLE_BT and returns false. A RuntimeException from that request is reported as
        // no BLE support.
        try {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                return true;
            }
        } catch (RuntimeException e) {
            Toast.makeText(getContext(), R.string.no_ble_support, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Shared reset used by the timer's onFinish, by the adapter turning off and by onResume when
     * Bluetooth is unavailable; it disables configuration until the next result.
     */
    private void setNotScanningLayout() {
        progressBar.setVisibility(View.INVISIBLE);
        scanning.setText(R.string.not_in_range);
        configureButton.setEnabled(false);
    }

    /**
     * Stop scanning for Smarttags.
     */
    private void stopScan() {
        if (isScanning) {
            final BluetoothLeScannerCompat scanner =
                    BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            isScanning = false;
        }
    }

    /**
     * Start scanning for Smarttags, unless a scan is already running.
     */
    private void startScan() {
        if (!isScanning) {

            final BluetoothLeScannerCompat scanner =
                    BluetoothLeScannerCompat.getScanner();

            // Only scan for the device with this tag's BLE address
            final List<ScanFilter> filters = new ArrayList<>();
            // Filters on the tag's MAC address so that onScanResult only sees this tag's
            // advertisements.
            filters.add(new ScanFilter.Builder().setDeviceAddress(smartTag.getMacBle()).build());

            scanner.startScan(filters, scanSettings, scanCallback);

            // Set after startScan returns, so a second call before stopScan does nothing.
            isScanning = true;
        }
    }


}
