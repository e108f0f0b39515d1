/*
 * Lets the user read and write a tag's advertising period, sensing period and transmission power
 * over Bluetooth, and run a firmware update on it. In normal mode, onResume starts and binds
 * SmartTagConfigurationService and registers a local broadcast receiver. That receiver writes a
 * lock code on connect, then chains the three reads, each reply starting the next. In update mode,
 * or after the user confirms an update, it fetches an update description over HTTP, downloads the
 * zip it names and hands it to the Nordic DFU library, whose listener reports results to the
 * server. State flags carry progress across pause and resume.
 */
package br.com.ixdato.devtrack.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.models.SmartTag;
import br.com.ixdato.devtrack.services.DfuService;
import br.com.ixdato.devtrack.services.SmartTagConfigurationService;
import br.com.ixdato.devtrack.utils.HttpRequestUtils;
import br.com.ixdato.devtrack.utils.LockUtils;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnBackPressedListener lets MainActivity route the back key to executeBack;
 * implementing OnBeaconUnlockListener lets the unlock dialog hand back a typed lock code or a
 * cancel.
 */
public class SmartTagConfigFragment extends Fragment implements OnBackPressedListener, UnlockDialogFragment.OnBeaconUnlockListener {
    /**
     * Number of retries the user must have tapped in the update error dialog before onError posts
     * a failed-update report. With 2, the first error finds the counter at 0, a retry makes it 1,
     * the second error finds 1, a retry makes it 2, and the third error sends the report.
     */
    private static final int RETRIES_BEFORE_REPORT = 2;
    /**
     * Filled with the six service actions in onAttach and used when registering
     * serviceBroadcastReceiver in onResume.
     */
    private final IntentFilter filter = new IntentFilter();
    public static final String SMART_TAG_CONFIG_TAG = "smartTagConfigTag";
    private MainActivity mainActivity;
    private SmartTag smartTag;
    private BluetoothDevice device;
    /**
     * True from the bindService call in onResume until the disconnect broadcast or onPause
     * unbinds, so unbindService runs once per bind.
     */
    private Boolean bound = false;
    private Boolean unlocked = false;
    /**
     * Set when the lock is accepted and cleared after the transmission-power reply. While set,
     * each read reply starts the next read instead of closing the progress dialog, and the
     * older-version toast is suppressed.
     */
    private boolean isReadingAll = false;
    /**
     * Comes from the "dfuMode" argument or is set by onError. When true, onResume fetches firmware
     * instead of connecting the config service, and startDfu does not ask the binder to switch the
     * tag into update state.
     */
    private Boolean isDfuMode = false;
    private Boolean isConfigServiceBroadcastRegistered = false;
    private Boolean isDfuProgressListenerRegistered = false;
    /**
     * Set just before the DFU library is started and cleared on error or completion. It blocks a
     * second start, and it tells onResume to show the progress dialog again rather than begin
     * anew.
     */
    private Boolean startedDfu = false;
    /**
     * True between onPause and onResume. executeBack does nothing while it is set, so no fragment
     * replacement is committed while paused.
     */
    private Boolean hasPaused = false;
    /**
     * Set when an update completes while the fragment has no activity, so the next onResume shows
     * the finished dialog instead of reconnecting.
     */
    private Boolean dfuCompletedSuccessfully = false;
    /**
     * Temp zip of the downloaded firmware. It is kept so a retry from the error dialog can start
     * the update again without downloading it a second time.
     */
    private File file;
    /**
     * Credential read from the activity's intent in onCreate and passed to each authenticated
     * request.
     */
    private String token;
    private AlertDialog alertDialog;
    private AlertDialog dfuAlertDialog;
    private ProgressDialog progressDialog;
    private ProgressDialog dfuDialog;
    private EditText advertisingText;
    private EditText sensingText;
    private Spinner txPowerSpinner;
    private RelativeLayout dfuContainer;
    /**
     * Map of tag id to firmware update order id for completed updates, loaded from shared
     * preferences in onDfuCompleted. onDestroy writes it back while it is still non-null. After a
     * successful server report, the stored map is replaced by an empty one and the field is
     * nulled.
     */
    private Map<String, Long> dfuMap;
    /**
     * Counts retries tapped in the update error dialog. It is compared with RETRIES_BEFORE_REPORT
     * in onError and lowered again when a failure report does not get through.
     */
    private int retryCounter = 0;
    /**
     * Holds the latest firmware request, either the description or the zip download, so onPause
     * can cancel it.
     */
    private Call okCall;
    /**
     * Set in onServiceConnected and cleared on service disconnect or the disconnect broadcast. The
     * receiver ignores broadcasts while it is null.
     */
    private SmartTagConfigurationService.ServiceBinder mBinder;
    /**
     * Handles the update description response. It is built in onAttach and used by
     * retrieveFirmwareUpdate.
     */
    private Callback callback;
    /**
     * Second step of firmware retrieval: it streams the zip body into a temp file and starts the
     * update. Each failure path closes the progress dialog and posts a toast through
     * runOnUiThread, and skips the toast when the fragment has no activity or context.
     */
    private Callback firmwareCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            if (dfuDialog != null && dfuDialog.isShowing())
                dfuDialog.dismiss();
            if (getActivity() != null && getContext() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.failed_retrieve_dfu,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                // Both streams are closed by try-with-resources. The file field is assigned
                // inline, so a later retry in onError reuses the same temp file.
                try (InputStream is = response.body().byteStream()) {
                    try (OutputStream output = new FileOutputStream(SmartTagConfigFragment.this.file = File.createTempFile("tempDFU", ".zip"))) {
                        byte data[] = new byte[1024];
                        int count;
                        // Copies the body in 1024-byte chunks until read returns -1 at end of
                        // stream.
                        while ((count = is.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                        // Runs after flush and while the output is still open, so every byte has
                        // been handed to the file before the DFU library is given its URI.
                        startDfu(file);
                    }
                } catch (IOException e) {
                    if (dfuDialog != null && dfuDialog.isShowing())
                        dfuDialog.dismiss();
                    if (getActivity() != null && getContext() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), R.string.failed_retrieve_dfu,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
                response.close();
            } else {
                response.close();
                if (getActivity() != null && getContext() != null) {
                    if (dfuDialog != null && dfuDialog.isShowing())
                        dfuDialog.dismiss();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.failed_retrieve_dfu,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    };
    /**
     * On connect it stores the binder and asks for a Bluetooth connection only when the service
     * reports STATE_DISCONNECTED. Binding to a service in any other state therefore starts no
     * second connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (SmartTagConfigurationService.ServiceBinder) service;
            int serviceState = mBinder.getState();
            if (serviceState == SmartTagConfigurationService.STATE_DISCONNECTED) {
                mBinder.connect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }
    };
    /**
     * Drives the configuration session from service broadcasts: connection state, lock result, the
     * three read replies and GATT errors. Every broadcast is dropped unless the fragment has a
     * context and a binder.
     */
    private BroadcastReceiver serviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getContext() != null && mBinder != null && intent != null && intent.getAction() != null) {
                final String action = intent.getAction();
                if ("br.com.ixdato.devtrack.ACTION_STATE_CHANGED".equals(action)) {
                    // The state arrives in EXTRA_DATA; a missing extra reads as 0.
                    int state = intent.getIntExtra("br.com.ixdato.devtrack.EXTRA_DATA", 0);
                    // On disconnect it unbinds, drops the binder, stops the started service and
                    // closes the progress dialog. Clearing bound here keeps onPause from unbinding
                    // a second time.
                    if (state == SmartTagConfigurationService.STATE_DISCONNECTED) {
                        if (bound) {
                            getContext().unbindService(serviceConnection);
                            bound = false;
                        }
                        mBinder = null;
                        if (getContext() != null) {
                            Intent serviceStop = new Intent(getContext(), SmartTagConfigurationService.class);
                            getContext().stopService(serviceStop);
                        }
                        dismissDialog();
                    } else if (state == SmartTagConfigurationService.STATE_CONNECTED) {
                        // The lock code is derived from the parts of the tag id around "DEV"
                        String[] idArray = smartTag.getId().split("DEV");
                        if (idArray.length > 1) {
                            byte[] lockCode = LockUtils.getLockCodeFromId(idArray);
                            mBinder.writeLock(lockCode);
                        } else if (alertDialog == null || !alertDialog.isShowing()) {
                            // Without "DEV" in the id, the lock code is typed by the user.
                            dismissDialog();
                            // The prompt is skipped while an alert is already showing. The typed
                            // code comes back through unlockBeacon, and a cancel comes back
                            // through cancelUnlockBeacon.
                            UnlockDialogFragment.newInstance(getString(R.string.enter_unlock_code)).show(getActivity().getSupportFragmentManager(), null);
                        }
                    }
                } else if ("br.com.ixdato.devtrack.ACTION_LOCK".equals(action)) {
                    // Lock accepted: it starts the read chain, advertising then sensing then
                    // transmission power, unless a chain is already running.
                    unlocked = true;
                    if (!isReadingAll) {
                        isReadingAll = true;
                        mBinder.readAdvertisingPeriod();
                    }
                } else if ("br.com.ixdato.devtrack.ACTION_ADVERTISING_PERIOD".equals(action)) {
                    int advertisingValue = intent.getIntExtra("br.com.ixdato.devtrack.EXTRA_DATA", 0);
                    // Compares the value left in the field with the value the tag reports. For
                    // example, a field of 100 with a reported 1000 outside the chain shows the
                    // older-version toast; a field of 500 never does, because only values under
                    // 250 count.
                    if (advertisingText.getText().length() > 0) {
                        int advertisingInEditText = Integer.parseInt(advertisingText.getText().toString());
                        if (!isReadingAll && advertisingInEditText != advertisingValue && advertisingInEditText < 250) {
                            Toast.makeText(context, R.string.smart_tag_older_version, Toast.LENGTH_LONG).show();
                        }
                    }
                    advertisingText.setText(String.valueOf(advertisingValue));
                    // Outside the chain, a reply ends a single request, so the dialog closes.
                    // Inside the chain, the next read is requested instead.
                    if (!isReadingAll)
                        dismissDialog();
                    else
                        mBinder.readSensingPeriod();
                } else if ("br.com.ixdato.devtrack.ACTION_SENSING_PERIOD".equals(action)) {
                    int sensingValue = intent.getIntExtra("br.com.ixdato.devtrack.EXTRA_DATA", 0);
                    sensingText.setText(String.valueOf(sensingValue));
                    if (!isReadingAll)
                        dismissDialog();
                    else
                        mBinder.readTransmissionPower();
                } else if ("br.com.ixdato.devtrack.ACTION_TRANSMISSION_POWER".equals(action)) {
                    int txPowerValue = intent.getIntExtra("br.com.ixdato.devtrack.EXTRA_DATA", 0);
                    // Selects the spinner entry whose text equals the number; for example, -8
                    // matches the entry "-8".
                    txPowerSpinner.setSelection(((ArrayAdapter) txPowerSpinner.getAdapter()).getPosition(String.valueOf(txPowerValue)));
                    // Transmission power is the last read of the chain, so the chain ends here.
                    isReadingAll = false;
                    dismissDialog();
                } else if ("br.com.ixdato.devtrack.ACTION_GATT_ERROR".equals(action)) {
                    // Only the first error produces an alert; later errors are ignored while that
                    // alert is showing.
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        int errorCode = intent.getIntExtra("br.com.ixdato.devtrack.EXTRA_DATA", 0);
                        dismissDialog();
                        if (errorCode == SmartTagConfigurationService.ERROR_UNSUPPORTED_DEVICE) {
                            showAlertBox(getString(R.string.error), getString(R.string.unsupported_device), true);
                        } else if (errorCode == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                            // A write refused before the lock was accepted means the lock write
                            // itself failed. After the lock, it means a value write failed.
                            if (!unlocked) {
                                showAlertBox(getString(R.string.disconnected), getString(R.string.failed_password_twice), true);
                            } else {
                                showAlertBox(getString(R.string.error), getString(R.string.failed_writing_value), true);
                            }
                        } else if (errorCode == 133) {
                            // Code 133 gets its own message string. Any other code is shown
                            // appended to a generic message, for example "…" + 8.
                            showAlertBox(getString(R.string.error), getString(R.string.error_133), true);
                        } else {
                            showAlertBox(getString(R.string.error), getString(R.string.error_occurred) + errorCode, true);
                        }
                    }
                }
            }
        }
    };
    /**
     * Registered in startDfu and unregistered in onDestroy, so it keeps reporting while paused. It
     * updates dfuDialog and sends the update result to the server.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {

        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            // Drops the spinning drawable and changes the text while the library disconnects from
            // the tag.
            dfuDialog.setMessage(getString(R.string.disconnecting_from_tag));
            dfuDialog.setIndeterminateDrawable(null);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // Every outcome of the server report ends in informSuccessfulDfu, because the update
            // on the tag has already finished.
            Callback successfulDfuCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    informSuccessfulDfu();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // Clears the tag's pending update inside the selected project's list. It
                        // puts the tag back at the same index, so the list keeps its order.
                        Project selectedProject = mainActivity.getSelectedProject();
                        ArrayList<SmartTag> tagList = selectedProject.getSmartTags();
                        int index = tagList.indexOf(smartTag);
                        tagList.remove(smartTag);
                        smartTag.setFirmwareUpdateOrderId(0L);
                        smartTag.setFirmwareUpdateUrl("");
                        tagList.add(index, smartTag);
                        selectedProject.setSmartTags(tagList);
                        mainActivity.setSelectedProject(selectedProject);
                        // Once the server has the report, the stored completed map is emptied.
                        // Nulling the field stops onDestroy from saving it again. Without a
                        // context, the empty map stays and onDestroy saves it.
                        dfuMap = new HashMap<>();
                        if (getContext() != null) {
                            SharedPrefUtils.saveCompletedDfu(getContext(), dfuMap);
                            dfuMap = null;
                        }
                    }
                    response.close();
                    informSuccessfulDfu();
                }
            };
            // Adds this tag's order id to the stored map. If the report never succeeds, onDestroy
            // saves this map, and onCreateView then hides the update section for the same order
            // id.
            dfuMap = SharedPrefUtils.getCompletedDfu(getContext());
            dfuMap.put(smartTag.getId(), smartTag.getFirmwareUpdateOrderId());
            try {
                HttpRequestUtils.postWithCredentials(token, successfulDfuCallback, dfuMap, "api/v2/firmwareupdate/successful_dfu/");
            } catch (IOException e) {
                // A request that cannot be sent still ends in the success dialog, since the update
                // itself completed.
                informSuccessfulDfu();
                Log.e("DFUREPORT", "Failed to inform server about completed DFUs: " + e);
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // Replaces the progress dialog with a non-cancelable alert whose button goes back to
            // the info screen.
            if (dfuDialog.isShowing())
                dfuDialog.dismiss();
            showAlertBox(getString(R.string.dfu_aborted),
                    getString(R.string.dfu_aborted_message), true);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Switches the bar from indeterminate to a 0–100 percent scale on the first progress
            // report.
            dfuDialog.setMax(100);
            dfuDialog.setProgress(percent);
            dfuDialog.setIndeterminate(false);
            dfuDialog.setMessage(getString(R.string.updating_firmware));
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // Clearing startedDfu lets a retry start the library again. Setting isDfuMode makes
            // the retry skip changeToFirmwareUpdateState, and makes a later onResume fetch
            // firmware rather than reconnect the config service.
            startedDfu = false;
            isDfuMode = true;
            if (dfuDialog.isShowing())
                dfuDialog.dismiss();
            dfuAlertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.retry)
                    .setMessage(R.string.dfu_error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each retry raises the counter and restarts the update from the zip
                            // already on disk.
                            retryCounter++;
                            dfuAlertDialog.dismiss();
                            if (dfuDialog != null && !dfuDialog.isShowing())
                                dfuDialog.show();
                            startDfu(file);
                        }
                    })
                    .setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dfuAlertDialog.dismiss();
                            executeBack();
                        }
                    }).show();
            // Report the failed update to the server once the retry limit is reached
            if (retryCounter == RETRIES_BEFORE_REPORT) {
                Callback failedDfuCallback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A report that does not get through lowers the counter again, so the next
                        // retry brings it back to the limit and the following error reports again.
                        retryCounter--;
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            retryCounter--;
                        }
                        response.close();
                    }
                };
                Map<String, Long> map = new HashMap<>();
                // The report carries only this tag, keyed by id with its update order id.
                map.put(smartTag.getId(), smartTag.getFirmwareUpdateOrderId());
                try {
                    HttpRequestUtils.postWithCredentials(token, failedDfuCallback, map, "api/v2/firmwareupdate/failed_dfu/");
                } catch (IOException e) {
                    Log.e("DFUREPORT", "Failed to inform server about failed DFU: " + e);
                }
            }
        }
    };

    /**
     * Reads the tag, device and update-mode flag from the arguments. It fills the broadcast
     * filter, creates the non-cancelable progress dialog and builds the description callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null && !getArguments().isEmpty()) {
            if (getArguments().containsKey("smartTag")) {
                smartTag = getArguments().getParcelable("smartTag");
            }
            if (getArguments().containsKey("device")) {
                device = getArguments().getParcelable("device");
            }
            if (getArguments().containsKey("dfuMode")) {
                isDfuMode = getArguments().getBoolean("dfuMode");
            }
        }
        getActivity().setTitle(getString(R.string.tag_configuration));
        filter.addAction("br.com.ixdato.devtrack.ACTION_STATE_CHANGED");
        filter.addAction("br.com.ixdato.devtrack.ACTION_GATT_ERROR");
        filter.addAction("br.com.ixdato.devtrack.ACTION_LOCK");
        filter.addAction("br.com.ixdato.devtrack.ACTION_ADVERTISING_PERIOD");
        filter.addAction("br.com.ixdato.devtrack.ACTION_SENSING_PERIOD");
        filter.addAction("br.com.ixdato.devtrack.ACTION_TRANSMISSION_POWER");
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // First step of firmware retrieval: it parses the response as JSON and downloads the URL
        // in its "firmware" field without credentials, through firmwareCallback.
        callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (dfuDialog != null && dfuDialog.isShowing())
                    dfuDialog.dismiss();
                if (getActivity() != null && getContext() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.failed_retrieve_dfu,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, so this path needs no explicit
                    // close.
                    String responseString = response.body().string();
                    try {
                        JSONObject firmwareUpdateJson = new JSONObject(responseString);
                        okCall = HttpRequestUtils.getWithoutCredentials(firmwareUpdateJson.getString("firmware"), firmwareCallback);
                    } catch (IOException | JSONException e) {
                        if (dfuDialog != null && dfuDialog.isShowing())
                            dfuDialog.dismiss();
                        if (getActivity() != null && getContext() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), R.string.couldnt_get_dfu,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } else {
                    response.close();
                    if (getActivity() != null && getContext() != null) {
                        if (dfuDialog != null && dfuDialog.isShowing())
                            dfuDialog.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), R.string.failed_retrieve_dfu,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the host activity to MainActivity; the toolbar, the selected project and the back
        // listener are all reached through it.
        mainActivity = (MainActivity) getActivity();
        Toolbar toolbar = mainActivity.getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
            // The toolbar arrow takes the same path as the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeBack();
                }
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // From Android 6.0 on, when neither the GPS nor the network location provider is
            // enabled, it shows a toast and replaces this fragment with the device list, passing
            // previousPage 1. The rest of onCreate still runs.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Toast.makeText(getContext(), R.string.location_needed, Toast.LENGTH_LONG).show();
                DeviceListFragment fragment = new DeviceListFragment();
                Bundle previousBundle = new Bundle();
                previousBundle.putInt("previousPage", 1);
                fragment.setArguments(previousBundle);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragment, "deviceListTag")
                        .commit();
            }
        }
        // The token comes from the activity's launching intent under "tokenExtra".
        token = getActivity().getIntent().getStringExtra("tokenExtra");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the id and MAC labels and the three editable values, and wires a read and a write
        // button for each value plus the firmware button. Each read shows the progress dialog and
        // calls the binder; the reply arrives as a broadcast.
        View view = inflater.inflate(R.layout.smart_tag_config, container, false);
        TextView id = view.findViewById(R.id.valueId);
        id.setText(smartTag.getId());
        TextView macBle = view.findViewById(R.id.valueMacBle);
        macBle.setText(smartTag.getMacBle());
        advertisingText = view.findViewById(R.id.advertisingText);
        sensingText = view.findViewById(R.id.sensingText);
        txPowerSpinner = view.findViewById(R.id.txPowerSpinner);
        ImageView advertisingReadButton = view.findViewById(R.id.readAdvertisingButton);
        advertisingReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.reading), getString(R.string.reading_advertisement));
                mBinder.readAdvertisingPeriod();
            }
        });
        ImageView advertisingWriteButton = view.findViewById(R.id.writeAdvertisingButton);
        advertisingWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String advertising = advertisingText.getText().toString();
                if (!advertising.isEmpty()) {
                    Integer advertisingInt;
                    try {
                        advertisingInt = Integer.parseInt(advertising);
                    } catch (NumberFormatException e) {
                        // Too long for an int, so past the limits too.
                        advertisingInt = -1;
                    }
                    // Accepts 100 to 10240 inclusive; for example, "99" is rejected and "10240" is
                    // written. Any text that parseInt rejects becomes -1 and gets the limits
                    // toast.
                    if (advertisingInt >= 100 && advertisingInt <= 10240) {
                        showDialog(getString(R.string.writing), getString(R.string.writing_advertising));
                        mBinder.writeAdvertisingPeriod(advertisingInt);
                    } else if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.advertising_limits, Toast.LENGTH_SHORT).show();
                    }
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.advertising_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageView sensingReadButton = view.findViewById(R.id.readSensingButton);
        sensingReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.reading), getString(R.string.reading_sensing));
                mBinder.readSensingPeriod();
            }
        });
        ImageView sensingWriteButton = view.findViewById(R.id.writeSensingButton);
        sensingWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sensing = sensingText.getText().toString();
                if (!sensing.isEmpty()) {
                    Integer sensingInt;
                    try {
                        sensingInt = Integer.parseInt(sensing);
                    } catch (NumberFormatException e) {
                        // Too long for an int, so past the limits too.
                        sensingInt = -1;
                    }
                    // Accepts 250 to 86400000 inclusive; anything else, including unparsable text
                    // turned into -1, gets the limits toast.
                    if (sensingInt >= 250 && sensingInt <= 86400000) {
                        showDialog(getString(R.string.writing), getString(R.string.writing_sensing));
                        mBinder.writeSensingPeriod(sensingInt);
                    } else if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.sensing_limits, Toast.LENGTH_SHORT).show();
                    }
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.sensing_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageView txPowerReadButton = view.findViewById(R.id.readTxPowerButton);
        txPowerReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.reading), getString(R.string.reading_tx_power));
                mBinder.readTransmissionPower();
            }
        });
        ImageView txPowerWriteButton = view.findViewById(R.id.writeTxPowerButton);
        txPowerWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txPower = txPowerSpinner.getSelectedItem().toString();
                if (!txPower.isEmpty()) {
                    // Parses the selected spinner entry. Only the eight listed powers are written;
                    // any other entry gets the limits toast.
                    Integer txPowerInt = Integer.parseInt(txPower);
                    if (txPowerInt == -30 || txPowerInt == -20
                            || txPowerInt == -16 || txPowerInt == -12
                            || txPowerInt == -8 || txPowerInt == -4
                            || txPowerInt == 0 || txPowerInt == 4) {
                        showDialog(getString(R.string.writing), getString(R.string.writing_tx_power));
                        mBinder.writeTransmissionPower(txPowerInt);
                    } else if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.tx_power_limits, Toast.LENGTH_SHORT).show();
                    }
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.tx_power_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageView writeDfuButton = view.findViewById(R.id.writeDfuButton);
        writeDfuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation. Yes builds a horizontal progress dialog that stays
                // indeterminate until the first percent report, then starts the firmware request.
                alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.update_firmware)
                        .setMessage(R.string.dfu_rational)
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dfuDialog = new ProgressDialog(getContext());
                                dfuDialog.setCancelable(false);
                                dfuDialog.setCanceledOnTouchOutside(false);
                                dfuDialog.setTitle(getString(R.string.dfu_progress));
                                dfuDialog.setMessage(getString(R.string.wait_for_download));
                                dfuDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                dfuDialog.setIndeterminate(true);
                                dfuDialog.show();
                                retrieveFirmwareUpdate();
                            }
                        }).show();
            }
        });
        dfuContainer = view.findViewById(R.id.dfuContainer);
        // The update section is shown only when the tag has a non-empty update URL and the stored
        // map lacks this id with the same order id. For example, a stored 7 with a tag order of 7
        // hides it; a tag order of 8 shows it.
        if (smartTag.getFirmwareUpdateUrl() != null && !smartTag.getFirmwareUpdateUrl().isEmpty()) {
            Map<String, Long> dfuVerificationMap = SharedPrefUtils.getCompletedDfu(getContext());
            if (!dfuVerificationMap.containsKey(smartTag.getId()) || !dfuVerificationMap.get(smartTag.getId()).equals(smartTag.getFirmwareUpdateOrderId())) {
                dfuContainer.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Chooses one of four paths. A completed update shows the finished dialog; a running update
     * shows its progress again; update mode fetches firmware; otherwise it connects the config
     * service.
     */
    @Override
    public void onResume() {
        super.onResume();
        hasPaused = false;
        if (!dfuCompletedSuccessfully) {
            if (!startedDfu) {
                if (isDfuMode) {
                    // In update mode it fetches firmware straight away, without starting the
                    // config service.
                    dfuDialog = new ProgressDialog(getContext());
                    dfuDialog.setCancelable(false);
                    dfuDialog.setCanceledOnTouchOutside(false);
                    dfuDialog.setTitle(getString(R.string.dfu_progress));
                    dfuDialog.setMessage(getString(R.string.wait_for_download));
                    dfuDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dfuDialog.setIndeterminate(true);
                    dfuDialog.show();
                    retrieveFirmwareUpdate();
                } else {
                    // The flag keeps the receiver from being registered twice.
                    if (!isConfigServiceBroadcastRegistered) {
                        isConfigServiceBroadcastRegistered = true;
                        LocalBroadcastManager.getInstance(getContext()).registerReceiver(serviceBroadcastReceiver, filter);
                    }
                    Intent service = new Intent(getContext(), SmartTagConfigurationService.class);
                    // The device goes to the service as an extra. startService runs before
                    // bindService with flags 0, which does not create the service on its own, so
                    // the bind attaches to the started one.
                    service.putExtra("br.com.ixdato.devtrack.EXTRA_DATA", device);
                    getContext().startService(service);
                    bound = true;
                    getContext().bindService(service, serviceConnection, 0);
                    // Cancel while connecting closes the connection and goes back. showDialog
                    // later replaces this button with one that does nothing.
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mBinder != null)
                                mBinder.disconnectAndClose();
                            executeBack();
                        }
                    });
                    progressDialog.setTitle(getString(R.string.connecting_dialog_title));
                    progressDialog.setMessage(getString(R.string.connecting_dialog_message));
                    progressDialog.show();
                }
            } else if (dfuDialog != null && !dfuDialog.isShowing()) {
                dfuDialog.show();
            }
        } else {
            // The update finished while the fragment had no activity, so the result is shown now,
            // and OK goes back.
            dfuContainer.setVisibility(View.GONE);
            dfuAlertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.dfu_finished_title)
                    .setMessage(R.string.dfu_finished)
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dfuAlertDialog.dismiss();
                            executeBack();
                        }
                    }).show();
        }
    }

    /**
     * Tears down the alerts, the Bluetooth connection, the receiver, the binding, the pending HTTP
     * call, the service and both progress dialogs. The DFU listener stays registered until
     * onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        hasPaused = true;
        if (alertDialog != null)
            alertDialog.dismiss();
        if (dfuAlertDialog != null)
            dfuAlertDialog.dismiss();
        // Disconnects through the binder before unbinding, while the binder is still held.
        if (mBinder != null)
            mBinder.disconnectAndClose();
        if (isConfigServiceBroadcastRegistered) {
            isConfigServiceBroadcastRegistered = false;
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(serviceBroadcastReceiver);
        }
        if (bound) {
            getContext().unbindService(serviceConnection);
            bound = false;
        }
        if (okCall != null) {
            okCall.cancel();
        }
        Intent service = new Intent(getContext(), SmartTagConfigurationService.class);
        getContext().stopService(service);
        dismissDialog();
        if (dfuDialog != null && dfuDialog.isShowing()) {
            dfuDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag keeps the listener from being unregistered when it was never registered.
        if (isDfuProgressListenerRegistered) {
            DfuServiceListenerHelper.unregisterProgressListener(getContext(), mDfuProgressListener);
            isDfuProgressListenerRegistered = false;
        }
        // A non-null map here holds a completion that was not cleared by a successful server
        // report, so it is kept for onCreateView's check.
        if (dfuMap != null)
            SharedPrefUtils.saveCompletedDfu(getContext(), dfuMap);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setOnBackPressedListener(this);
    }

    /**
     * Does nothing when the dialog is already up, so the first title and message stay. Otherwise
     * it swaps the cancel button for one that does nothing before showing the dialog.
     */
    private void showDialog(String title, String message) {
        if (!progressDialog.isShowing()) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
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
     * Closes the shared progress dialog when it is showing; calling it when nothing is shown is
     * harmless.
     */
    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows at most one alert at a time. With previousActivity true, the alert cannot be dismissed
     * and its button goes back; with false, it can be cancelled and its button does nothing.
     */
    private void showAlertBox(String title, String message, boolean previousActivity) {
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = null;
            if (previousActivity) {
                alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                executeBack();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    @Override
    public void unlockBeacon(byte[] lockCode) {
        // A typed code is written the same way as a derived one; an ACTION_LOCK or a GATT error
        // broadcast follows.
        mBinder.writeLock(lockCode);
    }

    @Override
    public void cancelUnlockBeacon() {
        executeBack();
    }

    @Override
    public void executeBack() {
        // Replaces this fragment with the info screen for the current tag, whose update fields may
        // have been cleared by a successful report. While paused it does nothing.
        if (!hasPaused) {
            SmartTagInfoFragment fragment = new SmartTagInfoFragment();
            Bundle bundleForContent = new Bundle();
            bundleForContent.putParcelable("smartTag", smartTag);
            fragment.setArguments(bundleForContent);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, "smartTagInfoTag")
                    .commit();
        }
    }

    private void startDfu(final File file) {
        // Only the dialog text update is posted through runOnUiThread, because this can run from
        // the download callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dfuDialog.setMessage(getString(R.string.dfu_initiating));
            }
        });
        // Stops config service broadcasts from reaching this fragment once the update begins.
        if (isConfigServiceBroadcastRegistered) {
            isConfigServiceBroadcastRegistered = false;
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(serviceBroadcastReceiver);
        }
        // The listener is registered on every call, before the start check below.
        DfuServiceListenerHelper.registerProgressListener(getContext(), mDfuProgressListener);
        isDfuProgressListenerRegistered = true;
        // While an update is already running, a second call only registers the listener again.
        if (!startedDfu) {
            // Outside update mode, the connected tag is first asked through the binder to switch
            // into update state. A false result shows the no-support alert and the library is not
            // started.
            if (!isDfuMode && !mBinder.changeToFirmwareUpdateState()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dfuDialog.dismiss();
                        showAlertBox(getString(R.string.error),
                                getString(R.string.no_dfu_support), true);
                    }
                });
            } else {
                startedDfu = true;
                // The library is aimed at the tag's address and name, given the temp zip as a file
                // URI, and run by DfuService.
                final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                        .setDeviceName(device.getName())
                        .setKeepBond(false)
                        .setForceDfu(true)
                        .setDisableNotification(true)
                        .setPacketsReceiptNotificationsEnabled(false)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                Uri uri = Uri.fromFile(file);
                starter.setZip(uri);
                starter.start(getContext(), DfuService.class);
            }
        }
    }

    private void retrieveFirmwareUpdate() {
        try {
            // Called from onResume or a dialog click. An IOException thrown here surfaces before
            // any response, so the toast is shown directly.
            okCall = HttpRequestUtils.getWithCredentials(smartTag.getFirmwareUpdateUrl(), token, callback);
        } catch (IOException e) {
            if (dfuDialog != null && dfuDialog.isShowing())
                dfuDialog.dismiss();
            Toast.makeText(getContext(), R.string.couldnt_get_dfu,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the update flags. If the fragment still has an activity, it hides the update section
     * and shows the finished dialog on the UI thread. Otherwise it sets dfuCompletedSuccessfully
     * so onResume shows that dialog later.
     */
    private void informSuccessfulDfu() {
        startedDfu = false;
        isDfuMode = false;
        if (getActivity() != null && getContext() != null) {
            dfuDialog.dismiss();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dfuContainer.setVisibility(View.GONE);
                    dfuAlertDialog = new AlertDialog.Builder(getContext())
                            .setTitle(R.string.dfu_finished_title)
                            .setMessage(R.string.dfu_finished)
                            .setCancelable(false)
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dfuAlertDialog.dismiss();
                                    executeBack();
                                }
                            }).show();
                }
            });
        } else {
            dfuCompletedSuccessfully = true;
        }
    }
}
