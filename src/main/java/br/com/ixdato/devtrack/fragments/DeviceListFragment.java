/*
 * Shows a project's scanners, smart tags and beacons in three tabs and keeps them up to date from
 * three sources: a chain of HTTP requests, BLE scan batches that mark tags and beacons as in
 * range, and a bound MQTT service that reports whether each scanner is online. onCreate loads the
 * project, builds the devices callback and the MQTT topic list, and reports stored completed DFUs
 * and configurations. onResume starts scanning, may start the refresh chain (engines, then each
 * engine's details and version, then the portal list, then each portal, then devices), registers
 * receivers and binds the service; onPause undoes these steps. The HTTP callbacks run on OkHttp
 * threads and share project, currentEntry, the request queues and okCall, so they post every view
 * change through runOnUiThread. Menu items export device lists as CSV and open the engine or
 * portal lists.
 */
package br.com.ixdato.devtrack.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.LoginActivity;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.adapter.PagerAdapter;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.Beacon;
import br.com.ixdato.devtrack.models.Engine;
import br.com.ixdato.devtrack.models.Place;
import br.com.ixdato.devtrack.models.Portal;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.models.Scanner;
import br.com.ixdato.devtrack.models.ScannerStatus;
import br.com.ixdato.devtrack.models.SmartTag;
import br.com.ixdato.devtrack.models.enums.OnlineStatus;
import br.com.ixdato.devtrack.services.MqttService;
import br.com.ixdato.devtrack.utils.HttpRequestUtils;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the lists of scanners, smart tags and beacons and manages Bluetooth scanning and the MQTT status of scanners
 */
public class DeviceListFragment extends Fragment implements OnBackPressedListener{
    public static final String DEVICE_LIST_TAG = "deviceListTag";
    /**
     * Path suffixes appended directly to project.getUrl() to build the devices, engines and
     * portal-list URLs of the refresh chain.
     */
    public static final String DEVICES_URL = "devices/";
    public static final String ENGINES_URL = "engines/";
    public static final String PORTALS_URL = "portals/";
    /**
     * REQUEST_ENABLE_BT goes with the enable-Bluetooth prompt in verifyBluetooth;
     * STORAGE_REQUEST_CODE goes with the storage write permission request made before CSV export
     * or opening the portal list.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int STORAGE_REQUEST_CODE = 2;

    public static final String WIFI_NAME = "DEV-";

    /** Engine models that make the portal list available. */
    public static final String ENGINE_TRACK = "ENGINE-TRACK";

    /**
     * Compared with equals against engine.getModel(), so the match is exact and case-sensitive.
     */
    public static final String ENGINE_CUSTOM = "ENGINE-CUSTOM";

    private SwipeRefreshLayout refreshLayout;
    private ViewPager viewPager;
    private PagerAdapter mPagerAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * The request most recently sent in the refresh chain. Each step overwrites it, so onDestroy
     * cancels only the request currently in flight.
     */
    private Call okCall;
    private Callback devicesCallback;
    /**
     * True from the start of a refresh until devicesCallback finishes or resetRefreshLayoutOnFail
     * runs. onResume reads it so it does not start a second chain, and so it stops a spinner left
     * running with no request behind it.
     */
    private boolean isWaitingForCallback;
    /**
     * Session token read from the activity's "tokenExtra" intent extra and passed to every
     * authenticated request.
     */
    String token;
    /**
     * Engine id to engine details URL, filled from enginesFromJson and drained one entry per
     * engine by the details and version callbacks.
     */
    private Queue<Map.Entry<Long, String>> engineRequestQueue;
    /**
     * Portal URLs from the portal list response, drained one at a time by portalCallback before
     * the devices request is made.
     */
    private Queue<String> portalRequestQueue;
    public Project project;
    /**
     * Guards startScan and stopScan, so the scanner starts only once and is stopped only if it was
     * started; Bluetooth state broadcasts and resumes can call both repeatedly.
     */
    private Boolean isScanning = false;
    /**
     * Makes sure the enable-Bluetooth toast in onResume appears at most once for this fragment
     * instance.
     */
    private boolean hasAlertedUser = false;
    /**
     * onPause unregisters it inside a try that logs the IllegalArgumentException Android throws
     * for a receiver that is not registered.
     */
    BroadcastReceiver wifiScanReceiver;
    /**
     * Tab index from the "previousPage" argument. onCreateView uses it only when the project has a
     * mix of device types.
     */
    private int pageToShow = 0;
    /**
     * Set by the first scan batch. Until then the location receiver changes no status, so
     * "scanning" is not shown before results arrive. onPause and Bluetooth turning off reset it,
     * so the next batch announces scanning again.
     */
    private boolean isAwareOfScan = false;
    /**
     * The engine whose details and version requests are in flight. Both engine callbacks look up
     * the engine by its key.
     */
    private Map.Entry<Long, String> currentEntry;
    private String portalUrl;
    /**
     * The location-disabled dialog, kept so a second one is not stacked on it and so onPause can
     * dismiss it.
     */
    private AlertDialog alertDialog;

    /**
     * Null until onPrepareOptionsMenu runs; showPortalListItem checks for null, so calls made
     * before the menu exists do nothing.
     */
    private MenuItem portalListItem;

    /**
     * Follows the adapter's power state: scanning restarts when Bluetooth comes on and stops as it
     * turns off.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        startScan();
                        break;
                    // Acting on TURNING_OFF stops the scan before the adapter is gone. Clearing
                    // isAwareOfScan makes the next batch after a restart announce scanning again,
                    // and the null message tells the tag and beacon tabs that scanning stopped.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stopScan();
                        isAwareOfScan = false;
                        setScanningStatus(false, null);
                        break;
                }
            }
        }
    };

    /**
     * True on Android 6.0 (API 23) and above. It decides whether the location receiver is
     * registered and whether scanCallback checks location providers.
     */
    private boolean isMOrHigher = false;
    /**
     * Assigned only in onResume when isMOrHigher is true; locationReceiver and the check in
     * scanCallback use it only in that case.
     */
    private LocationManager locationManager;

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // With location off (neither GPS nor network), the status shows enable_gps and the
                // settings dialog is offered.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if(isAwareOfScan)
                        setScanningStatus(true, getString(R.string.enable_gps));
                    // alertLocationDisabled returns early while its dialog is showing, so repeated
                    // provider broadcasts do not stack dialogs.
                    alertLocationDisabled();
                } else{
                    if(isAwareOfScan)
                        setScanningStatus(true, getString(R.string.scanning));
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured once here; onResume and onPause use it to register and unregister the location
        // receiver in matching pairs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isMOrHigher = true;
        }

        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        activity = (MainActivity) getActivity();

        /** Get project from MainActivity */
        project = activity.getSelectedProject();

        /** Highlight navigation menu item */
        if(activity.navigationView != null && activity.navigationView.getMenu() != null)
            activity.navigationView.getMenu().findItem(R.id.devices).setChecked(true);

        activity.resetNavigationIcon();

        /** Gets the token from intent */
        token = getActivity().getIntent().getStringExtra("tokenExtra");

        /** Get bundle arguments */
        if(getArguments() != null && !getArguments().isEmpty()){
            // "previousPage" restores the tab that was open before; it is used only in the
            // mixed-devices case of onCreateView.
            if(getArguments().containsKey("previousPage"))
                pageToShow = getArguments().getInt("previousPage");

            // differentProject is read in onServiceConnected: if the service is already connected,
            // it is told to disconnect, and the disconnect broadcast then makes
            // serviceBroadcastReceiver reconnect with this project's topics.
            if(getArguments().containsKey("differentProject"))
                differentProject = getArguments().getBoolean("differentProject");

            // The argument project is used only when the activity had none selected.
            if(getArguments().containsKey("project") && this.project == null)
                project = getArguments().getParcelable("project");
        }

        /** Set up bluetooth */
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on devices without Bluetooth; verifyBluetooth treats null like a
        // disabled adapter.
        bluetoothAdapter = bluetoothManager.getAdapter();

        verifyBluetooth();

        // Needed so the framework calls onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        // Last step of the refresh chain. It parses the devices into project, updates the three
        // tabs and aligns the MQTT topics with the new scanner list.
        devicesCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Passing true ends the chain: it stops the spinner and shows the failure toast.
                resetRefreshLayoutOnFail(true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()) {
                    // string() consumes the body, so it is read exactly once and then parsed.
                    String responseString = response.body().string();
                    try {
                        JSONObject projectJson = new JSONObject(responseString);
                        // devicesFromJson fills the project in place and returns false when the
                        // JSON cannot be used; the tabs are then left as they were.
                        if(!HttpRequestUtils.devicesFromJson(project, projectJson)){
                            resetRefreshLayoutOnFail(true);
                            return;
                        }

                    } catch (JSONException e) {
                        resetRefreshLayoutOnFail(true);
                        return;
                    }

                    // Index 0 is the scanner tab, given the tab order built in onCreateView.
                    final ScannerListFragment scannerFragment = (ScannerListFragment) mPagerAdapter.getItem(0);

                    activity.setSelectedProject(project);

                    // The tag and beacon lists are copied into new ArrayLists here, so the UI
                    // runnable gets its own list objects, which scan batches do not change.
                    final ArrayList<SmartTag> smartTagList = new ArrayList<SmartTag>();
                    smartTagList.addAll(project.getSmartTags());

                    final ArrayList<Beacon> beaconList = new ArrayList<Beacon>();
                    beaconList.addAll(project.getBeacons());

                    // Views can only be touched on the main thread, and this callback runs on an
                    // OkHttp thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scannerFragment.refresh(project.getScanners());
                            refreshTagList(smartTagList);
                            refreshBeaconList(beaconList);
                            // The flag is cleared only after the lists are updated, so onResume
                            // cannot start a new chain while results are still being applied.
                            isWaitingForCallback = false;
                            refreshLayout.setRefreshing(false);

                            // Jumps to the tab that holds the only device type present: 0
                            // scanners, 0 tags and 3 beacons gives tab 2. Any mix of types, or no
                            // devices at all, leaves the current tab.
                            if(project.getScanners().size() == 0 && project.getSmartTags().size() == 0 && project.getBeacons().size() > 0){
                                Toast.makeText(activity, R.string.only_beacons, Toast.LENGTH_SHORT).show();
                                viewPager.setCurrentItem(2);
                            } else if(project.getScanners().size() == 0 && project.getSmartTags().size() > 0 && project.getBeacons().size() == 0){
                                Toast.makeText(activity, R.string.only_tags, Toast.LENGTH_SHORT).show();
                                viewPager.setCurrentItem(1);
                            } else if(project.getScanners().size() > 0 && project.getSmartTags().size() == 0 && project.getBeacons().size() == 0){
                                Toast.makeText(activity, R.string.only_scanners, Toast.LENGTH_SHORT).show();
                                viewPager.setCurrentItem(0);
                            }

                            // The portal list was rebuilt earlier in this chain, so the menu
                            // item's visibility is checked again.
                            showPortalListItem();

                        }
                    });

                    // When MQTT is not connected (state 0) and there are scanners, the topics are
                    // refilled and a connection is started. Otherwise, when there are more scanners
                    // than topics, the list is rebuilt and the connection dropped, so the next
                    // connect, such as the state-0 path in serviceBroadcastReceiver, subscribes to
                    // the new list.
                    if(mBinder != null){
                        int state = mBinder.getState();


                        if(state == MqttService.DISCONNECTED && project.getScanners().size() > 0){
                            subscriptions.clear();
                            for(Scanner scanner : project.getScanners()){
                                // Each topic is "d/" plus the scanner's idMacWifi in lower case
                                // plus "/$online". An id of "AA11" gives "d/aa11/$online".
                                subscriptions.add("d/" + scanner.getIdMacWifi().toLowerCase() + "/$online");
                            }
                            connectToMqtt();
                        }else if(project.getScanners().size() > subscriptions.size()){
                            subscriptions.clear();
                            for(Scanner scanner : project.getScanners()){
                                subscriptions.add("d/" + scanner.getIdMacWifi().toLowerCase() + "/$online");
                            }

                            // Only disconnects. The DISCONNECTED broadcast that follows makes
                            // serviceBroadcastReceiver call connectToMqtt with the enlarged list.
                            mBinder.disconnect();
                        }
                    }


                } else if(response.code() == 403){
                    // 403 means the session is no longer accepted: a toast is posted to the UI
                    // thread and the user is sent to LoginActivity while this activity finishes.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), R.string.session_expired, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                } else {
                    resetRefreshLayoutOnFail(true);
                }
            }
        };

        // A project from the activity or the arguments gets its name as the title and one online
        // topic for each known scanner.
        if(project != null) {
            getActivity().setTitle(project.getName());

            // subscribe to the online topic of each scanner
            subscriptions = new ArrayList<>();

            for (Scanner scanner : project.getScanners()) {
                subscriptions.add("d/" + scanner.getIdMacWifi().toLowerCase() + "/$online");
            }
        }else{
            // Placeholder with empty URL, name and lists, so later code can read sizes and URLs
            // without null checks. onResume sends no request for an empty URL.
            project = new Project();

            // set an empty placeholder project so it's not null
            project.setUrl("");
            project.setName("");
            ArrayList<Place> places = new ArrayList<>();
            project.setPlaces(places);
            project.setEngines(new ArrayList<Engine>());
            project.setScanners(new ArrayList<Scanner>());
            project.setSmartTags(new ArrayList<SmartTag>());
            project.setBeacons(new ArrayList<Beacon>());
            project.setPortals(new ArrayList<Portal>());
        }

        // filter is a final field filled once here; onResume registers serviceBroadcastReceiver
        // with it on every resume without adding the actions again.
        filter.addAction(MqttService.ACTION_SCANNER_STATUS);
        filter.addAction(MqttService.ACTION_MQTT_STATE_CHANGED);
        filter.addAction(MqttService.ACTION_ERROR);

        if(getContext() != null) {
            // Completed firmware updates saved earlier are reported to the server, and the saved
            // map is cleared only after a successful response.
            Map<String, Long> map = SharedPrefUtils.getCompletedDfu(getContext());
            if (map.size() > 0) {
                /** Null lastRefresh dates to trigger device refresh */
                ArrayList<Project> projects = activity.getProjectList();

                for (Project project : projects) {
                    project.setLastRefresh(null);
                }

                activity.setProjectList(projects);

                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("DFUREPORT", "Callback failed when trying to inform server about completed" +
                                " DFUs.");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            if (getContext() != null) {
                                SharedPrefUtils.saveCompletedDfu(getContext(), new HashMap<String, Long>());
                            } else {
                                // If the fragment is detached when the response arrives, the map
                                // cannot be cleared now; onDestroy clears it later when this flag
                                // is set.
                                canRefreshDfuMap = true;
                            }
                        } else {
                            Log.e("DFUREPORT", "Failed to inform server about completed" +
                                    " DFUs. Server response code: " + response.code());
                        }
                    }
                };

                try {
                    HttpRequestUtils.postWithCredentials(token, callback, map, "api/v2/firmwareupdate/successful_dfu/");

                } catch (IOException e) {
                    Log.e("DFUREPORT", "Failed to inform server about completed DFUs: " + e);
                }

            }

            // Same report-then-clear cycle for completed configurations, with
            // canRefreshTagConfigMap as the deferred flag.
            map = SharedPrefUtils.getCompletedConfigurations(getContext());
            if (map.size() > 0) {

                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("CONFIGREPORT", "Callback failed when trying to inform server about completed" +
                                " configurations.");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            if (getContext() != null) {
                                SharedPrefUtils.saveCompletedConfigurations(getContext(), new HashMap<String, Long>());
                            } else {
                                canRefreshTagConfigMap = true;
                            }
                        } else {
                            Log.e("CONFIGREPORT", "Failed to inform server about completed" +
                                    " configurations. Server response code: " + response.code());
                        }
                    }
                };

                try {
                    HttpRequestUtils.postWithCredentials(token, callback, map, "api/v2/configurationupdate/successful_dcu/");

                } catch (IOException e) {
                    Log.e("CONFIGREPORT", "Failed to inform server about completed configurations: " + e);
                }
            }
        }

    }

    /**
     * Low-latency scan with a 1000 ms report delay, so results arrive about once a second through
     * onBatchScanResults and onScanResult stays empty. The null filter list reports every device,
     * and the callback matches MACs itself; hardware batching and filtering are turned off, so the
     * library does both in software.
     */
    private void startScan(){
        if(!isScanning) {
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
     * Stops only a scan this fragment started, using the same callback object passed to startScan.
     */
    private void stopScan(){
        if(isScanning) {
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            isScanning = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed so it does not outlive the paused screen, and set to null so
        // alertLocationDisabled builds a fresh one later.
        if(alertDialog != null) {
            if (alertDialog.isShowing())
                alertDialog.dismiss();
            alertDialog = null;
        }
        try{
            getContext().unregisterReceiver(wifiScanReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("unregister wifiReceiver", e.toString());
        }
        stopScan();
        // These receivers are registered in onResume whenever areCallbacksRegistered is false, and
        // the flag is cleared below, so every pause and resume registers and unregisters them in
        // pairs.
        getActivity().unregisterReceiver(bluetoothReceiver);
        getActivity().unregisterReceiver(connectivityReceiver);
        if(isMOrHigher)
            getActivity().unregisterReceiver(locationReceiver);
        areCallbacksRegistered = false;
        isAwareOfScan = false;
        // Unbinding and setting mBinder to null makes the receivers and callbacks behave as if the
        // service were absent until the next bind.
        if (bound) {
            getContext().unbindService(serviceConnection);
            bound = false;
            mBinder = null;
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(serviceBroadcastReceiver);
    }

    /**
     * Set when the Bluetooth, connectivity and location receivers are registered and cleared in
     * onPause, so they are never registered twice.
     */
    private boolean areCallbacksRegistered = false;

    @Override
    public void onResume() {
        super.onResume();

        // A spinner still showing with no request pending would never stop, so it is turned off
        // here.
        if(refreshLayout != null && refreshLayout.isRefreshing() && !isWaitingForCallback)
            refreshLayout.setRefreshing(false);

        if(bluetoothAdapter.isEnabled()) {
            startScan();
        } else if(!hasAlertedUser){
            Toast.makeText(getContext(), R.string.enable_bluetooth, Toast.LENGTH_LONG).show();
            hasAlertedUser = true;
        }

        /** Do not refresh devices if in offline mode */
        if (!SharedPrefUtils.getOfflineMode(getContext()) && !isWaitingForCallback) {
            Date currentTime = new Date();
            Date lastRefresh = project.getLastRefresh();

            // refresh when never refreshed, after 30 minutes or when the project has no devices
            if (lastRefresh == null ||
                    currentTime.getTime() - lastRefresh.getTime() > 1800000L ||
                    (project.getScanners().size() == 0 && project.getSmartTags().size() == 0 && project.getBeacons().size() == 0)) {

                // showing refresh animation before making http request
                try {
                    // With an empty URL no request is sent, so neither the spinner nor
                    // isWaitingForCallback is set.
                    if(project.getUrl() != null && !project.getUrl().isEmpty()) {
                        refreshLayout.setRefreshing(true);
                        isWaitingForCallback = true;
                        // Starts the chain at the engines list; each callback sends the next
                        // request.
                        okCall = HttpRequestUtils.getWithCredentials(project.getUrl() + ENGINES_URL, token, enginesCallback);
                    }
                } catch (IOException e) {
                    resetRefreshLayoutOnFail(true);
                }
            }
        }

        if(!areCallbacksRegistered) {
            areCallbacksRegistered = true;
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            getActivity().registerReceiver(bluetoothReceiver, filter);
            IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(connectivityReceiver, connectivityFilter);

            if (isMOrHigher) {
                // Location provider changes matter only on Android 6.0 and above, where this
                // receiver also updates the scanning status text.
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                IntentFilter locationFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
                getActivity().registerReceiver(locationReceiver, locationFilter);
            }
        }

        if (!SharedPrefUtils.getOfflineMode(getContext())) {
            Intent service = new Intent(getContext(), MqttService.class);
            // With flags 0, no BIND_AUTO_CREATE is passed, so binding does not create MqttService;
            // onServiceConnected fires only once the service exists. bound is set whatever
            // bindService returns, so onPause always unbinds.
            getContext().bindService(service, serviceConnection, 0);
            bound = true;
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(serviceBroadcastReceiver, filter);
        }

        // Covers a resume after the menu already exists, when the portal list may have been filled
        // meanwhile.
        showPortalListItem();
    }

    /**
     * Makes the portal list item visible when the project has at least one portal and at least one
     * engine whose model is ENGINE_TRACK or ENGINE_CUSTOM. It never hides the item.
     */
    private void showPortalListItem() {
        if(portalListItem != null && project.getPortals() != null && project.getPortals().size() > 0){
            for(Engine engine : project.getEngines()){
                if(engine.getModel() != null && (engine.getModel().equals(ENGINE_TRACK) || engine.getModel().equals(ENGINE_CUSTOM)))
                    portalListItem.setVisible(true);
            }
        }
    }

    /**
     * Receives the MQTT service binder after onResume binds. It completes the topic list and
     * either connects, shows the connected status or disconnects to switch projects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Kept until onPause sets it to null; onServiceDisconnected leaves it as it is.
            mBinder = (MqttService.ServiceBinder) service;
            int state = mBinder.getState();
            // The devices can arrive before the binder, while mBinder was still null: their
            // scanners are subscribed here then, also for the connect that follows a disconnect.
            if (subscriptions != null && subscriptions.size() < project.getScanners().size()) {
                subscriptions.clear();
                for (Scanner scanner : project.getScanners()) {
                    subscriptions.add("d/" + scanner.getIdMacWifi().toLowerCase() + "/$online");
                }
            }
            // 0: not connected, 1 and 2: connected or connecting
            if (state == MqttService.DISCONNECTED) {
                if (subscriptions != null && subscriptions.size() > 0) {
                    connectToMqtt();
                }
            } else if (MqttService.CONNECTED == state || MqttService.SUBSCRIBED == state) {
                // When the already-connected service still serves another project, it is
                // disconnected; the DISCONNECTED broadcast then reconnects it with this fragment's
                // topics.
                if (differentProject) {
                    mBinder.disconnect();
                } else {
                    setMqttConnectionStatus(getString(R.string.connected_to_mqtt));
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Null until onServiceConnected and again after onPause; every use checks for null first.
     */
    private MqttService.ServiceBinder mBinder;
    private boolean bound = false;
    private final IntentFilter filter = new IntentFilter();
    /**
     * MQTT topics, one per scanner, passed to the service by connectToMqtt.
     */
    private List<String> subscriptions;
    private String brokerUrl = null;
    /**
     * From the "differentProject" argument; see onServiceConnected.
     */
    private Boolean differentProject = false;
    private MainActivity activity;

    /** Checks for internet connection whenever it changes. */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // When the network returns, an existing connection only refreshes the status text;
                // otherwise a reconnect is attempted. It does nothing before the binder exists or
                // when there are no topics.
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    if(mBinder != null && subscriptions != null && subscriptions.size() > 0) {
                        int state = mBinder.getState();
                        if (state == MqttService.CONNECTED || state == MqttService.SUBSCRIBED)
                            setMqttConnectionStatus(getString(R.string.connected_to_mqtt));
                        else {
                            connectToMqtt();
                        }
                    }
                } else {
                    setMqttConnectionStatus(getString(R.string.no_internet));
                }
            }
        }
    };

    /** Receives MQTT state changes, scanner statuses and errors from the MQTT service. */
    private BroadcastReceiver serviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MqttService.ACTION_MQTT_STATE_CHANGED.equals(action)) {
                // The state travels under SCANNER_STATUS_EXTRA, the same key used for statuses and
                // errors; a missing extra counts as DISCONNECTED.
                int state = intent.getIntExtra(MqttService.SCANNER_STATUS_EXTRA, MqttService.DISCONNECTED);
                if (state == MqttService.CONNECTED) {
                    // The connection is up but no statuses have arrived yet; the first
                    // ACTION_SCANNER_STATUS replaces this text.
                    setMqttConnectionStatus(getString(R.string.retrieving_statuses));
                } else if (state == MqttService.DISCONNECTED) {
                    // Each DISCONNECTED broadcast triggers a reconnect while there are topics.
                    // This is also how a disconnect for a project switch or a longer topic list
                    // picks up the new subscriptions.
                    if (subscriptions != null && subscriptions.size() > 0) {
                        connectToMqtt();
                    }

                    final ScannerListFragment fragment = (ScannerListFragment) mPagerAdapter.getItem(0);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Passes a null message to the scanner tab and redraws the scanners,
                            // since their online state is no longer being tracked.
                            fragment.setConnected(null);
                            fragment.refresh(project.getScanners());
                        }
                    });
                }
            } else if (MqttService.ACTION_SCANNER_STATUS.equals(action)) {
                // hasUpdatedOnce ensures only the first status batch changes the header text to
                // connected.
                if (!hasUpdatedOnce) {
                    setMqttConnectionStatus(getString(R.string.connected_to_mqtt));
                    hasUpdatedOnce = true;
                }

                ArrayList<ScannerStatus> scannerStatusList = intent.getParcelableArrayListExtra(MqttService.SCANNER_STATUS_EXTRA);
                boolean scannerFound = false;

                // A status matches a scanner by its id or by its idMacWifi in lower case, which
                // matches the form used in the topic names. Every matching scanner is updated, and
                // non-matching statuses are ignored.
                for (ScannerStatus scannerStatus : scannerStatusList) {
                    for (Scanner scanner : project.getScanners()) {
                        if (scanner.getId().equals(scannerStatus.getId())
                                || scanner.getIdMacWifi().toLowerCase().equals(scannerStatus.getId())) {
                            if (scannerStatus.getOnline()) {
                                scanner.setOnline(OnlineStatus.Online);
                            } else {
                                scanner.setOnline(OnlineStatus.Offline);
                            }
                            scannerFound = true;
                        }
                    }
                }

                // The scanner tab is redrawn only when at least one status matched.
                if (scannerFound) {
                    ScannerListFragment fragment = (ScannerListFragment) mPagerAdapter.getItem(0);
                    fragment.refresh(project.getScanners());
                }
            } else if (MqttService.ACTION_ERROR.equals(action)) {
                String error = intent.getStringExtra(MqttService.SCANNER_STATUS_EXTRA);

                // shorten long error messages
                if (error.length() > 50) {
                    String errorSubstring = error.substring(0, 49);
                    setMqttConnectionStatus(getString(R.string.not_connected) + errorSubstring + "\u2026");
                } else {
                    setMqttConnectionStatus(getString(R.string.not_connected) + error);
                }
            }
        }
    };
    /**
     * hasUpdatedOnce is per fragment instance and is never reset, so a later reconnect keeps the
     * status text it sets itself.
     */
    private Boolean hasUpdatedOnce = false;
    private Boolean canRefreshDfuMap = false;
    private Boolean canRefreshTagConfigMap = false;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_layout, container, false);

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        TextView offlineWarning = rootView.findViewById(R.id.offlineWarning);
        // Online: a swipe starts the same engines-first chain as onResume. The layout shows the
        // spinner itself on a swipe.
        if (!SharedPrefUtils.getOfflineMode(getContext())) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        isWaitingForCallback = true;
                        okCall = HttpRequestUtils.getWithCredentials(project.getUrl() + ENGINES_URL, token, enginesCallback);
                    } catch (IOException e) {
                        resetRefreshLayoutOnFail(true);
                    }
                }
            });
        } else {
            // Offline: shows the warning and disables pull-to-refresh.
            offlineWarning.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(false);

            // With no devices in the current project, the activity's cached project with the same
            // URL replaces it and becomes the selected project; if several match, the last one
            // wins.
            if (project.getBeacons().size() == 0 && project.getSmartTags().size() == 0 && project.getScanners().size() == 0) {
                ArrayList<Project> allProjects = activity.getProjectList();
                for (Project projectInstance : allProjects) {
                    if (projectInstance.getUrl().equals(project.getUrl())) {
                        project = projectInstance;
                        activity.setSelectedProject(project);
                    }
                }

            }
        }

        viewPager = rootView.findViewById(R.id.view_pager);

        // Tab order is 0 scanners, 1 tags, 2 beacons. Every getItem(0/1/2) cast in this class
        // depends on that order.
        List<Fragment> listFragments = new ArrayList<>();
        List<String> listFragmentNames = new ArrayList<>();

        // One bundle is shared by the three tabs; each reads the project name from it.
        Bundle projectNameBundle = new Bundle();
        projectNameBundle.putString("projectName", project.getName());


        Fragment scannerFragment = new ScannerListFragment();
        scannerFragment.setArguments(projectNameBundle);

        listFragments.add(scannerFragment);
        listFragmentNames.add("SCANNERS");

        Fragment smartTagFragment = new SmartTagListFragment();
        smartTagFragment.setArguments(projectNameBundle);

        listFragments.add(smartTagFragment);
        listFragmentNames.add("TAGS");

        Fragment beaconFragment = new BeaconListFragment();
        beaconFragment.setArguments(projectNameBundle);

        listFragments.add(beaconFragment);
        listFragmentNames.add("BEACONS");

        // The adapter uses the activity's fragment manager, not the child fragment manager.
        mPagerAdapter = new PagerAdapter(getActivity().getSupportFragmentManager(), listFragments, listFragmentNames);
        viewPager.setAdapter(mPagerAdapter);


        TabLayout tabLayout = rootView.findViewById(R.id.config_tab_host);
        tabLayout.setupWithViewPager(viewPager);

        // Same single-type rule as after a refresh. Mixed or empty projects open pageToShow.
        if(project.getScanners().size() == 0 && project.getSmartTags().size() == 0 && project.getBeacons().size() > 0){
            Toast.makeText(activity, R.string.only_beacons, Toast.LENGTH_SHORT).show();
            viewPager.setCurrentItem(2);
        } else if(project.getScanners().size() == 0 && project.getSmartTags().size() > 0 && project.getBeacons().size() == 0){
            Toast.makeText(activity, R.string.only_tags, Toast.LENGTH_SHORT).show();
            viewPager.setCurrentItem(1);
        } else if(project.getScanners().size() > 0 && project.getSmartTags().size() == 0 && project.getBeacons().size() == 0){
            Toast.makeText(activity, R.string.only_scanners, Toast.LENGTH_SHORT).show();
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(pageToShow);
        }

        return rootView;
    }

    /**
     * First step of the refresh chain. The engines list comes first; then, for each engine, its
     * details URL and then its product version, one request at a time; then the portal list;
     * then each portal; and last the devices. Engine-stage failures call
     * resetRefreshLayoutOnFail(false), which still goes on to the portals. Portal and device
     * failures pass true and end the chain.
     */
    private Callback enginesCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // false means engine-stage failure: the chain still goes on to the portal list.
            resetRefreshLayoutOnFail(false);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if(response.isSuccessful()) {
                String responseString = response.body().string();
                try {
                    JSONObject enginesJson = new JSONObject(responseString);
                    // enginesFromJson fills project's engines and returns id to details URL, or
                    // null when the JSON cannot be used.
                    Map<Long, String> engineUrls =  HttpRequestUtils.enginesFromJson(project, enginesJson);

                    if(engineUrls != null) {
                        // LinkedList keeps the map's iteration order, so engines are fetched in
                        // that order.
                        engineRequestQueue = new LinkedList<>(engineUrls.entrySet());

                        // currentEntry names the engine whose requests are in flight. Both
                        // engineDetailsCallback and engineVersionCallback read it, so only one
                        // engine request may be pending at a time.
                        currentEntry = engineRequestQueue.poll();
                        okCall = HttpRequestUtils.getWithCredentials(currentEntry.getValue(), token, engineDetailsCallback);
                    } else {
                        resetRefreshLayoutOnFail(false);
                    }
                } catch (JSONException e) {
                    resetRefreshLayoutOnFail(false);
                }
            } else if(response.code() == 403){
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.session_expired, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            } else {
                resetRefreshLayoutOnFail(false);
            }

        }
    };

    /**
     * Matches currentEntry to an engine in the project, fills its MQTT details from the response,
     * then requests the engine's version.
     */
    private Callback engineDetailsCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            resetRefreshLayoutOnFail(false);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if(response.isSuccessful()) {
                String responseString = response.body().string();

                try {
                    JSONObject engineDetailsJson = new JSONObject(responseString);

                    /** Find engine that request was made for */
                    ArrayList<Engine> engineList = project.getEngines();
                    Engine foundEngine = null;

                    for (Engine engine : engineList){
                        // Compared with equals because the ids are Long objects; if several
                        // engines match, the last one wins.
                        if(currentEntry.getKey().equals(engine.getId())){
                            foundEngine = engine;
                        }
                    }

                    if(foundEngine != null) {
                        // The engine is removed first and re-added at the end of the list only
                        // when productVersion is non-null, so a successful pass moves it to the
                        // end.
                        engineList.remove(foundEngine);

                        // Returns a non-null string when the details parse; null sends the chain
                        // to the portals through resetRefreshLayoutOnFail(false).
                        String productVersion = HttpRequestUtils.engineMqttFromJson(engineDetailsJson, foundEngine);

                        if(productVersion != null) {
                            engineList.add(foundEngine);
                            project.setEngines(engineList);

                            // The version request goes to the URL held in the "product_version"
                            // field of the details response.
                            okCall = HttpRequestUtils.getWithCredentials(engineDetailsJson.getString("product_version"), token, engineVersionCallback);
                        } else {
                            resetRefreshLayoutOnFail(false);
                        }
                    } else {
                        resetRefreshLayoutOnFail(false);
                    }
                } catch (JSONException e) {
                    resetRefreshLayoutOnFail(false);
                }

            } else {
                resetRefreshLayoutOnFail(false);
            }

        }
    };

    /**
     * Stores model and version on the current engine, then moves to the next queued engine, or to
     * the portal list when the queue is empty.
     */
    private Callback engineVersionCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            resetRefreshLayoutOnFail(false);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if(response.isSuccessful()) {
                String responseString = response.body().string();

                try {
                    JSONObject versionJson = new JSONObject(responseString);

                    for(Engine engine : project.getEngines()){
                        if(engine.getId().equals(currentEntry.getKey())){
                            engine.setModel(versionJson.getString("model"));
                            int major = versionJson.getInt("major");
                            int minor = versionJson.getInt("minor");
                            int revision = versionJson.getInt("revision");

                            // Built as major.minor.revision: 2, 1 and 7 give "2.1.7".
                            String version = major + "." + minor + "." + revision;

                            engine.setVersion(version);
                        }
                    }

                    // Polling only here and in enginesCallback keeps a single engine request
                    // pending at a time.
                    if(engineRequestQueue.size() > 0) {
                        currentEntry = engineRequestQueue.poll();
                        okCall = HttpRequestUtils.getWithCredentials(currentEntry.getValue(), token, engineDetailsCallback);
                    } else {
                        okCall = HttpRequestUtils.getWithCredentials(project.getUrl() + PORTALS_URL, token, portalListCallback);
                    }
                } catch (JSONException e) {
                    resetRefreshLayoutOnFail(false);
                }

            } else {
                resetRefreshLayoutOnFail(false);
            }
        }
    };

    /**
     * Reads the "portals" array of URL strings, queues them and fetches the first; an empty array
     * goes straight to the devices request.
     */
    private Callback portalListCallback = new Callback(){
        @Override
        public void onFailure(Call call, IOException e) {
            resetRefreshLayoutOnFail(true);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if(response.isSuccessful()) {
                String responseString = response.body().string();

                try {
                    JSONObject portalListJson = new JSONObject(responseString);
                    JSONArray  portalArray = portalListJson.getJSONArray("portals");
                    // Each refresh rebuilds the portal list, so a portal is not added twice.
                    project.setPortals(new ArrayList<Portal>());

                    if(portalArray.length() > 0){
                        portalRequestQueue = new LinkedList<>();
                        for(int counter = 0; portalArray.length() > counter; counter++){
                            portalRequestQueue.add(portalArray.getString(counter));
                        }

                        portalUrl = portalRequestQueue.poll();
                        okCall = HttpRequestUtils.getWithCredentials(portalUrl, token, portalCallback);

                    } else {
                        okCall = HttpRequestUtils.getDevices(project.getUrl() + DEVICES_URL, token, devicesCallback);
                    }
                } catch (JSONException e) {
                    resetRefreshLayoutOnFail(true);
                }

            } else {
                resetRefreshLayoutOnFail(true);
            }
        }
    };

    /**
     * Adds each parsed portal to the project, then fetches the next queued URL or, when none
     * remain, the devices.
     */
    private Callback portalCallback = new Callback(){

        @Override
        public void onFailure(Call call, IOException e) {
            resetRefreshLayoutOnFail(true);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if(response.isSuccessful()) {
                String responseString = response.body().string();

                try {
                    JSONObject portalJson = new JSONObject(responseString);
                    Portal portal = HttpRequestUtils.portalFromJson(project, portalJson);

                    // A portal that cannot be parsed ends the chain, so the devices are not
                    // requested on this refresh.
                    if(portal != null){
                        ArrayList<Portal> portalList = project.getPortals();
                        portalList.add(portal);

                        project.setPortals(portalList);

                        if(!portalRequestQueue.isEmpty()){
                            portalUrl = portalRequestQueue.poll();
                            okCall = HttpRequestUtils.getWithCredentials(portalUrl, token, portalCallback);
                        } else {
                            okCall = HttpRequestUtils.getDevices(project.getUrl() + DEVICES_URL, token, devicesCallback);
                        }
                    } else {
                        resetRefreshLayoutOnFail(true);
                    }
                } catch (JSONException e) {
                    resetRefreshLayoutOnFail(true);
                }

            } else if(response.code() == 403){
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.session_expired, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            } else {
                resetRefreshLayoutOnFail(true);
            }

        }
    };

    /**
     * Failure handler for the whole chain. true stops the spinner and shows the refresh failure
     * toast. false skips the remaining engines, requests the portal list anyway and shows the
     * engine failure toast.
     */
    private void resetRefreshLayoutOnFail(Boolean devicesFailed){
        // Cleared in both cases, even though the false path still sends the portal request and
        // devicesCallback will run later.
        isWaitingForCallback = false;

        if(devicesFailed) {
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be detached by the time the runnable runs, so the
                        // context and resources are checked before touching views.
                        if (getContext() != null && getResources() != null) {
                            refreshLayout.setRefreshing(false);
                            Toast.makeText(getContext(), R.string.failed_to_refresh, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        } else {
            /** Try retrieving portals */
            try {
                okCall = HttpRequestUtils.getWithCredentials(project.getUrl() + PORTALS_URL, token, portalListCallback);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null && getResources() != null) {
                            Toast.makeText(getContext(), R.string.engine_retrieval_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles scan batches. Each tag or beacon heard gets a fresh RSSI and a life of 5 batches;
     * unheard ones count down and then get RSSI -1000.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) { }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // The first batch tells the tag and beacon tabs that scanning is on, or asks for
            // location on Android 6.0 and above when both providers are off.
            if(!isAwareOfScan) {
                isAwareOfScan = true;

                if (isMOrHigher && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    setScanningStatus(true, getString(R.string.enable_gps));
                } else {
                    setScanningStatus(true, getString(R.string.scanning));
                }
            }

            // Every device is marked not alive first, so only those heard in this batch are alive
            // afterwards.
            for(SmartTag smartTag : project.getSmartTags()){
                smartTag.setAlive(false);
            }

            for(Beacon beacon : project.getBeacons()){
                beacon.setAlive(false);
            }

            for (ScanResult result: results) {
                ScanRecord scanRecord = result.getScanRecord();

                if(scanRecord != null && result.getDevice() != null){

                    for(SmartTag smartTag : project.getSmartTags()){
                        // Exact string match with the Android device address, which comes in upper
                        // case with colons, so stored MACs must use that form to match.
                        if(smartTag.getMacBle().equals(result.getDevice().getAddress())){
                            smartTag.setRssi(result.getRssi());
                            smartTag.setAlive(true);
                            smartTag.setTimeToLive(5);
                        }
                    }

                    for(Beacon beacon : project.getBeacons()){
                        if(beacon.getMacBle().equals(result.getDevice().getAddress())){
                            beacon.setRssi(result.getRssi());
                            beacon.setAlive(true);
                            beacon.setTimeToLive(5);
                        }
                    }
                }
            }

            // A tag heard once keeps its last RSSI through 5 silent batches as its life counts 5
            // down to 0; the 6th silent batch sets RSSI to -1000. With 1000 ms batches that is
            // about six seconds.
            for(SmartTag smartTag : project.getSmartTags()){
                if(!smartTag.isAlive() && smartTag.getTimeToLive() > 0){
                    smartTag.setTimeToLive(smartTag.getTimeToLive() - 1);
                } else if(!smartTag.isAlive() && smartTag.getTimeToLive() == 0){
                    smartTag.setRssi(-1000);
                }
            }

            for(Beacon beacon : project.getBeacons()){
                if(!beacon.isAlive() && beacon.getTimeToLive() > 0){
                    beacon.setTimeToLive(beacon.getTimeToLive() - 1);
                } else if(!beacon.isAlive() && beacon.getTimeToLive() == 0){
                    beacon.setRssi(-1000);
                }
            }

            // Copies are handed to the tabs, as in devicesCallback.
            ArrayList<SmartTag> smartTagList = new ArrayList<SmartTag>();
            smartTagList.addAll(project.getSmartTags());

            refreshTagList(smartTagList);

            ArrayList<Beacon> beaconList = new ArrayList<Beacon>();
            beaconList.addAll(project.getBeacons());

            refreshBeaconList(beaconList);
        }

        @Override
        public void onScanFailed(int errorCode) { }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Routes back presses to executeBack while this view exists.
        activity.setOnBackPressedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only the latest chain request; callbacks already running are not stopped.
        if (okCall != null)
            okCall.cancel();

        if(getContext() != null ) {
            // Clears the completed-DFU and configuration maps that were reported while the
            // fragment was detached.
            if (canRefreshDfuMap)
                SharedPrefUtils.saveCompletedDfu(getContext(), new HashMap<String, Long>());

            if (canRefreshTagConfigMap)
                SharedPrefUtils.saveCompletedConfigurations(getContext(), new HashMap<String, Long>());
        }
    }

    /**
     * Navigate to home screen on back button pressed
     */

    @Override
    public void executeBack() {
        // Brings up the home screen without popping this fragment, so the app stays on the device
        // list in the background.
        if(getActivity() != null) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    /**
     * Index 1 is the tags tab. It assumes the adapter was built in onCreateView, so calling this
     * before the view exists fails.
     */
    private void refreshTagList(ArrayList<SmartTag> smartTagList){
        SmartTagListFragment fragment = (SmartTagListFragment) mPagerAdapter.getItem(1);
        fragment.refresh(smartTagList);
    }

    /**
     * Index 2 is the beacons tab, under the same assumption.
     */
    private void refreshBeaconList(ArrayList<Beacon> beaconList){
        BeaconListFragment fragment = (BeaconListFragment) mPagerAdapter.getItem(2);
        fragment.refresh(beaconList);
    }

    /**
     * Returns true only when an adapter exists and is enabled. Otherwise it asks the user to
     * enable Bluetooth, and a RuntimeException from that request is shown as a no-BLE-support
     * toast.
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

    private void alertLocationDisabled(){
        if(alertDialog != null && alertDialog.isShowing())
            return;

        // The dialog cannot be cancelled; its only button opens the location settings screen and
        // then closes it.
        alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.enable_location_title)
                .setMessage(R.string.enable_location_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(gpsOptionsIntent);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Safe to call from any thread: the text is posted to the scanner tab on the UI thread.
     */
    private void setMqttConnectionStatus(final String message){
        final ScannerListFragment fragment = (ScannerListFragment) mPagerAdapter.getItem(0);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.setConnected(message);
            }
        });
    }

    /**
     * Updates only the tabs whose project list is non-empty; message may be null when scanning
     * stops.
     */
    private void setScanningStatus(final Boolean isScanning, final String message){
        final SmartTagListFragment smartTagFragment = (SmartTagListFragment) mPagerAdapter.getItem(1);
        final BeaconListFragment beaconFragment = (BeaconListFragment) mPagerAdapter.getItem(2);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(project.getSmartTags().size() > 0)
                    smartTagFragment.setScanning(isScanning, message);
                if(project.getBeacons().size() > 0)
                    beaconFragment.setScanning(isScanning, message);
            }
        });
    }

    private void connectToMqtt(){
        if(project.getMqttBroker() != null && project.getMqttPort() != 0) {
            setMqttConnectionStatus(getString(R.string.connecting_to_mqtt));
            brokerUrl = "tcp://" + project.getMqttBroker() + ":" + project.getMqttPort();

            String username = null;
            if (project.getMqttUser() != null) {
                username = project.getMqttUser();
            }

            String password = null;
            if (project.getMqttPassword() != null) {
                password = project.getMqttPassword();
            }

            if(mBinder != null) {
                // Note the argument order: password comes before username. Null credentials are
                // passed as they are. With no binder yet, only the connecting status is shown.
                mBinder.connect(brokerUrl, password, username, subscriptions);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Prepare runs again each time the menu opens, into the same menu, so it is filled once.
        if (menu.findItem(R.id.development) == null)
            getActivity().getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        MenuItem devItem = menu.findItem(R.id.development);

        // The development item is made visible only for development projects; a tap shows a toast.
        if(project != null && project.isDevelopment()) {
            devItem.setVisible(true);
            devItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.development_project, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return true;
                }
            });
        }

        MenuItem enginesItem = menu.findItem(R.id.engines);
        enginesItem.setVisible(true);
        enginesItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opens the engine list only when the project has engines, replacing this fragment
                // in content_frame; otherwise a toast says there are none.
                if(project.getEngines() != null && project.getEngines().size() > 0) {
                    EngineListFragment fragment = new EngineListFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "engineListTag").commit();
                } else {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.no_engines, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                return true;
            }
        });

        // Each export item writes a CSV through createCsvFile when its list is non-empty, and
        // otherwise shows a toast.
        MenuItem exportScannersItem = menu.findItem(R.id.exportScanners);
        exportScannersItem.setVisible(true);
        exportScannersItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(project.getScanners() != null && project.getScanners().size() > 0) {
                    createCsvFile("_scannerList.csv", "Scanner");
                } else {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.no_scanners_to_export, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                return true;
            }
        });

        MenuItem exportSmartTagsItem = menu.findItem(R.id.exportSmartTags);
        exportSmartTagsItem.setVisible(true);
        exportSmartTagsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(project.getSmartTags() != null && project.getSmartTags().size() > 0) {
                    createCsvFile("_smartTagList.csv", "Smart Tag");
                } else {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.no_smart_tags_to_export, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                return true;
            }
        });

        MenuItem exportBeaconsItem = menu.findItem(R.id.exportBeacons);
        exportBeaconsItem.setVisible(true);
        exportBeaconsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(project.getBeacons() != null && project.getBeacons().size() > 0) {
                    createCsvFile("_beaconList.csv", "Beacon");
                } else {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.no_beacons_to_export, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                return true;
            }
        });

        // Stored so showPortalListItem can make it visible later, after portals load.
        portalListItem = menu.findItem(R.id.portalList);
        showPortalListItem();
        portalListItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Without storage permission, a tap only requests it and does not open the portal
                // list; the user has to tap again once it is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
                } else {
                    PortalListFragment fragment = new PortalListFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "portalListTag").commit();
                }
                return true;
            }
        });

    }

    /**
     * Writes an ID/MAC CSV for one device type into public Documents, falling back to Downloads,
     * then offers the file through a share intent. Without storage permission it only requests it
     * and writes nothing.
     */
    private void createCsvFile(final String suffix, String model) {
        File file;
        String folderName;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        } else {
            String state = Environment.getExternalStorageState();
            final String folderTitle;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                // exists() or mkdirs() means the folder is usable; if both Documents and Downloads
                // fail, the user sees the failure toast and nothing is written.
                if (folder.exists() || folder.mkdirs()) {
                    folderTitle = "Documents";
                    folderName = folder.toString();
                } else {
                    folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (folder.exists() || folder.mkdirs()) {
                        folderTitle = "Downloads";
                        folderName = folder.toString();
                    } else {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.file_creation_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                final String formattedTime = simpleDateFormat.format(new Date());
                // The name is the 8-digit yyyyMMdd date, an underscore, the project name and the
                // suffix: project P with "_beaconList.csv" gives "<date>_P_beaconList.csv". A file
                // with the same name is overwritten.
                file = new File(folderName + "/" + formattedTime + "_" + project.getName() + suffix);
                // try-with-resources closes the printer and the writer even when printing throws,
                // so the file is flushed before the share intent below.
                try (FileWriter out = new FileWriter(file);
                     CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)) {
                    List<Object> header = new ArrayList<>();
                    // Headers take the model label: "Beacon ID" and "Beacon MAC".
                    header.add(model + " ID");
                    header.add(model + " MAC");
                    printer.printRecord(header);
                    // model must be one of the three labels used by the menu items; any other
                    // value writes only the header. Scanners export their Wi-Fi MAC, tags and
                    // beacons their BLE MAC.
                    switch (model) {
                        case "Scanner":
                            for (Scanner scanner : project.getScanners()) {
                                List<Object> scannerInfo = new ArrayList<>();
                                scannerInfo.add(scanner.getId());
                                scannerInfo.add(scanner.getMacWiFi());
                                printer.printRecord(scannerInfo);
                            }
                            break;
                        case "Smart Tag":
                            for (SmartTag tag : project.getSmartTags()) {
                                List<Object> tagInfo = new ArrayList<>();
                                tagInfo.add(tag.getId());
                                tagInfo.add(tag.getMacBle());
                                printer.printRecord(tagInfo);
                            }
                            break;
                        case "Beacon":
                            for (Beacon beacon : project.getBeacons()) {
                                List<Object> beaconInfo = new ArrayList<>();
                                beaconInfo.add(beacon.getId());
                                beaconInfo.add(beacon.getMacBle());
                                printer.printRecord(beaconInfo);
                            }
                            break;
                    }
                } catch (IOException e) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.file_creation_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), formattedTime + "_" + project.getName() + suffix + " " + getString(R.string.created_in_folder) + " \"" + folderTitle + "\"", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.file_creation_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // The authority must match a FileProvider declared in the app manifest, or
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(getContext(), "br.com.ixdato", file);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("text/csv");

            // ACTION_SEND with type text/csv and the file URI as EXTRA_STREAM lets the user pick
            // an app that receives the file.
            startActivity(sendIntent);

        }
    }
}
