/*
 * Guides the user through sending a Wi-Fi network and an MQTT engine to a scanner, and it must be
 * hosted by MainActivity. In step 0 the user sets the network, typed or picked from a scan or
 * taken from the scanner's stored config or the project, and picks an engine from a spinner. Step
 * 1 opens a scanner picker, and its choice starts ConnectTask, which joins the scanner's open
 * "DEV-" access point and registers a ScannerWifiReceiver on a HandlerThread. When the receiver
 * reports the connection, scannerWifiConnected sends the configuration JSON through
 * ConfigRequestTask. The reply reaches ResponseTask, which rejoins the phone's saved networks and
 * shows the result. A 45-second CountDownTimer ends the attempt as a failure if no reply arrives,
 * and currentStep decides what the Previous, Next and back actions do.
 */
package br.com.ixdato.devtrack.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.interfaces.CustomMqttListener;
import br.com.ixdato.devtrack.interfaces.JSONRequestListener;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.interfaces.OnNetworkSelectedListener;
import br.com.ixdato.devtrack.interfaces.OnScannerSelectedListener;
import br.com.ixdato.devtrack.interfaces.OnScannerWifiListener;
import br.com.ixdato.devtrack.models.Engine;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.models.Scanner;
import br.com.ixdato.devtrack.receivers.ScannerWifiReceiver;
import br.com.ixdato.devtrack.tasks.ConfigRequestTask;
import br.com.ixdato.devtrack.utils.HttpRequestUtils;
import br.com.ixdato.devtrack.utils.SecurePreferences;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard that sends a network and engine configuration to a scanner over its own access point.
 * currentStep holds the step: 0 network and engine fields, 1 instructions, 2 configuring, 3
 * finished.
 */
public class ConfigWizardFragment extends Fragment
        implements OnBackPressedListener, OnScannerSelectedListener, JSONRequestListener,
        OnScannerWifiListener, OnNetworkSelectedListener, CustomMqttListener {

    public static final String CONFIG_WIZARD_TAG = "configWizardTag";
    private SecurePreferences preferences;
    private ProgressBar progressBar;
    private TextView detailsText, configurationTitle, progressOne, progressTwo,
            progressThree, progressFour;
    /**
     * Parses the scanner's reply off the main thread; created in onResponse and cleared in its own
     * onPostExecute.
     */
    private ResponseTask responseTask;
    private Drawable blueProgressCircle, grayProgressCircle;
    /**
     * Created by selectedScanner, then set back to null once its onPostExecute, or onResume, has
     * registered the connection receiver.
     */
    private ConnectTask connectTask;
    private CheckBox serverSsidCheckbox;
    /**
     * Created in setConfigurationProgress. onPause cancels it and onResume starts it again with
     * the full 45 seconds, so pausing lengthens the wait. A reply, or Wi-Fi found off, cancels it.
     */
    private CountDownTimer configuringTimer;
    private EditText password, networkText;
    private LinearLayout mqttServerContainer, serverSsidContainer, passwordParent;
    private RelativeLayout ssidParent;
    private MenuItem nextButton, previousButton;
    /**
     * When prevScanner comes from the arguments, its stored config may supply the network, and
     * leaving the wizard returns to that scanner's info screen. selectedScanner is the one chosen
     * in the step 1 dialog.
     */
    private Scanner prevScanner, selectedScanner;
    private Spinner mqttServerSpinner;
    /**
     * Package-private; created in ConnectTask.onPostExecute or onResume, and unregistered in
     * scannerWifiConnected or onDestroy.
     */
    ScannerWifiReceiver wifiConnectionReceiver;
    // The thread the connection receiver runs on, quit once the receiver is unregistered.
    private HandlerThread handlerThread;
    private Project project;
    private Engine selectedEngine;
    /**
     * isScannerConnected makes scannerWifiConnected act once per attempt. ConnectTask resets it to
     * false before calling reconnect.
     */
    private boolean wifiEnabled, isScannerConnected;
    private ProgressDialog progressDialog;
    private BroadcastReceiver wifiScanReceiver;
    private WifiManager wifiManager;
    private WifiInfo connectionInfo;
    /**
     * setConfigurationFields sets 0, setInstructions 1, setConfigurationProgress 2 and setFinished
     * 3. The navigation listener and executeBack branch on this value.
     */
    private int currentStep = 0;
    /**
     * SSIDs from the latest scan, with scanner access points left out; onReceive appends to it, so
     * each refresh swaps in a fresh list first.
     */
    private ArrayList<String> scannedNetworks = new ArrayList<>();
    /**
     * Milliseconds before a configuration attempt with no reply is reported as a timeout.
     */
    private static final Long CONFIGURATION_TIMEOUT = 45_000L;
    /**
     * Set in onPause and cleared in onResume; while it is set, scannerWifiConnected ignores
     * connection events, and onResume checks the current network again.
     */
    private boolean isPaused = false;
    /**
     * selectedScannerName is "DEV-" plus the lowercased Wi-Fi id and is matched against the
     * current SSID in onResume. serverSsid and serverPassword come from the "wifi" object of the
     * scanner's stored config.
     */
    private String selectedScannerName, serverSsid, serverPassword;
    /**
     * Lets the first tap on the network list keep the saved password that was filled in; later
     * taps clear it.
     */
    private boolean hasSelectedFirstSsid = false;
    /**
     * True when the scanner's config or the project supplies a network; only then does step 0 show
     * the override checkbox.
     */
    private boolean hasServerNetworkConfig = false;
    /**
     * True means the typed network and password are sent. It starts true and turns false when a
     * stored network exists, then follows the checkbox.
     */
    private boolean isOverridingServerSsid = true;
    /**
     * Engines that have a host, in spinner order shifted by one, because spinner position 0 is the
     * prompt.
     */
    private List<Engine> engineList = new ArrayList<>();
    /**
     * True only for a non-development project with exactly one engine that has a host; that engine
     * is preselected and the spinner is hidden.
     */
    private Boolean isSingleEngineProject = false;

    /**
     * Reads the optional "scanner" argument and takes the project from MainActivity. It points the
     * toolbar arrow at executeBack and opens the encrypted preferences that onCreateView reads the
     * saved password from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        //Define title for this activity
        getActivity().setTitle(R.string.wizard_activity_title);

        if (getArguments() != null && !getArguments().isEmpty()) {
            if (getArguments().containsKey("scanner")) {
                prevScanner = getArguments().getParcelable("scanner");
            }
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        project = mainActivity.getSelectedProject();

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

        // The instance id keys SecurePreferences, so a password is read back with the same id it
        // was written with.
        String iid = InstanceID.getInstance(getContext()).getId();
        preferences = new SecurePreferences(getContext(), "my-preferences", iid, true);

        // Matches only the release string "6.0" exactly, so "6.0.1" does not match. When the app
        // cannot write system settings, this opens the screen where the user can grant that.
        if (Build.VERSION.RELEASE.equals("6.0") &&
                !Settings.System.canWrite(getContext())) {
            Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            goToSettings.setData(Uri.parse("package:" + getActivity().getPackageName()));
            startActivity(goToSettings);
        }
    }

    /**
     * Binds the views, fills in the saved network, works out whether a stored network exists,
     * builds the engine spinner and starts the first Wi-Fi scan. Step 0 appears only when the scan
     * receiver calls setConfigurationFields; until then Next is disabled and "loading" is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.config_wizard_layout, container, false);

        // Load the progress step drawables
        if (getActivity() != null && getResources() != null) {
            blueProgressCircle = ResourcesCompat.getDrawable(getResources(), R.drawable.blue_progress_circle, null);
            grayProgressCircle = ResourcesCompat.getDrawable(getResources(), R.drawable.gray_progress_circle, null);
        }

        detailsText = rootView.findViewById(R.id.detailsText);
        progressOne = rootView.findViewById(R.id.progressOne);
        progressTwo = rootView.findViewById(R.id.progressTwo);
        progressThree = rootView.findViewById(R.id.progressThree);
        progressFour = rootView.findViewById(R.id.progressFour);
        password = rootView.findViewById(R.id.password);
        // Local, but the navigation listener captures it to decide whether to keep the network and
        // password.
        CheckBox savePassword = rootView.findViewById(R.id.checkboxPassword);
        ssidParent = rootView.findViewById(R.id.ssidParent);
        passwordParent = rootView.findViewById(R.id.passwordParent);
        progressBar = rootView.findViewById(R.id.progressBar);
        BottomNavigationView bottomNavView = rootView.findViewById(R.id.bottomNavigation);

        // Relies on the menu order: item 0 is Previous and item 1 is Next.
        Menu menu = bottomNavView.getMenu();
        previousButton = menu.getItem(0);
        nextButton = menu.getItem(1);

        networkText = rootView.findViewById(R.id.network);
        serverSsidContainer = rootView.findViewById(R.id.serverSsid);
        serverSsidCheckbox = rootView.findViewById(R.id.checkboxServerSsid);
        mqttServerContainer = rootView.findViewById(R.id.mqttServer);
        mqttServerSpinner = rootView.findViewById(R.id.mqttServerSpinner);
        ImageView clearEngine = rootView.findViewById(R.id.clearEngine);

        // Checked means the typed network overrides the stored one. Unchecked hides the inputs and
        // shows the network that will be sent instead: the scanner's own serverSsid if it has one,
        // otherwise the project's.
        serverSsidCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordParent.setVisibility(View.VISIBLE);
                    ssidParent.setVisibility(View.VISIBLE);
                    isOverridingServerSsid = true;
                    detailsText.setText(R.string.select_network_message);
                } else {
                    passwordParent.setVisibility(View.GONE);
                    ssidParent.setVisibility(View.GONE);
                    isOverridingServerSsid = false;
                    String text;
                    if (serverSsid == null || serverSsid.isEmpty()) {
                        text = getString(R.string.override_server_network) + " " +
                                getString(R.string.project_defined_network) + "\n\n" +
                                getString(R.string.network) + ": " + project.getSsid();
                    } else {
                        text = getString(R.string.override_server_network) + ".\n\n" +
                                getString(R.string.network) + ": " + serverSsid;
                    }
                    setTextAfterColonAsBold(text);
                }
            }
        });

        // The password comes from encrypted preferences and the network name from plain shared
        // preferences. The save box starts checked only when a network name was saved.
        String savedNetworkPass = preferences.getString("password");
        String savedNetwork = SharedPrefUtils.getNetwork(getContext());

        if (savedNetwork != null && !savedNetwork.isEmpty()) {
            networkText.setText(savedNetwork);
            savePassword.setChecked(true);
            if (savedNetworkPass != null && !savedNetworkPass.equals("")) {
                password.setText(savedNetworkPass);
            }
        }

        configurationTitle = rootView.findViewById(R.id.configurationTitle);
        configurationTitle.setText(R.string.select_network);

        nextButton.setEnabled(false);
        detailsText.setText(R.string.loading);

        progressBar.setVisibility(View.VISIBLE);

        if (getActivity() != null) {
            wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        // A stored config without a '{' holds no JSON object and counts as none.
        if (prevScanner != null && prevScanner.getConfigJson() != null && prevScanner.getConfigJson().contains("{")) {
            //get the configured SSID for server
            try {
                //strip anything outside the outermost braces of the json
                String configuration = prevScanner.getConfigJson();
                // Keeps the span from the first '{' to the last '}' inclusive, so text such as `ok
                // {"wifi":{"ssid":"Lab"}} ` becomes `{"wifi":{"ssid":"Lab"}}`.
                JSONObject configObject = new JSONObject(configuration.substring(configuration.indexOf("{"), configuration.lastIndexOf("}") + 1));

                // Any "wifi" object marks the stored network as in use, even one without "ssid";
                // serverSsid then stays null and scannerWifiConnected falls back to the project's
                // network.
                if (configObject.has("wifi")) {
                    JSONObject configWifi = configObject.getJSONObject("wifi");
                    if (configWifi.has("ssid")) {
                        serverSsid = configWifi.getString("ssid");
                    }
                    if (configWifi.has("password")) {
                        serverPassword = configWifi.getString("password");
                    }
                    isOverridingServerSsid = false;
                    hasServerNetworkConfig = true;
                }
            } catch (JSONException e) {
                // On a parse failure both flags keep their defaults, so the user must type a
                // network.
                Log.e("SCANNERCONFIG", "Failed to parse SSID from scanner config JSON.");
            }
        } else if (project.getSsid() != null && !project.getSsid().isEmpty()) {
            // With no usable scanner config, a non-empty project SSID counts as the stored
            // network.
            isOverridingServerSsid = false;
            hasServerNetworkConfig = true;
        }

        // Spinner layout: position 0 is the prompt, positions 1 to n map to engineList, and
        // development projects add a custom entry at n+1.
        List<String> engineModels = new ArrayList<>();
        engineModels.add(getString(R.string.choose_an_engine));

        for (Engine engine : project.getEngines()) {
            // Engines without a host are left out of both lists, which keeps spinner positions and
            // engineList indices aligned.
            if (engine.getHost() != null) {
                engineList.add(engine);
                engineModels.add(engine.getModel() + " (" + engine.getHost() + ")");
            }
        }

        if (project.isDevelopment()) {
            engineModels.add(getString(R.string.custom_engine));
        }
        else if (engineList.size() == 1) {
            // For example, a non-development project with engines A (with host) and B (no host)
            // gets engineList [A], and A is selected without a choice.
            selectedEngine = engineList.get(0);
            isSingleEngineProject = true;
        }

        // Only the prompt is left, so there is no engine with a host and no custom option, and the
        // wizard is left.
        if (engineModels.size() == 1) {
            backToFragment();
            Toast.makeText(getContext(), R.string.no_engine_with_host, Toast.LENGTH_LONG).show();
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                engineModels);

        mqttServerSpinner.setAdapter(spinnerAdapter);
        mqttServerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With two engines, positions 1 and 2 map to engineList[0] and engineList[1].
                // Position 3, equal to size + 1, exists only in development projects and opens the
                // custom engine dialog, whose result comes back through customMqtt.
                if (position == 0) {
                    selectedEngine = null;
                } else if (engineList.size() + 1 != position) {
                    selectedEngine = engineList.get(position - 1);
                } else {
                    CustomMqttDialogFragment dialogFragment = CustomMqttDialogFragment.newInstance();
                    dialogFragment.show(getActivity().getSupportFragmentManager(), null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starting on the prompt means a multi-engine project must pick an engine before Next
        // passes step 0.
        mqttServerSpinner.setSelection(0);

        clearEngine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back to the prompt makes the spinner listener clear selectedEngine.
                mqttServerSpinner.setSelection(0);
            }
        });

        // The scan starts before the receiver is registered. Its results fill scannedNetworks and
        // leave the loading state through setConfigurationFields.
        wifiManager.startScan();
        wifiScanReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent intent) {
                // A project with no scanner list sends the user back straight away.
                if (project.getScanners() != null) {
                    // From Android M on, a missing coarse location permission, or an empty result
                    // list, which is treated as location being unavailable, sends the user back.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(c, R.string.location_permission_needed, Toast.LENGTH_SHORT).show();
                            backToFragment();
                            return;
                        } else if (wifiManager.getScanResults().size() == 0) {
                            Toast.makeText(c, R.string.location_needed, Toast.LENGTH_SHORT).show();
                            backToFragment();
                            return;
                        }
                    }
                    List<String> scannersFound = new ArrayList<>();
                    // add networks in range, except for scanners
                    for (ScanResult scan : wifiManager.getScanResults()) {
                        String ssid = scan.SSID;
                        String ssidUpper = ssid.toUpperCase();
                        // Case-insensitive match, so an access point named "Dev-x1" is left out of
                        // the network list, while a name like "Office" is added unchanged.
                        if (ssidUpper.startsWith("DEV-")) {
                            String scannerFound = ssidUpper.substring("DEV-".length());
                            scannersFound.add(scannerFound);
                        } else {
                            scannedNetworks.add(ssid);
                        }
                    }
                    // Every batch of results, including a manual refresh, puts the wizard back
                    // into step 0.
                    setConfigurationFields();

                    // The progress dialog exists only after a showNetworks tap, so the network
                    // picker opens on refreshes and not on the first scan.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        NetworkListDialogFragment dialogFragment = NetworkListDialogFragment.newInstance(scannedNetworks);
                        dialogFragment.show(getActivity().getSupportFragmentManager(), null);
                    }

                    try {
                        // The receiver unregisters itself after one batch; showNetworks registers
                        // it again. If it is already unregistered, the IllegalArgumentException is
                        // only logged.
                        if (wifiScanReceiver != null) {
                            getContext().unregisterReceiver(wifiScanReceiver);
                        }
                    } catch (IllegalArgumentException e){
                        Log.d("unregister wifiReceiver", e.toString());
                    }

                } else {
                    Toast.makeText(c, R.string.no_scanners_in_project, Toast.LENGTH_SHORT).show();
                    backToFragment();
                }
            }
        };

        if (getActivity() != null) {
            getActivity().registerReceiver(wifiScanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }

        // The listener always returns false, so neither item stays shown as selected. The block
        // that saves or clears the password runs after every tap, whatever the step.
        bottomNavView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.previousButton:
                                // Previous leaves the wizard from step 0 and returns to the fields
                                // from step 1; step 2 disables it, and step 3 does nothing.
                                if (currentStep == 0) {
                                    backToFragment();
                                } else if (currentStep == 1) {
                                    setConfigurationFields();
                                }
                                break;
                            case R.id.nextButton:
                                if (currentStep == 0) {
                                    if (networkText.getText() != null) {
                                        String ssidText = networkText.getText().toString();

                                        // The typed network is needed only when it overrides the
                                        // scanner's or the project's one; otherwise it is hidden.
                                        if (isOverridingServerSsid && ssidText.length() == 0) {
                                            Toast.makeText(getContext(), R.string.no_network_provided, Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                        // An engine is required even when one was preselected for
                                        // a single-engine project.
                                        if (selectedEngine == null) {
                                            Toast.makeText(getContext(), R.string.select_engine, Toast.LENGTH_SHORT).show();
                                            return false;
                                        }

                                        setInstructions();
                                    }
                                } else if (currentStep == 1) {
                                    //when launching the dialog, send the previous scanner MAC_WIFI id
                                    ScannerSelectionDialogFragment dialogFragment = ScannerSelectionDialogFragment.newInstance(project,
                                            (prevScanner != null) ? prevScanner.getIdMacWifi() : "");
                                    // The dialog reports the chosen scanner through
                                    // selectedScanner, which starts ConnectTask. An empty id is
                                    // passed when the wizard was not opened from a scanner.
                                    dialogFragment.show(getActivity().getSupportFragmentManager(), null);

                                } else if (currentStep == 3) {
                                    // In step 3 Next is titled Finish and leaves the wizard.
                                    backToFragment();
                                }
                                break;
                        }

                        // When saving is on, the network is stored only if it is non-empty, and an
                        // empty password is stored as "". When saving is off, both are wiped.
                        if (savePassword.isChecked()) {
                            if (networkText.getText() != null && networkText.getText().length() > 0) {
                                SharedPrefUtils.saveNetwork(getContext(), networkText.getText().toString());
                            }

                            if (password.getText() != null && password.getText().length() > 0) {
                                preferences.put("password", password.getText().toString());
                            } else {
                                preferences.put("password", "");
                            }
                        } else {
                            preferences.put("password", "");
                            SharedPrefUtils.saveNetwork(getContext(), "");
                        }

                        return false;
                    }
                }
        );

        ImageView showNetworks = rootView.findViewById(R.id.showNetworks);
        showNetworks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear the network field, and the password field after the first selection
                networkText.setText("");
                // The first refresh keeps the saved password that was filled in; later ones clear
                // it because it belonged to a network picked earlier.
                if (hasSelectedFirstSsid) {
                    password.setText("");
                }
                hasSelectedFirstSsid = true;

                // show progress while the network list is refreshed
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle(R.string.updating);
                progressDialog.setMessage(getString(R.string.refreshing_network_list));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getContext().unregisterReceiver(wifiScanReceiver);
                                progressDialog.dismiss();
                            }
                        });
                progressDialog.show();

                // A fresh list is needed because onReceive appends to it.
                scannedNetworks = new ArrayList<>();
                wifiManager.startScan();
                // Registered again because the receiver unregisters itself after each batch.
                getActivity().registerReceiver(wifiScanReceiver,
                        new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Routes the activity's back press to executeBack.
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setOnBackPressedListener(this);
    }

    /**
     * Unregisters both receivers, each in its own try, so one that is not registered does not stop
     * the other. The HandlerThread is quit only together with the connection receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (wifiScanReceiver != null) {
                getContext().unregisterReceiver(wifiScanReceiver);
            }
        } catch (IllegalArgumentException e){
            Log.d("unregister wifiReceiver", e.toString());
        }

        try {
            if (wifiConnectionReceiver != null) {
                getContext().unregisterReceiver(wifiConnectionReceiver);
                // quitSafely lets the thread handle messages already due before its looper stops.
                handlerThread.quitSafely();
                Log.d("connectReceiver", "unregistered");
            }
        } catch (IllegalArgumentException e){
            Log.d("unregister receiver", e.toString());
        }
    }

    /**
     * Mirrors Previous, except that step 3 also leaves; back is ignored in step 2.
     */
    @Override
    public void executeBack() {
        if (currentStep == 0 || currentStep == 3) {
            backToFragment();
        } else if (currentStep == 1) {
            setConfigurationFields();
        }
    }

    /**
     * Stores the scanner and builds the access point name that onResume checks. For example, id
     * "AB12" gives "DEV-ab12". It then starts ConnectTask.
     */
    @Override
    public void selectedScanner(Scanner scanner) {
        selectedScanner = scanner;
        selectedScannerName = "DEV-" + scanner.getIdMacWifi().toLowerCase();

        connectTask = new ConnectTask();
        connectTask.execute();
    }

    /**
     * Sends the configuration once per attempt, and not while paused; onResume calls this again
     * when the phone is already on the scanner's network. The values sent follow the same override
     * rule as step 0.
     */
    @Override
    public void scannerWifiConnected() {
        if (!isScannerConnected && !isPaused) {
            isScannerConnected = true;
            String ssidText;
            String passwordText;

            //use the typed network when overriding, otherwise the scanner's or the project's network
            if (isOverridingServerSsid) {
                ssidText = networkText.getText().toString();
                // An empty typed network shows a message and sends nothing.
                if (ssidText.length() == 0) {
                    Toast.makeText(getContext(), R.string.no_network_provided, Toast.LENGTH_SHORT).show();
                    return;
                }
                passwordText = password.getText().toString();
            } else {
                // With no network from the scanner's config, the project's network and password
                // are used.
                if (serverSsid != null) {
                    ssidText = serverSsid;
                    passwordText = serverPassword;
                } else {
                    ssidText = project.getSsid();
                    passwordText = project.getPassword();
                }
            }

            // A null object means no configuration could be built; nothing is sent, and the timer
            // will end the attempt.
            JSONObject object = HttpRequestUtils.generateConfigurationJson(selectedScanner,
                    selectedEngine, ssidText, passwordText);

            if (object != null) {
                ConfigRequestTask task = new ConfigRequestTask(this);
                // ConfigRequestTask receives this fragment as its listener and hands the reply to
                // onResponse. The arguments are the method, the "config" path and the JSON body.
                task.execute("PUT", "config", object.toString());
            } else {
                Toast.makeText(getContext(), R.string.inappropriate_config, Toast.LENGTH_SHORT).show();
            }
            try {
                // Unregisters after the first connection so later network changes do not send the
                // config again, and stops the receiver's thread.
                getContext().unregisterReceiver(wifiConnectionReceiver);
                handlerThread.quitSafely();
                Log.d("connectReceiver", "unregistered");
            } catch (IllegalArgumentException e){
                Log.d("unregister receiver", e.toString());
            }
        }
    }

    /**
     * onPreExecute moves the UI to step 2 and starts the timeout on the main thread.
     * doInBackground switches Wi-Fi to the scanner. onPostExecute registers the connection
     * receiver unless the task was cancelled.
     */
    private class ConnectTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            setConfigurationProgress();
         }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // wifiEnabled is false only when doInBackground found Wi-Fi off. The user is returned
            // to step 0, without the timeout and with Previous, and the flag is reset for the next
            // attempt.
            if (!wifiEnabled) {
                Toast.makeText(getContext(), R.string.enable_wifi, Toast.LENGTH_SHORT).show();
                // The timer was created by onPreExecute, so it exists here.
                configuringTimer.cancel();
                previousButton.setEnabled(true);
                setConfigurationFields();
                wifiEnabled = true;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String scannerWifi = "DEV-" + selectedScanner.getIdMacWifi().toLowerCase();

            // Disconnects first so the reconnect below joins the enabled scanner network.
            wifiManager.disconnect();
            boolean found = false;

            // A null configured-network list is treated as Wi-Fi being off. cancel(true) makes
            // onCancelled run instead of onPostExecute.
            if (wifiManager.getConfiguredNetworks() == null) {
                wifiEnabled = false;
                this.cancel(true);
            } else {
                // if it's already in the network config list, enable; otherwise, disable
                for (WifiConfiguration wifi : wifiManager.getConfiguredNetworks()) {
                    // WifiConfiguration.SSID holds the name in double quotes, hence the format.
                    // Every other saved network is disabled so the phone cannot rejoin one of them
                    // instead.
                    if (wifi.SSID != null && wifi.SSID.equals(String.format("\"%s\"", scannerWifi))) {
                        found = true;
                        wifiManager.enableNetwork(wifi.networkId, true);
                    } else {
                        wifiManager.disableNetwork(wifi.networkId);
                    }
                }

                // "scannerWifi" wifi is not in previous network configurations, so we add
                if (!found) {
                    // Adds the scanner's access point as an open network. addNetwork returns -1 on
                    // failure, in which case only the reconnect below is attempted.
                    WifiConfiguration wifiConfiguration = new WifiConfiguration();
                    wifiConfiguration.SSID = String.format("\"%s\"", scannerWifi);
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    Integer networkId = wifiManager.addNetwork(wifiConfiguration);
                    if (networkId >= 0) {
                        wifiManager.enableNetwork(networkId, true);
                    }
                }

                // Reset before reconnecting so the coming connection event is handled.
                isScannerConnected = false;
                wifiManager.reconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread. Giving registerReceiver a handler on the new thread makes
            // the receiver's onReceive run there and not on the main thread.
            if (!this.isCancelled()) {
                connectTask = null;
                wifiConnectionReceiver = new ScannerWifiReceiver(ConfigWizardFragment.this);
                // the receiver runs on its own background thread
                handlerThread = new HandlerThread("ht");
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());
                getActivity().registerReceiver(wifiConnectionReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION), null, handler);
            }
        }
    }

    @Override
    public void onResponse(String response) {
        // Parsing the reply and restoring Wi-Fi happen in ResponseTask, off the main thread.
        Log.d("Config response", response);
        responseTask = new ResponseTask();
        responseTask.execute(response);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        if (configuringTimer != null) {
            configuringTimer.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;

        // Resuming mid-configuration restarts the timer and checks whether the phone joined the
        // scanner's network while the app was away.
        if (currentStep == 2) { //when user is waiting configuration result
            if (configuringTimer != null) {
                configuringTimer.start();
            }

            connectionInfo = wifiManager.getConnectionInfo();
            String currentNetwork = null;

            if ((connectionInfo != null) && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                currentNetwork = connectionInfo.getSSID();
            }

            // getSSID returns the name in quotes, so contains is used. For example, "\"DEV-ab12\""
            // contains "DEV-ab12".
            if (currentNetwork != null && currentNetwork.contains(selectedScannerName)) {
                scannerWifiConnected(); //user may have came back to app after connecting to selected scanner
            }
            else {
                // add the scanner network and try to connect to it
                WifiConfiguration wifiConfiguration = new WifiConfiguration();
                // Otherwise adds the scanner's open network again, enables it and reconnects.
                wifiConfiguration.SSID = String.format("\"%s\"", selectedScannerName);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                Integer networkId = wifiManager.addNetwork(wifiConfiguration);
                if (networkId >= 0) {
                    wifiManager.enableNetwork(networkId, true);
                }
                wifiManager.reconnect();

                // Registers a connection receiver on a new thread only if none has been created
                // yet.
                if (wifiConnectionReceiver == null) {
                    connectTask = null;
                    wifiConnectionReceiver = new ScannerWifiReceiver(this);
                    handlerThread = new HandlerThread("ht");
                    handlerThread.start();
                    Handler handler = new Handler(handlerThread.getLooper());
                    getActivity().registerReceiver(wifiConnectionReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION), null, handler);
                }
            }
        }
    }

    /**
     * Gives the app's connections back to the phone's network: ScannerWifiReceiver bound the
     * process to the scanner's access point, and the Wi-Fi network it asked for back.
     */
    private void releaseScannerNetwork() {
        // From Android M on, bindProcessToNetwork(null) clears the process binding; older versions
        // use setProcessDefaultNetwork(null). The receiver then gives back the network it
        // requested.
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
        if (wifiConnectionReceiver != null) {
            wifiConnectionReceiver.releaseNetwork(getContext());
        }
    }

    /**
     * doInBackground restores Wi-Fi and parses the reply into the two fields. onPostExecute reads
     * them on the main thread, and AsyncTask makes those writes visible there.
     */
    private class ResponseTask extends AsyncTask {

        boolean responseSuccess;
        String messageError = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            wifiManager.disconnect();
            // The configured-network list is null while Wi-Fi is off.
            if (wifiManager.getConfiguredNetworks() != null) {
                for (WifiConfiguration wifi : wifiManager.getConfiguredNetworks()) {
                    // enableNetwork with false turns back on the networks ConnectTask disabled,
                    // without forcing any one of them.
                    wifiManager.enableNetwork(wifi.networkId, false);
                }
            }
            wifiManager.reconnect();
            releaseScannerNetwork();

            String response = (String) objects[0];
            // An empty or null reply counts as a failure with a generic message.
            if (response == null || response.isEmpty()) {
                responseSuccess = false;
                messageError = getString(R.string.failed_generating_response);
                return null;
            }

            try {
                // The reply is expected as {"success": boolean} plus "error" when success is
                // false. A missing key or malformed text throws, and the exception text is shown.
                JSONObject jsonObject = new JSONObject(response);
                responseSuccess = jsonObject.getBoolean("success");
                if (!responseSuccess) {
                    messageError = jsonObject.getString("error");
                }
            } catch (JSONException e) {
                responseSuccess = false;
                messageError = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The timer is cancelled so its onFinish cannot replace this result with a timeout.
            responseTask = null;
            setFinished(responseSuccess, messageError);
            configuringTimer.cancel();
        }
    }

    /**
     * Returns to ScannerInfoFragment with the same scanner when the wizard was opened from one,
     * and to the device list otherwise. It replaces the content frame and does nothing once the
     * fragment is detached.
     */
    private void backToFragment() {
        Fragment fragment;
        String fragmentTag;
        Bundle bundleForContent = new Bundle();

        if (prevScanner != null) {
            fragment = new ScannerInfoFragment();
            fragmentTag = "scannerInfoTag";
            bundleForContent.putParcelable("scanner", prevScanner);
            fragment.setArguments(bundleForContent);
        } else {
            fragment = new DeviceListFragment();
            fragmentTag = "deviceListTag";
        }

        if (getActivity() != null) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment, fragmentTag)
                    .commit();
        }
    }

    /**
     * Shows step 0: either the network inputs or the stored network in bold, the override checkbox
     * when a stored network exists, and the engine spinner unless the engine was preselected.
     */
    private void setConfigurationFields() {
        currentStep = 0;

        progressBar.setVisibility(View.INVISIBLE);

        configurationTitle.setText(R.string.select_network);

        if (isOverridingServerSsid) {
            detailsText.setText(R.string.select_network_message);
            ssidParent.setVisibility(View.VISIBLE);
            passwordParent.setVisibility(View.VISIBLE);
        }
        else {
            if (serverSsid == null || serverSsid.isEmpty()) {
                String text = getString(R.string.override_server_network) + " " +
                    getString(R.string.project_defined_network) + "\n\n" +
                    getString(R.string.network) + ": " + project.getSsid();
                setTextAfterColonAsBold(text);
            } else {
                String text = getString(R.string.override_server_network) + ".\n\n" +
                        getString(R.string.network) + ": " + serverSsid;
                setTextAfterColonAsBold(text);
            }
        }
        if (hasServerNetworkConfig) {
            serverSsidContainer.setVisibility(View.VISIBLE);
        }
        if (!isSingleEngineProject) { //engine spinner is only shown when there is a choice of engine
            mqttServerContainer.setVisibility(View.VISIBLE);
        }

        // Only the first of the four step circles is blue.
        progressOne.setBackground(blueProgressCircle);
        progressTwo.setBackground(grayProgressCircle);
        progressThree.setBackground(grayProgressCircle);
        progressFour.setBackground(grayProgressCircle);

        nextButton.setEnabled(true);
    }

    /**
     * Shows step 1: every input is hidden and Next, which opens the scanner picker, is enabled.
     */
    private void setInstructions() {
        currentStep = 1;

        detailsText.setText(R.string.configuration_instructions);
        ssidParent.setVisibility(View.GONE);
        mqttServerContainer.setVisibility(View.GONE);
        passwordParent.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        serverSsidContainer.setVisibility(View.GONE);

        progressOne.setBackground(grayProgressCircle);
        progressTwo.setBackground(blueProgressCircle);
        progressThree.setBackground(grayProgressCircle);

        nextButton.setEnabled(true);

        configurationTitle.setText(R.string.start_configuration);
    }

    /**
     * Shows step 2 and starts the timeout; ConnectTask.onPreExecute calls it, so selectedScanner
     * is already set.
     */
    private void setConfigurationProgress() {
        currentStep = 2;

        configurationTitle.setText(R.string.configuring);
        String scannerDetailsText = getString(R.string.configuring_wait) +
                "\n\n" + getString(R.string.scanner_selected) + selectedScanner.getMacWiFi();
        detailsText.setText(scannerDetailsText);
        progressBar.setVisibility(View.VISIBLE);
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        ssidParent.setVisibility(View.INVISIBLE);
        mqttServerContainer.setVisibility(View.GONE);
        passwordParent.setVisibility(View.INVISIBLE);
        serverSsidContainer.setVisibility(View.INVISIBLE);

        progressTwo.setBackground(grayProgressCircle);
        progressThree.setBackground(blueProgressCircle);
        progressFour.setBackground(grayProgressCircle);

        //Calls setFinished to return failure if configuration does not return any result
        configuringTimer = new CountDownTimer(CONFIGURATION_TIMEOUT,CONFIGURATION_TIMEOUT) {
            @Override
            public void onTick(long l) {
                //Not used
            }

            @Override
            public void onFinish() {
                // Skipped once the fragment is detached.
                if (getContext() != null && wifiManager != null) {
                    wifiManager.disconnect();
                    // The configured-network list is null while Wi-Fi is off.
                    if (wifiManager.getConfiguredNetworks() != null) {
                        // Enables every saved network without forcing one, as ResponseTask does,
                        // so the phone leaves the scanner's access point.
                        for (WifiConfiguration wifi : wifiManager.getConfiguredNetworks()) {
                            if (wifi != null) {
                                wifiManager.enableNetwork(wifi.networkId, false);
                            }
                        }
                    }
                    wifiManager.reconnect();
                    releaseScannerNetwork();

                    // Reports the timeout with the same failure screen as a failed reply.
                    setFinished(false, getString(R.string.configuration_timeout));
                }
            }
        }.start();
    }

    /**
     * Shows step 3 with the scanner's MAC and friendly name, followed by success text or the error
     * message.
     */
    private void setFinished(boolean success, String messageError) {
        currentStep = 3;

        configurationTitle.setText(R.string.finished_configuration);

        if (success) {
            String finishedText = "Scanner: " + selectedScanner.getMacWiFi();
            if (selectedScanner.getFriendlyName() != null && !selectedScanner.getFriendlyName().isEmpty()) {
                finishedText += " (" + selectedScanner.getFriendlyName() + ")";
            }
            finishedText += " " + getString(R.string.configured_successfully);
            detailsText.setText(finishedText);
        } else {
            String finishedText;
            // getString needs an attached fragment; when it is detached, only the MAC is shown.
            if ((getActivity() != null) && (getResources() != null)) {
                finishedText = getString(R.string.error_while_configuring) + selectedScanner.getMacWiFi();
            } else {
                finishedText = selectedScanner.getMacWiFi();
            }
            if (selectedScanner.getFriendlyName() != null && !selectedScanner.getFriendlyName().isEmpty()) {
                finishedText += " (" + selectedScanner.getFriendlyName() + ")";
            }
            finishedText += "\n" + messageError;
            detailsText.setText(finishedText);
        }

        progressBar.setVisibility(View.INVISIBLE);
        ssidParent.setVisibility(View.INVISIBLE);
        mqttServerContainer.setVisibility(View.GONE);
        passwordParent.setVisibility(View.INVISIBLE);
        serverSsidContainer.setVisibility(View.INVISIBLE);

        nextButton.setEnabled(true);
        // Next becomes Finish; in step 3 it calls backToFragment.
        nextButton.setTitle(R.string.finish);

        progressThree.setBackground(grayProgressCircle);
        progressFour.setBackground(blueProgressCircle);
    }

    @Override
    public void selectedNetwork(String network) {
        // Called by the network list dialog with the picked SSID.
        networkText.setText(network);
    }

    // makes the text after the first colon bold
    private void setTextAfterColonAsBold(String text) {
        // For "Network: Lab", the split gives "Network" and " Lab", so the bold span runs from 7
        // to 7 + 4 + 1 = 12 and covers the colon and the name. Only the part before a second colon
        // would be bold.
        SpannableStringBuilder boldText = new SpannableStringBuilder(text);
        String[] textArray = text.split(":");
        boldText.setSpan(new StyleSpan(Typeface.BOLD), textArray[0].length(), textArray[0].length() + textArray[1].length() + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        detailsText.setText(boldText);
    }

    @Override
    public void customMqtt(Engine engine) {
        if (engine == null) {
            mqttServerSpinner.setSelection(0);
        } else {
            selectedEngine = engine;
        }
    }
}
