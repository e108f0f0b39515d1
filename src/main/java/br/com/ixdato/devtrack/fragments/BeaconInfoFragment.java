/*
 * Shows one stored beacon's details and, while the screen is resumed, runs a low-latency BLE scan
 * filtered to that beacon's MAC address, refreshing the screen from each advertisement it
 * receives. onCreateView inflates an Eddystone section followed by an iBeacon section, or an
 * iBeacon section alone, and keeps their TextViews in fields so the scan callback can fill them
 * later. onResume starts the scan, registers a Bluetooth state receiver and builds a 15-second
 * timer, and onPause undoes each of these. Scan results enable a configure button that opens the
 * matching configuration fragment. Timers disable the button again once results stop arriving.
 * Parsed TLM, UID, URL and iBeacon frames fill the views and flag any scanned identifiers that
 * differ from the stored ones.
 */
package br.com.ixdato.devtrack.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.Beacon;
import br.com.ixdato.devtrack.utils.ParserUtils;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Implements OnBackPressedListener so that, once registered with MainActivity in onViewCreated, a
 * back press runs executeBack instead of the default behaviour.
 */
public class BeaconInfoFragment extends Fragment implements OnBackPressedListener {
    /**
     * Request code passed with the system enable-Bluetooth intent in verifyBluetooth.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    /**
     * For Eddystone beacons, the configure button is enabled only while this UUID appears in the
     * advertised service UUID list.
     */
    public static final UUID EDDYSTONE_GATT_CONFIG_SERVICE_UUID = UUID.fromString("A3C87500-8ED3-4BDF-8A39-A01BEBEDE295");
    /**
     * 15 * 1000 = 15000 ms. Both timers use this value as their total length and as their tick
     * interval, so only onFinish does any work and both onTick bodies are empty.
     */
    private static final long UNSEEN_TIME = 15 * 1000;
    /**
     * Static and shared by every instance. A report delay of 0 delivers each result at once to
     * onScanResult instead of in batches.
     */
    private static final ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build();
    public static final String BEACON_INFO_TAG = "beaconInfoTag";

    /**
     * Read from the "beacon" argument in onAttach. onCreateView and the scan callback use it
     * without a null check, so that argument has to be supplied.
     */
    private Beacon beacon;
    private BluetoothAdapter bluetoothAdapter;
    private ProgressBar progressBar;
    /**
     * Created anew in each onResume and restarted by every scan result. When it runs out, the
     * layout falls back to "not in range".
     */
    private CountDownTimer timer;
    /**
     * Created only for Eddystone beacons in onCreateView and left null otherwise, which is why
     * onResume and onPause check it. Each sighting of the configuration service UUID restarts it.
     */
    private CountDownTimer eddystoneConfigurableTimer;

    /**
     * Lets startScan and stopScan each act only once per state, so the same callback is not
     * started twice or stopped when idle.
     */
    private boolean isScanning = false;

    private TextView scanning;
    /**
     * The views below are filled by the scan callback. The Eddystone ones stay null for beacons
     * that are not Eddystone, which is why the callback checks them before use.
     */
    private TextView url;
    private TextView battery;
    private TextView uuid;
    private TextView temperature;
    private TextView major;
    private TextView minor;
    private TextView elapsedTime;
    private TextView advertisementCount;
    private TextView instance;
    private TextView namespace;
    private TextView tlmVersion;
    private TextView eddystoneNotUpToDate;
    private LinearLayout ibeaconNotUpToDate;
    private FloatingActionButton configureButton;
    /**
     * Sentinel readings in a TLM frame. A value equal to either one is skipped, so the previous
     * text stays on screen.
     */
    private static final float INVALID_TEMPERATURE = -128.0f;
    private static final int INVALID_BATTERY_VOLTAGE = 0;
    /**
     * Looked up only for Eddystone beacons. It is shown when a scanned iBeacon frame differs from
     * the stored data and the beacon is not flagged as an iBeacon.
     */
    private TextView secondHeaderNotSynchd;

    /*
     *
     * Ao entrar na tela verificar se o Bluetooth está ativo -> Se estiver ativo, verificar se o Beacon está no range do celular -> Se estiver, exibir ao
     * usuário as informações lidas e ativar o botão de editar -> Se não estiver, exibir ao usuário uma mensagem de aguarde -> Se não estiver ativo, exibir a
     * tela indicando que é necessário ativar
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Obtendo o bundle passado.
        if (getArguments() != null && !getArguments().isEmpty())
            if (getArguments().containsKey("beacon"))
                beacon = getArguments().getParcelable("beacon");

        // Runs before onCreate, so the beacon is already set when onCreateView reads it.
        getActivity().setTitle("Beacon Info");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inserindo seta para retornar à página anterior
        MainActivity mainActivity = (MainActivity) getActivity();
        // The toolbar may be null. The back arrow and its listener are set only when it exists.
        Toolbar toolbar = mainActivity.getToolbar();

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeBack();
                }
            });
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // When Bluetooth is off this only shows the system enable request. Scanning itself begins
        // in onResume, or from the receiver once the adapter reports STATE_ON.
        verifyBluetooth();

        // From Android 6 on, BLE scans return no results while location is off (neither GPS nor
        // network), so the screen is left right away.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // display an error message
                Toast.makeText(getContext(), getString(R.string.location_needed), Toast.LENGTH_LONG).show();
                executeBack();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beacon_info, container, false);

        // These four values come from the stored beacon and are not updated by scanning.
        TextView id = view.findViewById(R.id.valueId);
        id.setText(beacon.getId());

        TextView name = view.findViewById(R.id.valueName);
        name.setText(beacon.getFriendlyName());

        TextView version = view.findViewById(R.id.valueVersion);
        version.setText(beacon.getVersion());

        TextView macBle = view.findViewById(R.id.valueMacBle);
        macBle.setText(beacon.getMacBle());

        progressBar = view.findViewById(R.id.progressBar);
        scanning = view.findViewById(R.id.scanning);
        // The screen starts in the "not in range" state until the first scan result arrives.
        progressBar.setVisibility(View.INVISIBLE);
        scanning.setText(R.string.not_in_range);

        // ColorStateList matches states in order. An enabled button gets the accent colour, while
        // the negated attribute matches any button that is not enabled and gives it gray.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };

        int[] colors = new int[]{
                ResourcesCompat.getColor(getResources(), R.color.colorAccent, null),
                ResourcesCompat.getColor(getResources(), R.color.colorGray, null)
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        configureButton = view.findViewById(R.id.configButton);
        configureButton.setBackgroundTintList(colorStateList);
        // Stays disabled until a scan result shows the beacon in range. Eddystone beacons also
        // need to advertise the configuration service.
        configureButton.setEnabled(false);

        TextView firstHeader = view.findViewById(R.id.firstHeader);
        TextView secondHeader = view.findViewById(R.id.secondHeader);
        LinearLayout firstContainer = view.findViewById(R.id.firstContainer);
        LinearLayout secondContainer = view.findViewById(R.id.secondContainer);
        LinearLayout secondHeaderParent = view.findViewById(R.id.secondHeaderParent);

        // Eddystone beacons get the Eddystone section in the first container and the iBeacon
        // section in the revealed second container. Any other beacon gets only the iBeacon
        // section, in the first container.
        if (beacon.getEddystone()) {
            // Disables the configure button 15 s after the configuration service UUID was last
            // seen, separately from the general in-range timer.
            eddystoneConfigurableTimer = new CountDownTimer(UNSEEN_TIME, UNSEEN_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    configureButton.setEnabled(false);
                }
            };

            firstHeader.setText("Eddystone");
            // View inflate
            View eddystone_layout = inflater.inflate(R.layout.eddystone_layout, firstContainer, false);
            eddystoneNotUpToDate = eddystone_layout.findViewById(R.id.eddystoneNotUpToDate);
            namespace = eddystone_layout.findViewById(R.id.namespace);
            // The stored namespace replaces the layout's default text only when it is non-empty.
            // The instance ID below follows the same rule.
            if (beacon.getNamespace() != null && !beacon.getNamespace().isEmpty())
                namespace.setText(beacon.getNamespace());

            instance = eddystone_layout.findViewById(R.id.instance);
            if (beacon.getInstanceId() != null && !beacon.getInstanceId().isEmpty())
                instance.setText(beacon.getInstanceId());

            battery = eddystone_layout.findViewById(R.id.battery);
            temperature = eddystone_layout.findViewById(R.id.temperature);
            elapsedTime = eddystone_layout.findViewById(R.id.elapsedTime);
            advertisementCount = eddystone_layout.findViewById(R.id.advertisementCount);
            tlmVersion = eddystone_layout.findViewById(R.id.tlmVersion);
            url = eddystone_layout.findViewById(R.id.url);
            // The underline marks the URL as tappable. Its click listener is attached only when a
            // URL frame arrives.
            url.setPaintFlags(url.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            firstContainer.addView(eddystone_layout);

            // Found in the fragment's main view rather than in the inflated Eddystone layout.
            secondHeaderNotSynchd = view.findViewById(R.id.secondHeaderNotSynchd);
            secondHeaderParent.setVisibility(View.VISIBLE);

            setIbeaconDisplay(secondHeader, secondContainer, inflater);
        } else
            setIbeaconDisplay(firstHeader, firstContainer, inflater);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If Bluetooth is off, no scan is started here. The receiver registered below starts one
        // when the adapter reaches STATE_ON.
        if (bluetoothAdapter.isEnabled()) {
            startScan();
        } else {
            setNotScanningLayout();
            Toast.makeText(getContext(), "Enable Bluetooth to retrieve sensor values.", Toast.LENGTH_SHORT).show();
        }
        // Registered on every resume and unregistered in onPause, so the two calls must stay
        // paired. Unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(bluetoothReceiver, intentFilter);
        // Must exist before any scan result arrives, because setScanningLayout calls timer.start()
        // on it.
        timer = new CountDownTimer(UNSEEN_TIME, UNSEEN_TIME) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                setNotScanningLayout();
            }
        };
        // A button enabled during an earlier resume is disabled again if the configuration service
        // is not seen within 15 s.
        if (eddystoneConfigurableTimer != null)
            eddystoneConfigurableTimer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops the onFinish callbacks from changing views while the fragment is
        // paused.
        if (timer != null)
            timer.cancel();
        if (eddystoneConfigurableTimer != null)
            eddystoneConfigurableTimer.cancel();
        stopScan();
        // Balances the registerReceiver call in onResume.
        getActivity().unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setOnBackPressedListener(this);
    }

    @Override
    public void executeBack() {
        // Criando fragmento a ser retornado.
        Fragment fragment = new DeviceListFragment();

        // Criando bundle com a página anterior para manter a lógica do botão voltar.
        Bundle previousBundle = new Bundle();
        // Replacing content_frame removes this fragment, whose onPause then stops the scan and
        // unregisters the receiver.
        previousBundle.putInt("previousPage", 2);

        // Passando a página anterior de volta pra gerar a página anterior.
        fragment.setArguments(previousBundle);

        // Retornando para o DeviceListFragment
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment, "deviceListTag")
                .commit();
    }

    /**
     * Returns true only when an adapter exists and is enabled. Otherwise it launches the system
     * enable request and returns false. A RuntimeException from that launch shows the "no BLE
     * support" toast and also returns false. onCreate ignores the result.
     */
    private Boolean verifyBluetooth() {
        try {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return false;
            } else {
                return true;
            }
        } catch (RuntimeException e) {
            Toast.makeText(getContext(), R.string.no_ble_support, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Does not cancel the timer. It is called when the timer finishes, when the adapter is turning
     * off, and from onResume when Bluetooth is off.
     */
    private void setNotScanningLayout() {
        progressBar.setVisibility(View.INVISIBLE);
        scanning.setText(R.string.not_in_range);
        configureButton.setEnabled(false);
    }

    private void setScanningLayout() {
        // Called on every scan result. Restarting the countdown means "not in range" appears only
        // after 15 s with no results, for example a result at 0 s and another at 10 s push the
        // fallback out to 25 s.
        timer.start();
        progressBar.setVisibility(View.VISIBLE);
        scanning.setText(R.string.retrieving_values);
    }

    private void stopScan() {
        if (isScanning) {
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            // Must pass the same callback instance that startScan used, or the scanner cannot
            // match and stop it.
            scanner.stopScan(scanCallback);
            isScanning = false;
        }
    }

    private void startScan() {
        if (!isScanning) {
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            List<ScanFilter> scanFilters = new ArrayList<>();
            // The MAC filter limits results to this one beacon, so every callback describes it.
            scanFilters.add(new ScanFilter.Builder().setDeviceAddress(beacon.getMacBle()).build());
            scanner.startScan(scanFilters, scanSettings, scanCallback);
            isScanning = true;
        }
    }

    /**
     * Used for either the first or the second slot, depending on whether the beacon is Eddystone.
     * It stores the iBeacon views in fields for the scan callback.
     */
    private void setIbeaconDisplay(TextView header, LinearLayout container, LayoutInflater inflater) {
        header.setText("iBeacon");
        // View inflate
        View ibeacon_layout = inflater.inflate(R.layout.ibeacon_layout, container,false);

        ibeaconNotUpToDate = ibeacon_layout.findViewById(R.id.ibeaconNotUpToDate);
        uuid = ibeacon_layout.findViewById(R.id.uuid);

        if (beacon.getUuid() != null && !beacon.getUuid().isEmpty()) {
            uuid.setText(ParserUtils.formatUuid(beacon.getUuid()));
        }

        major = ibeacon_layout.findViewById(R.id.major);

        // A null major or a major of -1 counts as unset and leaves the layout's default text.
        // Minor below follows the same rule.
        if (beacon.getMajor() != null && beacon.getMajor() != -1) {
            major.setText(beacon.getMajor() + "");
        }

        minor = ibeacon_layout.findViewById(R.id.minor);

        if (beacon.getMinor() != null && beacon.getMinor() != -1) {
            minor.setText(beacon.getMinor() + "");
        }
        container.addView(ibeacon_layout);
    }

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // TURNING_OFF stops the scan and resets the layout, and ON starts a new scan.
            // STATE_OFF needs nothing more because the scan was already stopped while turning off,
            // and TURNING_ON is ignored.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stopScan();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                setNotScanningLayout();
                            }
                        });
                        break;
                    case BluetoothAdapter.STATE_ON:
                        startScan();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Any result, even one rejected below for a null record or device, restarts the
            // in-range timer and shows the progress bar.
            setScanningLayout();
            ScanRecord record = result.getScanRecord();
            if (record == null || result.getDevice() == null)
                return;
            // For Eddystone beacons, only the configuration service UUID enables the button. Each
            // match restarts its timer and replaces the click listener, so a click passes the
            // device from the latest matching result.
            if (beacon.getEddystone()) {
                if (record.getServiceUuids() != null) {
                    for (ParcelUuid foundUuid : record.getServiceUuids()) {
                        if (foundUuid.getUuid().equals(EDDYSTONE_GATT_CONFIG_SERVICE_UUID)) {
                            eddystoneConfigurableTimer.start();
                            configureButton.setEnabled(true);
                            configureButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Fragment fragment = new EddystoneBeaconConfigFragment();
                                    Bundle bundleForContent = new Bundle();
                                    bundleForContent.putParcelable("beacon", beacon);
                                    // The scanned BluetoothDevice goes into the arguments together
                                    // with the stored beacon, so the configuration screen can work
                                    // on the device that was just seen.
                                    bundleForContent.putParcelable("device", result.getDevice());
                                    fragment.setArguments(bundleForContent);
                                    // Inserindo fragmento no content_frame.
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.content_frame, fragment, "eddystoneBeaconConfigTag")
                                            .commit();
                                }
                            });
                        }
                    }
                }
            } else {
                // For beacons that are not Eddystone, any scan result enables configuration.
                configureButton.setEnabled(true);
                configureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment fragment = new IbeaconConfigFragment();
                        Bundle bundleForContent = new Bundle();
                        bundleForContent.putParcelable("beacon", beacon);
                        bundleForContent.putParcelable("device", result.getDevice());
                        fragment.setArguments(bundleForContent);
                        // Inserindo fragmento no content_frame.
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.content_frame, fragment, "ibeaconConfigTag")
                                .commit();
                    }
                });
            }
            // Parsing the advertisement data contained in the scan record.
            ADPayloadParser payloadParser = ADPayloadParser.getInstance();
            // Splits the raw advertisement bytes into AD structures. The type of each structure
            // decides which views it updates.
            List<ADStructure> structures = payloadParser.parse(record.getBytes());
            // For each AD structure contained in the advertising packet.
            for (ADStructure structure : structures) {
                if (structure instanceof EddystoneTLM) {
                    EddystoneTLM tlmFrame = (EddystoneTLM) structure;
                    // A battery voltage of 0 is treated as not reported. A frame reporting 3000,
                    // for example, shows "3000 mV".
                    if (battery != null) if (tlmFrame.getBatteryVoltage() != INVALID_BATTERY_VOLTAGE)
                        battery.setText(String.format("%s mV", tlmFrame.getBatteryVoltage()));
                    if (temperature != null)
                        if (Float.compare(tlmFrame.getBeaconTemperature(), INVALID_TEMPERATURE) != 0)
                            temperature.setText(String.format("%s ºC", tlmFrame.getBeaconTemperature()));
                    if (elapsedTime != null) {
                        Calendar calendar = Calendar.getInstance();
                        StringBuilder elapsedTimeBuilder = new StringBuilder();
                        // The returned builder is used because ParserUtils.msToCalendar hands back
                        // the text to display.
                        elapsedTimeBuilder = ParserUtils.msToCalendar(tlmFrame.getElapsedTime(), elapsedTimeBuilder, calendar);
                        elapsedTime.setText(elapsedTimeBuilder.toString());
                    }
                    if (tlmVersion != null) tlmVersion.setText("" + tlmFrame.getTLMVersion());
                    if (advertisementCount != null)
                        advertisementCount.setText(tlmFrame.getAdvertisementCount() + "");
                } else if (structure instanceof EddystoneUID) {
                    // Only Eddystone beacons have eddystoneNotUpToDate inflated, so the comparison
                    // runs only for them.
                    if (beacon.getEddystone()) {
                        final EddystoneUID uidFrame = (EddystoneUID) structure;
                        String beaconNamespace;
                        String beaconInstance;

                        if (beacon.getNamespace() != null && !beacon.getNamespace().isEmpty())
                            beaconNamespace = beacon.getNamespace();
                        else
                            beaconNamespace = "";

                        if (beacon.getInstanceId() != null && !beacon.getInstanceId().isEmpty())
                            beaconInstance = beacon.getInstanceId();
                        else
                            beaconInstance = "";

                        // Missing stored IDs become "", so a beacon with no stored namespace or
                        // instance shows the warning whenever the scanned IDs are non-empty. The
                        // match ignores case.
                        if (uidFrame.getInstanceIdAsString().equalsIgnoreCase(beaconInstance) && uidFrame.getNamespaceIdAsString().equalsIgnoreCase(beaconNamespace))
                            eddystoneNotUpToDate.setVisibility(View.INVISIBLE);
                        else
                            eddystoneNotUpToDate.setVisibility(View.VISIBLE);
                        // The scanned IDs then replace whatever was shown, including the stored
                        // values set in onCreateView.
                        if (namespace != null) namespace.setText(uidFrame.getNamespaceIdAsString());
                        if (instance != null) instance.setText(uidFrame.getInstanceIdAsString());
                    }
                } else if (structure instanceof EddystoneURL) {
                    final EddystoneURL urlFrame = (EddystoneURL) structure;
                    if (url != null)
                        if (urlFrame.getURL() != null && !urlFrame.getURL().toString().isEmpty()) {
                            url.setText(urlFrame.getURL().toString());
                            url.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFrame.getURL().toString()));
                                    getActivity().startActivity(browserIntent);
                                }
                            });
                        }
                } else if (structure instanceof IBeacon) {
                    IBeacon ibeacon = (IBeacon) structure;
                    String beaconUuid, scannedUuid;

                    // The stored UUID passes through ParserUtils.formatUuid before it is compared
                    // with the scanned UUID's toString.
                    if (beacon.getUuid() != null)
                        beaconUuid = ParserUtils.formatUuid(beacon.getUuid());
                    else
                        beaconUuid = "";

                    if (ibeacon.getUUID() != null)
                        scannedUuid = ibeacon.getUUID().toString();
                    else
                        scannedUuid = "";

                    // A mismatch in major, minor or UUID counts as out of date. Integer.equals
                    // against a null stored value is false, so an unset major also counts. For
                    // example, a stored major 1 against a scanned 2 shows the warning.
                    if (!Integer.valueOf(ibeacon.getMajor()).equals(beacon.getMajor()) || !Integer.valueOf(ibeacon.getMinor()).equals(beacon.getMinor()) || !beaconUuid.equalsIgnoreCase(scannedUuid)) {
                        // An iBeacon-flagged beacon shows its warning inside the iBeacon layout.
                        // Any other beacon uses the marker beside the second header.
                        if (beacon.getIbeacon())
                            ibeaconNotUpToDate.setVisibility(View.VISIBLE);
                        else
                            secondHeaderNotSynchd.setVisibility(View.VISIBLE);
                    } else {
                        if (beacon.getIbeacon())
                            ibeaconNotUpToDate.setVisibility(View.GONE);
                        else
                            secondHeaderNotSynchd.setVisibility(View.GONE);
                    }

                    // The scanned UUID is shown in upper case, whatever the case of the stored
                    // value.
                    if (uuid != null && ibeacon.getUUID() != null && !ibeacon.getUUID().toString().isEmpty())
                        uuid.setText(ibeacon.getUUID().toString().toUpperCase());

                    // A major or minor of -1 is not written, so the earlier text stays.
                    if (major != null) if (ibeacon.getMajor() != -1)
                        major.setText(ibeacon.getMajor() + "");

                    if (minor != null) if (ibeacon.getMinor() != -1)
                        minor.setText(ibeacon.getMinor() + "");
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure is only logged. isScanning stays true, so startScan will not retry until
            // stopScan runs.
            Log.e("BEACONINFO", "onScanFailed errorCode " + errorCode);
        }
    };
}
