/*
 * Configures a batch of BLE smart tags in two phases: it first downloads each distinct
 * configuration order over HTTP, one request after another, and copies the returned periods and
 * power onto the tags. It then walks a queue of tags, starting and binding
 * SmartTagConfigurationService for each one. Local broadcasts from the service drive a chain of
 * writes: lock, then advertising period, then sensing period, then transmission power. A
 * per-attempt timer retries a silent device or moves past it. smartTagQueue, currentSmartTag and
 * currentResult are shared by the timer, the receiver and the cancel and retry buttons, with
 * queueLock guarding the queue. At the end, successes are reported to the server and failures are
 * listed for a selective retry.
 */
package br.com.ixdato.devtrack.fragments.BulkConfigurationFragments;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.adapter.BulkConfigListAdapter;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.BulkConfigResult;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.models.SmartTag;
import br.com.ixdato.devtrack.services.SmartTagConfigurationService;
import br.com.ixdato.devtrack.utils.HttpRequestUtils;
import br.com.ixdato.devtrack.utils.LockUtils;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnBackPressedListener so that MainActivity routes the hardware back key to
 * executeBack, the same path as the toolbar arrow.
 */
public class SmartTagBulkConfigFragment extends Fragment implements OnBackPressedListener {
    public static final String SMART_TAG_BULK_CONFIG_TAG = "smartTagBulkConfigTag";

    /**
     * Binder of the service for the current tag. It is set in onServiceConnected and cleared by
     * stopService and onServiceDisconnected; while it is null the receiver ignores every
     * broadcast.
     */
    private SmartTagConfigurationService.ServiceBinder mBinder;
    /**
     * Tag now being configured. Its MAC filters the state broadcasts, and its advertising, sensing
     * and tx power values decide which write comes next.
     */
    private SmartTag currentSmartTag;
    private String token;
    /**
     * Ensures the receiver is registered at most once, after the last download, and unregistered
     * in onDestroy only if it was registered.
     */
    private Boolean isConfigServiceBroadcastRegistered = false;
    /**
     * Length in milliseconds of one connection attempt. It is also used as the tick interval, so
     * onTick carries no work and only onFinish matters.
     */
    private static final Long CONFIGURATION_TIMEOUT = 10000L;
    // Timeout timer for each device; when it runs out it retries the device or moves on to the next item
    private CountDownTimer timer = new CountDownTimer(CONFIGURATION_TIMEOUT, CONFIGURATION_TIMEOUT) {
        @Override public void onTick(long millisUntilFinished) {
        }

        // With MAX_RETRY_AMOUNT at 2, a tag gets three attempts: a timeout at counter 0 restarts
        // it and sets 1, a timeout at 1 restarts it and sets 2, and a timeout at 2 moves on.
        // goToNextOnFail jumps the counter to 2, so a timeout after a failure advances instead of
        // retrying.
        @Override public void onFinish() {
            // The device is disconnected and the service unbound and stopped before a retry or the
            // next tag, so only one service instance is driven at a time.
            stopService(false);
            if (retryCounter < MAX_RETRY_AMOUNT) {
                // Tries to connect up to 2 more times
                currentResult.setSuccessful(false);
                // The log is cleared so the next attempt can be marked successful.
                currentResult.setLog("");
                // startService also restarts the timer, which opens a new window for this attempt.
                startService(currentSmartTag.getMacBle());
                retryCounter++;
            } else {
                // The queue can be replaced by the cancel button or the retry button, so it is
                // read under the same lock they use.
                synchronized (queueLock) {
                    if (smartTagQueue.size() > 0) {
                        // If the queue isn't empty, get the next Smart Tag and
                        // start the service again
                        executeNext();
                    } else if (smartTagQueue.size() == 0) {
                        // If the queue is empty, finished configuring all devices,
                        // shows the UI with the results
                        Log.e("TIMER", "Finished configuring all selected devices.");
                        // finishedConfiguring also records currentResult, so the last tag appears
                        // in the results even though it never went through executeNext.
                        finishedConfiguring();
                    }
                }
            }
        }
    };
    /**
     * Stays null until every configuration has been downloaded. It holds only tags not yet
     * started, because the current tag is polled out as soon as its turn begins.
     */
    private Queue<SmartTag> smartTagQueue;
    private static final int MAX_RETRY_AMOUNT = 2;
    /**
     * Counts the extra attempts for the current tag. executeNext resets it, and goToNextOnFail
     * sets it to the maximum so the next timeout or GATT error skips ahead.
     */
    private int retryCounter = 0;
    /**
     * Set once the current tag's sequence has ended, whether it succeeded or failed. The following
     * STATE_DISCONNECTED then advances the queue; a disconnect while this is false is ignored and
     * left to the timer.
     */
    private Boolean processComplete = false;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Comes from the "smartTagList" argument. The downloads are built from it, the downloaded
     * values are written into its tags, and the rows selected in the failure list are looked up in
     * it.
     */
    private ArrayList<SmartTag> originalSmartTagList;
    /**
     * Holds one finished result per configured tag, plus an aborted entry for each tag still
     * queued when the user cancels.
     */
    private ArrayList<BulkConfigResult> resultList = new ArrayList<>();
    /**
     * Lists only the failed results after a run; it starts empty.
     */
    private BulkConfigListAdapter adapter;
    private BulkConfigResult currentResult;
    private ProgressDialog progressDialog;
    private Call okCall;
    /**
     * Tags ticked in the failure list. The retry button queues exactly these, and
     * finishedConfiguring empties the list.
     */
    private ArrayList<SmartTag> selectedResults = new ArrayList<>();
    private MainActivity mainActivity;
    /**
     * Filled in onCreate with the actions the service broadcasts and the receiver handles.
     */
    private final IntentFilter filter = new IntentFilter();
    /**
     * The same instance serves every download, so each successful response can issue the next
     * request with it.
     */
    private Callback callback;
    /**
     * Map from tag id to configuration order id holding configurations not yet confirmed by the
     * server. It includes entries stored by earlier sessions. It is nulled only after a successful
     * report; otherwise onDestroy saves it back.
     */
    private Map<String, Long> successfulTagConfig;
    private TextView resultText;
    private Button retryButton;
    /**
     * Shared by the timer, the receiver and both buttons whenever they read or replace
     * smartTagQueue.
     */
    private final Object queueLock = new Object();
    /**
     * Set just before bindService, so stopService and onDestroy unbind only once per bind.
     */
    private boolean bound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make sure we get our items in the options menu
        setHasOptionsMenu(true);
        // Sets the screen title for this fragment from a string resource.
        getActivity().setTitle(getString(R.string.smart_tags_bulk_config));

        if (getArguments() != null) {
            if (!getArguments().isEmpty() && getArguments().containsKey("smartTagList")) {
                originalSmartTagList = getArguments().getParcelableArrayList("smartTagList");
            }
        }

        mainActivity = (MainActivity) getActivity();
        // The credential read here is sent with every download and with the final report.
        token = getActivity().getIntent().getStringExtra("tokenExtra");

        //Create Intent Filters
        filter.addAction("br.com.ixdato.devtrack.ACTION_STATE_CHANGED");
        filter.addAction("br.com.ixdato.devtrack.ACTION_GATT_ERROR");
        filter.addAction("br.com.ixdato.devtrack.ACTION_LOCK");
        filter.addAction("br.com.ixdato.devtrack.ACTION_ADVERTISING_PERIOD");
        filter.addAction("br.com.ixdato.devtrack.ACTION_SENSING_PERIOD");
        filter.addAction("br.com.ixdato.devtrack.ACTION_TRANSMISSION_POWER");

        // Iterate through all smart tags and get their config URL so we can download it later
        Map<Long, String> downloadMap = new HashMap<>();
        // The map is keyed by order id, so tags sharing an order collapse to one URL. For example,
        // tags with order ids 7, 7 and 9 cause two downloads, not three.
        for (SmartTag tag : originalSmartTagList) {
            downloadMap.put(tag.getConfigurationOrderId(), tag.getConfigurationUrl());
        }

        // The download order follows the HashMap's values, not the tag list. Polling at 222 sends
        // the first request, and each good response polls the next one.
        final Queue<String> downloadQueue = new LinkedList<>(downloadMap.values());

        try {
            callback = new Callback() {
                // Any transport failure aborts the whole batch and returns to the previous screen.
                @Override public void onFailure(Call call, IOException e) {
                    notifyConfigRetrievalFail();
                }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The body is read into a string once and then parsed as JSON.
                        String responseString = response.body().string();
                        JSONObject configRequestJson;
                        try {
                            configRequestJson = new JSONObject(responseString);
                            // A response without both "pk" and "config" stops the chain, so no
                            // later downloads are sent.
                            if (configRequestJson.has("pk") && configRequestJson.has("config")) {
                                Long orderId = configRequestJson.getLong("pk");
                                JSONObject configJson = configRequestJson.getJSONObject("config");

                                // Every tag whose order id matches gets the values, so one
                                // download configures all tags that share the order.
                                for (SmartTag tag : originalSmartTagList) {
                                    if (tag.getConfigurationOrderId().equals(orderId)) {
                                        if (configJson.has("sensing_interval")) {
                                            int sensingPeriod = configJson.getInt("sensing_interval");
                                            // Only positive periods replace the tag's value; zero
                                            // or a negative number leaves the earlier value in
                                            // place.
                                            if (sensingPeriod > 0) {
                                                tag.setSensingPeriod(sensingPeriod);
                                            }
                                        }
                                        if (configJson.has("advertisement_interval")) {
                                            int advertisingPeriod = configJson.getInt("advertisement_interval");
                                            if (advertisingPeriod > 0) {
                                                tag.setAdvertisingPeriod(advertisingPeriod);
                                            }
                                        }
                                        if (configJson.has("tx_power")) {
                                            int txPower = configJson.getInt("tx_power");
                                            // Tx power is copied without a sign check because the
                                            // accepted device values include negatives and zero.
                                            tag.setTxPower(txPower);
                                        }
                                    }
                                }
                            } else {
                                notifyConfigRetrievalFail();
                                return;
                            }
                        } catch (JSONException e) {
                            notifyConfigRetrievalFail();
                            return;
                        }

                        if (!downloadQueue.isEmpty()) {
                            // Requests run strictly one at a time, because the next one is sent
                            // only from inside the previous response.
                            okCall = HttpRequestUtils.getWithCredentials(downloadQueue.poll(), token, callback);
                        } else {
                            //Register broadcast receiver
                            if (!isConfigServiceBroadcastRegistered) {
                                isConfigServiceBroadcastRegistered = true;
                                LocalBroadcastManager.getInstance(getContext()).registerReceiver(serviceBroadcastReceiver, filter);
                            }
                            // The device phase covers every tag in list order, and the first tag
                            // is taken off the queue at once.
                            smartTagQueue = new LinkedList<>(originalSmartTagList);
                            currentSmartTag = smartTagQueue.poll();

                            // Create the result object to keep track of this operation
                            currentResult = new BulkConfigResult(currentSmartTag.getId(), currentSmartTag.getMacBle(),
                                    currentSmartTag.getConfigurationOrderId());

                            // The adapter is fetched here because startService needs it to turn a
                            // MAC string into a BluetoothDevice.
                            BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                            bluetoothAdapter = bluetoothManager.getAdapter();
                            // Start the service for all configurations and start the timer
                            startService(currentSmartTag.getMacBle());
                        }
                    } else {
                        // A non-success response is closed before failing, because its body is not
                        // read on this path.
                        response.close();
                        notifyConfigRetrievalFail();
                    }
                }
            };

            // Sends the first download; an IOException thrown while building the request is
            // handled like a failed download.
            okCall = HttpRequestUtils.getWithCredentials(downloadQueue.poll(), token, callback);
        } catch (IOException e) {
            notifyConfigRetrievalFail();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // Stops a pending timeout so it cannot restart a service after the fragment is gone.
            timer.cancel();
        }

        // A download still running is cancelled, and a device still being configured is
        // disconnected and its service stopped.
        if (okCall != null) {
            okCall.cancel();
        }
        // Passing false makes a connected device get disconnected through the binder before the
        // service is stopped.
        stopService(false);

        if (bound) {
            getContext().unbindService(serviceConnection);
            bound = false;
        }

        if (isConfigServiceBroadcastRegistered) {
            isConfigServiceBroadcastRegistered = false;
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(serviceBroadcastReceiver);
        }

        if (successfulTagConfig != null) {
            // Saves the configurations still unreported, so a later session's finishedConfiguring
            // reloads them and sends them again.
            SharedPrefUtils.saveCompletedConfigurations(getContext(), successfulTagConfig);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog is created on the first resume only and stays until finishedConfiguring or a
        // download failure dismisses it. It outlasts a pause, and a later resume shows no other.
        if (progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        // Cancel stops any running download and records each tag still queued as aborted. It then
        // empties the queue, so the current device's disconnect or timeout reaches
        // finishedConfiguring instead of the next tag.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (okCall != null) {
                    okCall.cancel();
                }

                synchronized (queueLock) {
                    // The queue only exists once all configurations were downloaded
                    if (smartTagQueue != null) {
                        for (SmartTag tag : smartTagQueue) {
                            BulkConfigResult resultHolder = new BulkConfigResult(tag.getId(), tag.getMacBle(), tag.getConfigurationOrderId());
                            resultHolder.setSuccessful(false);
                            resultHolder.setLog(getString(R.string.config_aborted));
                            resultList.add(resultHolder);
                        }
                    }
                    // The queue becomes empty even if it was still null, so the size checks in the
                    // timer and receiver see zero.
                    smartTagQueue = new LinkedList<>();
                }
                // The clicked dialog closes on its own, and a second dialog takes the field.
                // finishedConfiguring later dismisses this second one.
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Canceling");
                progressDialog.setMessage("Canceling operation...");
                progressDialog.show();
            }
        });
        progressDialog.setTitle(R.string.configuring);
        progressDialog.setMessage(getString(R.string.bulk_config_message));
        progressDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smart_tag_bulk_config, container, false);

        // Setup the list of devices and their status
        final ListView resultListView = view.findViewById(R.id.resultList);
        // The list starts empty and receives only the failed results from finishedConfiguring.
        adapter = new BulkConfigListAdapter(getContext(), android.R.id.text1, new ArrayList<BulkConfigResult>());
        resultListView.setAdapter(adapter);

        // Listen for item clicks on the list, so we can select or deselect the items
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A row is matched to a tag by the MAC shown in its text view, so selection depends on
            // that text equalling getMacBle exactly.
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppCompatCheckBox checkbox = view.findViewById(R.id.checkbox);
                TextView macAddressView = view.findViewById(R.id.macAddress);
                String macAddressSelected = macAddressView.getText().toString();
                // Unselect the items on the list
                if (checkbox.isChecked()) {
                    SmartTag smartTag = null;
                    // If several selected tags share the MAC, the last match is the one removed.
                    for (SmartTag tag : selectedResults) {
                        if (tag.getMacBle().equals(macAddressSelected)) {
                            smartTag = tag;
                        }
                    }
                    if (smartTag != null) {
                        selectedResults.remove(smartTag);
                        checkbox.setChecked(false);
                    }
                } else {
                    // Select the items on the list
                    for (SmartTag tag : originalSmartTagList) {
                        if (tag.getMacBle().equals(macAddressSelected)) {
                            selectedResults.add(tag);
                            checkbox.setChecked(true);
                        }
                    }
                }
            }
        });

        // Set the back button on toolbar
        MainActivity activity = (MainActivity) getActivity();
        // The toolbar arrow leads to the same executeBack as the hardware back key.
        Toolbar toolbar = activity.getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    executeBack();
                }
            });
        }

        resultText = view.findViewById(R.id.resultText);
        // Setup the try again button, so the user can redo the configuration in case of failures
        retryButton = view.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Try to connect only to the items that the user has selected, required at least one
                if (selectedResults.size() > 0) {
                    // Shows whichever dialog the field holds, which is the canceling dialog if the
                    // user cancelled the previous run.
                    progressDialog.show();
                    adapter.clear();
                    // The per-run state is reset, and resultList is cleared so that the next
                    // report covers only the retried tags.
                    retryCounter = 0;
                    processComplete = false;
                    resultList.clear();

                    // Create the queue for the items the user selected and get the first in the list
                    synchronized (queueLock) {
                        smartTagQueue = new LinkedList<>(selectedResults);
                        currentSmartTag = smartTagQueue.poll();
                    }

                    // Create the result object to keep track of this operation
                    currentResult = new BulkConfigResult(currentSmartTag.getId(), currentSmartTag.getMacBle(),
                            currentSmartTag.getConfigurationOrderId());
                    startService(currentSmartTag.getMacBle());

                    // After starting the process, hide the button until the process is complete
                    // and the results are showed again
                    retryButton.setVisibility(View.GONE);
                } else {
                    // Warn the user in case no items are selected
                    Toast.makeText(getContext(), R.string.select_devices, Toast.LENGTH_SHORT).show();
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
    public void executeBack() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new BulkConfigurationFragment(),
                            "bulkConfigTag").commit();
        }
    }

    /**
     * alreadyDisconnected is true when the device has just reported STATE_DISCONNECTED, which
     * avoids asking the binder to disconnect a second time.
     */
    private void stopService(Boolean alreadyDisconnected) {
        // Finish service and disconnect from device
        if (mBinder != null && !alreadyDisconnected) {
            mBinder.disconnectAndClose();
        }
        if (bound) {
            // Unbinding comes before stopping the service. With the binding released, stopService
            // can end the started instance.
            getContext().unbindService(serviceConnection);
            bound = false;
            Log.e("DISCONNECTED", "Disconnected from device with ID: " + currentSmartTag.getId() + " and address: " + currentSmartTag.getMacBle());
        }
        // Clearing the binder makes the receiver ignore broadcasts until the next bind connects.
        mBinder = null;
        if (getContext() != null) {
            Intent service = new Intent(getContext(), SmartTagConfigurationService.class);
            getContext().stopService(service);
        }
    }

    /**
     * The service is started and then bound with flags 0, meaning no auto-create, so the bind
     * attaches to the instance that startService created.
     */
    private void startService(String macAddress) {
        Intent service = new Intent(getContext(), SmartTagConfigurationService.class);
        // getRemoteDevice needs bluetoothAdapter, which is set only at the end of the download
        // chain.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        service.putExtra("br.com.ixdato.devtrack.EXTRA_DATA", device);
        // The BULK_CONFIG extra tells the service this is a batch run; its broadcasts then carry
        // the device MAC in that same key.
        service.putExtra("br.com.ixdato.devtrack.BULK_CONFIG", true);
        getContext().startService(service);
        bound = true;
        getContext().bindService(service, serviceConnection, 0);
        // Opens the window for this attempt; if no sequence finishes before it ends, onFinish
        // retries or moves on.
        timer.start();
        Log.e("CONNECTED", "Connected to device with ID: " + currentSmartTag.getId() + " and address: " + currentSmartTag.getMacBle());
    }

    /**
     * The caller holds queueLock and has checked that the queue is not empty, because poll would
     * otherwise return null.
     */
    private void executeNext() {
        // Add the current result to the result list so we can show it later
        resultList.add(currentResult);
        // Make sure the process complete flag is set to false again
        processComplete = false;
        // Get the next Smart Tag in the queue
        currentSmartTag = smartTagQueue.poll();
        // Create the result object to keep track of this operation
        currentResult = new BulkConfigResult(currentSmartTag.getId(), currentSmartTag.getMacBle(), currentSmartTag.getConfigurationOrderId());
        // Start the service with a new address
        startService(currentSmartTag.getMacBle());
        // Resets the retry count
        retryCounter = 0;
    }

    private void finishedConfiguring() {
        // Records the last tag, which no executeNext call has added.
        resultList.add(currentResult);
        // Selections from the previous list are dropped, so the new failure list starts with
        // nothing ticked.
        selectedResults = new ArrayList<>();
        // Loads the configurations that earlier sessions could not report, so the report below
        // includes them.
        successfulTagConfig = SharedPrefUtils.getCompletedConfigurations(getContext());
        Map<String, Long> currentlySuccessfulConfig = new HashMap<>();
        ArrayList<BulkConfigResult> unsuccessfulResults = new ArrayList<>();
        // Check the results: register the successful configurations and
        // create a list with the unsuccessful tries
        for (BulkConfigResult result : resultList) {
            if (result.getSuccessful()) {
                // Keyed by tag id, so a tag that appears twice keeps only the last order id.
                currentlySuccessfulConfig.put(result.getId(), result.getConfigOrderId());
                // Reset the configuration of the successful item in the selected project
                Project selectedProject = mainActivity.getSelectedProject();
                ArrayList<SmartTag> projectTags = selectedProject.getSmartTags();
                SmartTag foundTag = null;
                for (SmartTag tag : projectTags) {
                    if (tag.getMacBle().equals(result.getMacAddress())) {
                        foundTag = tag;
                    }
                }
                if (foundTag != null) {
                    // Removing and re-adding the tag moves it to the end of the project's list
                    // before the project is stored back in MainActivity.
                    projectTags.remove(foundTag);
                    foundTag.setConfigurationOrderId(0L);
                    foundTag.setSensingPeriod(-1);
                    foundTag.setAdvertisingPeriod(-1);
                    foundTag.setTxPower(255);
                    projectTags.add(foundTag);
                    selectedProject.setSmartTags(projectTags);
                    mainActivity.setSelectedProject(selectedProject);
                }
            } else {
                unsuccessfulResults.add(result);
            }
        }

        // If there were unsuccessful configurations, list them and show the try again button
        if (unsuccessfulResults.size() > 0) {
            // Only failures are shown, and the retry button appears only when there is at least
            // one.
            adapter.addAll(unsuccessfulResults);
            retryButton.setVisibility(View.VISIBLE);
        }

        // Report the successful configurations, including the ones stored from earlier sessions
        if (successfulTagConfig.size() > 0 || currentlySuccessfulConfig.size() > 0) {
            // If there is a Fragment to add the results to and there were successful
            // configurations, change the messages to reflect the results
            if (getActivity() != null && getContext() != null) {
                // Text is set only when this run had successes; stored configurations alone are
                // still reported but change no text.
                if (currentlySuccessfulConfig.size() > 0) {
                    resultText.setText(currentlySuccessfulConfig.size() + " " + getString(R.string.successful_configurations));
                    if (unsuccessfulResults.size() > 0) {
                        resultText.setText(resultText.getText().toString() + "\n\n" + getString(R.string.config_results));
                    }
                }
            }

            // Merge the current successful configurations into the stored ones
            for (String key : currentlySuccessfulConfig.keySet()) {
                // If a key is already stored, the value from this run replaces it.
                successfulTagConfig.put(key, currentlySuccessfulConfig.get(key));
            }

            // Create the callback so we can send the successful configurations to the server
            Callback successfulConfigCallback = new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Log.e("CONFIGREPORT", "Callback failed when trying to inform server about completed configurations.");
                }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        if (getContext() != null) {
                            // If the report was successful, make sure to clear the shared preferences
                            SharedPrefUtils.saveCompletedConfigurations(getContext(), new HashMap<String, Long>());
                            successfulTagConfig = null;
                        }
                    } else {
                        // If not successful, it stays stored for the next session
                        Log.e("CONFIGREPORT",
                                "Failed to inform server about completed configurations. Server response code: " + response.code());
                    }
                    response.close();
                }
            };
            try {
                // Send the configurations back to the server
                HttpRequestUtils.postWithCredentials(token, successfulConfigCallback, successfulTagConfig,
                        "api/v2/configurationupdate/successful_dcu/");
            } catch (IOException e) {
                Log.e("CONFIGREPORT",
                        "Failed to inform server about completed configurations: " + e);
            }
        }
        // Dismisses whichever dialog the field holds, either the progress dialog or the canceling
        // one.
        progressDialog.dismiss();
    }

    /**
     * isServerError is true when the downloaded value is out of range or nothing is set to write,
     * and it appends the server error text. It is false when the device returned a different
     * value, and in that case the caller has already written the log.
     */
    private void goToNextOnFail(Boolean isServerError) {
        // In case of any unsuccessful settings try to move on to
        // the next config item, making sure the result is set to unsuccessful
        currentResult.setSuccessful(false);
        if (isServerError) {
            currentResult.setLog(currentResult.getLog() + getString(R.string.config_server_error));
        }

        // These two assignments make the disconnect broadcast advance the queue, and stop a
        // timeout from retrying a tag that already failed.
        processComplete = true;
        retryCounter = MAX_RETRY_AMOUNT;
        // Closing the connection leads to STATE_DISCONNECTED, which finishes this tag in the
        // receiver.
        mBinder.disconnectAndClose();
    }

    /**
     * Called from the HTTP callbacks, so the Toast and the navigation are posted to the UI thread.
     * They are skipped when the screen was left meanwhile, as onDestroy's cancel does.
     */
    private void notifyConfigRetrievalFail() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.config_download_fail, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    executeBack();
                }
            });
        }
    }

    /**
     * Every branch requires a bound binder. The chain runs: connected, then write lock; lock
     * reply, then the first set value among advertising, sensing and tx power; each echoed value,
     * then the next set value or finish.
     */
    private BroadcastReceiver serviceBroadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (getContext() != null && mBinder != null && intent != null && intent.getAction() != null) {
                final String action = intent.getAction();
                if ("br.com.ixdato.devtrack.ACTION_STATE_CHANGED".equals(action)) {
                    final int state = intent.getIntExtra("br.com.ixdato.devtrack.EXTRA_DATA", 0);
                    // The device MAC arrives in the BULK_CONFIG extra; a null MAC is still handled
                    // as the current device.
                    final String broadcastMacAddress = intent.getStringExtra("br.com.ixdato.devtrack.BULK_CONFIG");
                    if (broadcastMacAddress == null || broadcastMacAddress.equals(currentSmartTag.getMacBle())) {
                        switch (state) {
                            case SmartTagConfigurationService.STATE_CONNECTED:
                                // The tag id is split on the "DEV" marker, and LockUtils turns the
                                // pieces into the lock code that is written first.
                                String[] idArray = currentSmartTag.getId().split("DEV");
                                byte[] lockCode = LockUtils.getLockCodeFromId(idArray);

                                Log.e("LOCK", "Trying to write lock code...");
                                mBinder.writeLock(lockCode);
                                break;
                            case SmartTagConfigurationService.STATE_DISCONNECTED:
                                // A disconnect before the sequence ends is ignored here, and the
                                // timer then retries or moves on.
                                if (processComplete) {
                                    stopService(true);
                                    timer.cancel();
                                    synchronized (queueLock) {
                                        // The queue was emptied if the user cancelled, so this
                                        // path also ends a cancelled run.
                                        if (smartTagQueue.size() > 0) {
                                            // If the queue isn't empty, get the next Smart Tag and
                                            // start the service again
                                            executeNext();
                                        } else {
                                            // If the queue is empty, finished configuring all devices,
                                            // shows the UI with the results
                                            Log.e("FINISHED", "Finished configuring all selected devices.");
                                            finishedConfiguring();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                } else if ("br.com.ixdato.devtrack.ACTION_LOCK".equals(action)) {
                    String broadcastMacAddress = intent.getStringExtra("br.com.ixdato.devtrack.BULK_CONFIG");
                    // Broadcasts about any other MAC are ignored, because currentResult carries
                    // the current tag's MAC.
                    if (broadcastMacAddress.equals(currentResult.getMacAddress())) {
                        // -1 marks a period with nothing to write, so advertising comes first,
                        // then sensing, then tx power.
                        if (currentSmartTag.getAdvertisingPeriod() != -1) {
                            int advertising = currentSmartTag.getAdvertisingPeriod();
                            // An advertising period outside 100 to 10240 is not written and counts
                            // as a server error, since the value came from the download.
                            if (advertising >= 100 && advertising <= 10240) {
                                Log.e("ADVERTISING", "Unlock successful, trying to write advertisement...");
                                mBinder.writeAdvertisingPeriod(advertising);
                            } else {
                                goToNextOnFail(true);
                            }
                        } else if (currentSmartTag.getSensingPeriod() != -1) {
                            int sensing = currentSmartTag.getSensingPeriod();
                            // A sensing period outside 250 to 86400000 is not written and counts
                            // as a server error.
                            if (sensing >= 250 && sensing <= 86400000) {
                                Log.e("ADVERTISING", "Unlock successful, trying to write sensing...");
                                mBinder.writeSensingPeriod(sensing);
                            } else {
                                goToNextOnFail(true);
                            }
                        } else if (currentSmartTag.getTxPower() != 255) {
                            int txPower = currentSmartTag.getTxPower();
                            // Only these eight tx power values are written; any other, such as 2,
                            // fails the tag without touching the device.
                            if (txPower == -30 || txPower == -20 || txPower == -16 || txPower == -12
                                    || txPower == -8 || txPower == -4 || txPower == 0 || txPower == 4) {
                                Log.e("TXPOWER", "Unlock successful, trying to write tx power...");
                                mBinder.writeTransmissionPower(txPower);
                            } else {
                                goToNextOnFail(true);
                            }
                        } else {
                            // A tag with none of the three values set fails here.
                            goToNextOnFail(true);
                        }
                    }
                } else if ("br.com.ixdato.devtrack.ACTION_ADVERTISING_PERIOD".equals(action)) {
                    String broadcastMacAddress = intent.getStringExtra("br.com.ixdato.devtrack.BULK_CONFIG");
                    if (broadcastMacAddress.equals(currentResult.getMacAddress())) {
                        int advertising = intent.getIntExtra("br.com.ixdato.devtrack.EXTRA_DATA", 0);
                        // The device echoes the period it stored. A match moves on to the next set
                        // value; a different value fails the tag.
                        if (advertising == currentSmartTag.getAdvertisingPeriod()) {
                            if (currentSmartTag.getSensingPeriod() != -1) {
                                int sensing = currentSmartTag.getSensingPeriod();
                                if (sensing >= 250 && sensing <= 86400000) {
                                    Log.e("ADVERTISING", "Advertising broadcast - trying to write Sensing...");
                                    mBinder.writeSensingPeriod(sensing);
                                } else {
                                    goToNextOnFail(true);
                                }
                            } else if (currentSmartTag.getTxPower() != 255) {
                                int txPower = currentSmartTag.getTxPower();
                                if (txPower == -30 || txPower == -20 || txPower == -16 || txPower == -12
                                        || txPower == -8 || txPower == -4 || txPower == 0 || txPower == 4) {
                                    Log.e("TXPOWER", "Advertising broadcast - trying to write tx power...");
                                    mBinder.writeTransmissionPower(txPower);
                                } else {
                                    goToNextOnFail(true);
                                }
                            } else {
                                // Success is marked only while the log holds no error text, and
                                // processComplete lets the next disconnect advance the queue.
                                if (currentResult.getLog().isEmpty()) {
                                    currentResult.setSuccessful(true);
                                }
                                processComplete = true;
                                mBinder.disconnectAndClose();
                            }
                        } else {
                            // Example log text: the expected value 1000 followed by the returned
                            // value 500. A non-empty log also blocks the success flag.
                            currentResult.setLog(getString(R.string.failed_setting) + " " + getString(R.string.advertising_period) + " " +
                                    currentSmartTag.getAdvertisingPeriod() + getString(R.string.returned_to) + " " + advertising +
                                    getString(R.string.error_retry));
                            goToNextOnFail(false);
                        }
                    }
                } else if ("br.com.ixdato.devtrack.ACTION_SENSING_PERIOD".equals(action)) {
                    String broadcastMacAddress = intent.getStringExtra("br.com.ixdato.devtrack.BULK_CONFIG");
                    if (broadcastMacAddress.equals(currentResult.getMacAddress())) {
                        // Only the tx power step can follow a confirmed sensing period.
                        int sensing = intent.getIntExtra("br.com.ixdato.devtrack.EXTRA_DATA", 0);
                        if (sensing == currentSmartTag.getSensingPeriod()) {
                            if (currentSmartTag.getTxPower() != 255) {
                                int txPower = currentSmartTag.getTxPower();
                                if (txPower == -30 || txPower == -20 || txPower == -16 || txPower == -12
                                        || txPower == -8 || txPower == -4 || txPower == 0 || txPower == 4) {
                                    Log.e("TXPOWER", "Sensing broadcast - trying to write tx power...");
                                    mBinder.writeTransmissionPower(txPower);
                                } else {
                                    goToNextOnFail(true);
                                }
                            } else {
                                if (currentResult.getLog().isEmpty()) {
                                    currentResult.setSuccessful(true);
                                }
                                processComplete = true;
                                mBinder.disconnectAndClose();
                            }
                        } else {
                            currentResult.setLog(getString(R.string.failed_setting) + " " + getString(R.string.sensing_period) + " " +
                                    currentSmartTag.getSensingPeriod() + getString(R.string.returned_to) + " " + sensing + getString(R.string.error_retry));
                            goToNextOnFail(false);
                        }
                    }
                } else if ("br.com.ixdato.devtrack.ACTION_TRANSMISSION_POWER".equals(action)) {
                    String broadcastMacAddress = intent.getStringExtra("br.com.ixdato.devtrack.BULK_CONFIG");
                    if (broadcastMacAddress.equals(currentResult.getMacAddress())) {
                        int txPower = intent.getIntExtra("br.com.ixdato.devtrack.EXTRA_DATA", 0);
                        // Tx power is the last step, so a matching echo completes the tag.
                        if (txPower == currentSmartTag.getTxPower()) {
                            if (currentResult.getLog().isEmpty()) {
                                currentResult.setSuccessful(true);
                            }
                            processComplete = true;
                            mBinder.disconnectAndClose();
                        } else {
                            // Example log text: the expected value 4 followed by the returned
                            // value 0, then the retry hint.
                            currentResult.setLog(getString(R.string.failed_setting) + " " + getString(R.string.tx_power) + " " +
                                    currentSmartTag.getTxPower() + getString(R.string.returned_to) + " " + txPower + getString(R.string.error_retry));
                            goToNextOnFail(false);
                        }
                    }
                } else if ("br.com.ixdato.devtrack.ACTION_GATT_ERROR".equals(action)) {
                    // Any GATT error tears the connection down. Below the retry limit nothing else
                    // happens here, and the running timer retries at its timeout; for example, an
                    // error at counter 0 waits for onFinish to start attempt two.
                    int error = intent.getIntExtra("br.com.ixdato.devtrack.EXTRA_DATA", 0);
                    Log.e("ERROR", "An error occurred: " + error);
                    stopService(false);
                    synchronized (queueLock) {
                        // At the limit the timer is cancelled and the queue advances at once, so
                        // no retry happens on timeout.
                        if (retryCounter >= MAX_RETRY_AMOUNT && smartTagQueue.size() > 0) {
                            timer.cancel();
                            executeNext();
                        } else if (retryCounter >= MAX_RETRY_AMOUNT && smartTagQueue.size() == 0) {
                            timer.cancel();
                            Log.e("ERROR", "Finished configuring all selected devices.");
                            finishedConfiguring();
                        }
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder connects the device only if the service reports STATE_DISCONNECTED; the later
        // STATE_CONNECTED broadcast then starts the lock write.
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (SmartTagConfigurationService.ServiceBinder) service;
            int state = mBinder.getState();
            if (state == SmartTagConfigurationService.STATE_DISCONNECTED) {
                mBinder.connect();
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Runs when the service ends unexpectedly. Clearing the binder stops the receiver from
            // acting until the next bind, and the running timer then retries or moves on.
            mBinder = null;
            Log.e("DEBUG", "Actually disconnected from: " + currentSmartTag.getMacBle());
        }
    };
}
