/*
 * Shows the details of one scanner passed in the fragment arguments and, while the fragment is
 * resumed, follows that scanner's live messages through a bound MqttService, counting the distinct
 * BLE tags and Wi-Fi MACs it reports. onCreate binds to the service, and a subscription keyed by
 * the scanner's lowercase Wi-Fi id is made either when the binder arrives or in onResume. onPause
 * unsubscribes and unregisters the local broadcast receiver. The receiver dispatches on four
 * actions (operation status, seen tag, seen Wi-Fi and error) and updates the tagsSeen, wifiList
 * and hasSeenDevices state that it keeps between broadcasts. Back navigation, from the toolbar
 * arrow or from the activity's back listener, replaces the content with the device list.
 */
package br.com.ixdato.devtrack.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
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
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.models.Scanner;
import br.com.ixdato.devtrack.models.SmartTag;
import br.com.ixdato.devtrack.protocolBuffer.AdvertisementPacketProtos;
import br.com.ixdato.devtrack.protocolBuffer.WifiScanner;
import br.com.ixdato.devtrack.services.MqttService;
import br.com.ixdato.devtrack.utils.ParserUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;

public class ScannerInfoFragment extends Fragment implements OnBackPressedListener {
    public static final String SCANNER_INFO_TAG = "scannerInfoTag";
    /**
     * Set only from the arguments in onAttach. When it stays null, onCreateView skips every view
     * lookup, so the view fields below remain null.
     */
    Scanner scanner;
    private Project project;
    /**
     * Distinct tags keyed by BLE MAC. When a packet carries an address, only tags that belong to
     * the selected project are added. Its size is what bleSeen shows.
     */
    private ArrayList<SmartTag> tagsSeen = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView scannerOperation, bleSeen, wifiSeen;
    private LinearLayout wifiContainer, bleContainer;
    private MqttService.ServiceBinder mBinder;
    /**
     * Distinct hex MAC strings from Wi-Fi scan packets. Its size is what wifiSeen shows.
     */
    private ArrayList<String> wifiList = new ArrayList<>();
    /**
     * Becomes true on the first Wi-Fi packet that has a MAC. After that, a 7004 enable message no
     * longer re-shows the Wi-Fi container and progress bar.
     */
    private Boolean hasSeenDevices = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Reading the scanner in onAttach makes it available before onCreate and onCreateView run.
        if(getArguments() != null && !getArguments().isEmpty() && getArguments().containsKey("scanner")){
            scanner = getArguments().getParcelable("scanner");
        }

        getActivity().setTitle(getString(R.string.scanner_info));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //recover project selected by user
        MainActivity activity = (MainActivity) getActivity();
        // The project's tag list is later used to filter incoming tag packets. The cast requires
        // the host activity to be a MainActivity.
        project = activity.getSelectedProject();
        Toolbar toolbar = activity.getToolbar();
        if(toolbar != null){
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeBack();
                }
            });
        }

        Intent service = new Intent(getContext(), MqttService.class);
        // Flag 0 omits BIND_AUTO_CREATE, so onServiceConnected fires only while MqttService is
        // running. The first subscription is made from that callback.
        getContext().bindService(service, serviceConnection, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.scanner_info, container, false);

        if (scanner != null) {
            //set scanner id
            TextView id = rootView.findViewById(R.id.valueId);
            id.setText(scanner.getId());
            //set scanner name
            TextView name = rootView.findViewById(R.id.valueName);
            name.setText(scanner.getFriendlyName());
            //set scanner version
            TextView version = rootView.findViewById(R.id.valueVersion);
            version.setText(scanner.getVersion());
            //set scanner wifi mac
            TextView macWifi = rootView.findViewById(R.id.valueMacWifi);
            macWifi.setText(scanner.getMacWiFi());
            //set scanner ble mac
            TextView macBle = rootView.findViewById(R.id.valueMacBle);
            macBle.setText(scanner.getMacBle());
            //set scanner place
            TextView place = rootView.findViewById(R.id.valuePlace);
            place.setText(scanner.getPlace().getName());

            //define a scanner operation
            scannerOperation = rootView.findViewById(R.id.scannerOperation);

            //define a configure button to config scanner
            FloatingActionButton configure = rootView.findViewById(R.id.configButton);
            // Hands the same scanner to the wizard under the same "scanner" key that onAttach
            // reads.
            configure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //replace current fragment with config wizard fragment
                    ConfigWizardFragment fragmentWizard = new ConfigWizardFragment();
                    Bundle bundleForContent = new Bundle();
                    bundleForContent.putParcelable("scanner", scanner);
                    fragmentWizard.setArguments(bundleForContent);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentWizard, "configWizardTag").commit();
                }
            });

            //define TextViews to list seen tags and mac wifi
            bleSeen = rootView.findViewById(R.id.bleSeen);
            wifiContainer = rootView.findViewById(R.id.wifiContainer);
            bleContainer = rootView.findViewById(R.id.bleContainer);
            progressBar = rootView.findViewById(R.id.progressBar);
            wifiSeen = rootView.findViewById(R.id.wifiSeen);

        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setOnBackPressedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        getContext().unbindService(serviceConnection);
    }

    @Override
    public void onPause() {
        super.onPause();

        // mBinder stays null until onServiceConnected, so there is nothing to unsubscribe before
        // binding completes.
        if(mBinder != null){
            int state = mBinder.getState();
            // states 1 and 2 of the service binder
            if(MqttService.CONNECTED == state || MqttService.SUBSCRIBED == state){
                mBinder.unsubscribeScannerMessages(scanner.getIdMacWifi().toLowerCase());
            }
        }

        // Matches the registration in onResume, so no broadcasts reach this fragment while it is
        // paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(serviceBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("br.com.ixdato.devtrack.ACTION_ERROR");
        intentFilter.addAction("br.com.ixdato.devtrack.ACTION_SCANNER_OPERATION");
        intentFilter.addAction("br.com.ixdato.devtrack.ACTION_SEEN_TAG");
        intentFilter.addAction("br.com.ixdato.devtrack.ACTION_SEEN_WIFI");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                serviceBroadcastReceiver,
                intentFilter);
        // Unlike onServiceConnected, this path subscribes only in the CONNECTED state, not
        // SUBSCRIBED. The id is lowercased here, as in every unsubscribe call, so both use the
        // same key.
        if(mBinder != null && scanner != null && mBinder.getState() == MqttService.CONNECTED){
            mBinder.subscribeForScannerMessages(scanner.getIdMacWifi().toLowerCase());
        }
    }

    @Override
    public void executeBack() {
        DeviceListFragment fragment = new DeviceListFragment();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "deviceListTag").commit();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding completes asynchronously after onCreate, so on a first open the subscription
            // is normally made here rather than in onResume.
            mBinder = (MqttService.ServiceBinder) service;
            int state = mBinder.getState();
            if(MqttService.CONNECTED == state || MqttService.SUBSCRIBED == state) {
                mBinder.subscribeForScannerMessages(scanner.getIdMacWifi().toLowerCase());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private BroadcastReceiver serviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if( "br.com.ixdato.devtrack.ACTION_SCANNER_OPERATION".equals(action) ) {
                String message = intent.getStringExtra("br.com.ixdato.devtrack.SCANNER_STATUS_EXTRA");
                // The status string is split on "/" and only the last segment is parsed. For
                // example, "x/7004/enable/true" gives ["x","7004","enable","true"], and
                // parseBoolean("true") yields true. Any other last segment yields false.
                String[] messageArray = message.split("/");

                // contains matches anywhere in the string, not in a particular segment. The 7004
                // branch shows the Wi-Fi container and progress bar, while the 7005 branch only
                // relabels the operation as BLE.
                if(message.contains("7004") && message.contains("enable")){
                    Boolean enable = Boolean.parseBoolean(messageArray[messageArray.length-1]);
                    if(enable && !hasSeenDevices) {
                        scannerOperation.setText("WiFi");
                        wifiContainer.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }else if(message.contains("7005") && message.contains("enable")) {
                    Boolean enable = Boolean.parseBoolean(messageArray[messageArray.length-1]);
                    if(enable){
                        scannerOperation.setText("BLE");
                    }
                }

            }else if ( "br.com.ixdato.devtrack.ACTION_SEEN_TAG".equals(action) ){
                byte[] message = intent.getByteArrayExtra("br.com.ixdato.devtrack.SCANNER_STATUS_EXTRA");

                try {
                    AdvertisementPacketProtos.AdvertisementPacket advertisementPacket = AdvertisementPacketProtos.AdvertisementPacket.parseFrom(message);
                    //create a new smart tag to fill with data
                    SmartTag smartTag = new SmartTag();
                    //set smart tag properties
                    if (advertisementPacket.hasAddress()) {
                        // The address bytes are converted from offset 0 and then inverted. The
                        // project comparison below uses this inverted form.
                        String mac = ParserUtils.bytesToAddress(advertisementPacket.getAddress().toByteArray(), 0);
                        //always invert mac address comming from mqtt broker
                        smartTag.setMacBle(ParserUtils.invertMacAddress(mac));

                        // A tag whose MAC is not in the project returns early, so it is neither
                        // counted nor makes bleContainer visible. Packets without an address skip
                        // this filter.
                        Boolean foundTag = false;
                        for(SmartTag projectTag : project.getSmartTags()){
                            if(projectTag.getMacBle().equals(smartTag.getMacBle())) {
                                foundTag = true;
                            }
                        }

                        if(!foundTag) {
                            return;
                        }
                    }

                    // Duplicates are found by a linear scan on the BLE MAC. For example, receiving
                    // tags A, A, B leaves a size of 2 and shows "2" after the total label.
                    if(tagsSeen.size() > 0){
                        Boolean found = false;
                        for(SmartTag tag : tagsSeen){
                            if(tag.getMacBle().equals(smartTag.getMacBle())) {
                                found = true;
                            }
                        }

                        if(!found){
                            tagsSeen.add(smartTag);
                        }
                    }else {
                        tagsSeen.add(smartTag);
                    }

                    bleContainer.setVisibility(View.VISIBLE);

                    // getString needs an attached fragment, so the label is updated only while the
                    // activity and context exist. The list has already been updated either way.
                    if(getActivity() != null && getContext() != null) {
                        bleSeen.setText(getString(R.string.total_tags) + " " + tagsSeen.size());
                    }

                } catch (InvalidProtocolBufferException e) {
                    // A tag packet that fails to parse unsubscribes from this scanner, so later
                    // messages stop arriving until the next resume or reconnect subscribes again.
                    // The progress bar is left as it is here.
                    if(mBinder != null){
                        mBinder.unsubscribeScannerMessages(scanner.getIdMacWifi().toLowerCase());
                    }

                    if(getContext() != null && getActivity() != null) {
                        Toast.makeText(context, R.string.unable_retrieve_tags, Toast.LENGTH_SHORT).show();
                    }
                }

            }else if ( "br.com.ixdato.devtrack.ACTION_SEEN_WIFI".equals(action) ) {
                byte[] message = intent.getByteArrayExtra("br.com.ixdato.devtrack.SCANNER_STATUS_EXTRA");

                try {
                    WifiScanner.CompleteScan scanPacket = WifiScanner.CompleteScan.parseFrom(message);
                    if(scanPacket.hasMAC()){
                        // Set before deduplication, so any Wi-Fi packet with a MAC, even a
                        // repeated one, blocks later 7004 messages from re-showing the progress
                        // bar.
                        hasSeenDevices = true;

                        // wifi mac is used as received, not inverted
                        ByteString mac = scanPacket.getMAC();
                        String macAddress = ParserUtils.bytesToHex(mac.toByteArray(), 0, mac.size(), false);

                        // Same linear duplicate check as for tags, but comparing the hex strings
                        // directly.
                        if(wifiList.size() > 0){
                            Boolean found = false;
                            for(String item : wifiList){
                                if(macAddress.equals(item)){
                                    found = true;
                                }
                            }

                            if(!found){
                                wifiList.add(macAddress);
                            }
                        }else {
                            wifiList.add(macAddress);
                        }

                        // Guarded like the tag label so that a broadcast arriving after detach
                        // does not call getString.
                        if(getActivity() != null && getContext() != null) {
                            wifiSeen.setText(getString(R.string.total_wifi) + " " + wifiList.size());
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // A Wi-Fi parse failure unsubscribes and also hides the progress bar, which
                    // the tag failure path does not do.
                    if(mBinder != null){
                        mBinder.unsubscribeScannerMessages(scanner.getIdMacWifi().toLowerCase());
                    }
                    progressBar.setVisibility(View.GONE);

                    if(getContext() != null && getActivity() != null) {
                        Toast.makeText(context, R.string.unable_retrieve_wifi, Toast.LENGTH_SHORT).show();
                    }
                }
            }else if ( "br.com.ixdato.devtrack.ACTION_ERROR".equals(action) ) {
                // A service error unsubscribes and hides the progress bar without showing a toast.
                if(mBinder != null){
                    mBinder.unsubscribeScannerMessages(scanner.getIdMacWifi().toLowerCase());
                }
                progressBar.setVisibility(View.GONE);
            }

        }
    };
}
