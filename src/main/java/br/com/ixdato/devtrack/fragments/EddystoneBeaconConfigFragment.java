package br.com.ixdato.devtrack.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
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
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments.AdvertisingIntervalDialogFragment;
import br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments.BroadcastCapabilitiesDialogFragment;
import br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments.ClearSlotDialogFragment;
import br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments.RadioTxPowerDialogFragment;
import br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments.ReadWriteSlotDialogFragment;
import br.com.ixdato.devtrack.fragments.EddystoneConfigDialogFragments.SlotInfoDialogFragment;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.Beacon;
import br.com.ixdato.devtrack.services.EddystoneBeaconConfigService;
import br.com.ixdato.devtrack.utils.ParserUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.CRC32;

import javax.crypto.spec.SecretKeySpec;

public class EddystoneBeaconConfigFragment extends Fragment implements
        OnBackPressedListener,
        RadioTxPowerDialogFragment.OnRadioTxPowerListener,
        AdvertisingIntervalDialogFragment.OnAdvertisingIntervalListener,
        ReadWriteSlotDialogFragment.OnReadWriteAdvertisementSlotListener,
        ClearSlotDialogFragment.OnClearSlotListener {

    public static final String EDDYSTONE_BEACON_CONFIG_TAG = "eddystoneBeaconConfigTag";

    private static final int TYPE_UID = 0;
    private static final int TYPE_URL = 16;
    private static final int TYPE_TLM = 32;
    private static final int TYPE_IBEACON = 64;

    private static final int EMPTY_SLOT = -1;
    private static final int UNLOCKED = 1;
    private static final int UNLOCKED_AUTOMATIC_RELOCK_DISABLED = 2;

    private final IntentFilter filter = new IntentFilter();
    private AlertDialog alertDialog;
    private Beacon beacon;
    private BluetoothDevice device;
    private TextView advertisementInterval;
    private TextView mTxPower;
    private Spinner mActiveSlots;
    private TextView mUrl;
    private TextView mFrameTypeView;
    private TextView mNamespaceId;
    private TextView mInstanceId;
    private ImageView mShowSlotInfo;
    private ImageView mEditRadioTxPower;
    private ImageView mEditAdvInterval;
    private ImageView mEditSlot;
    private ImageView mShowBroadcastCapabilities;
    private ImageView mClearSlot;
    private ImageView mRefreshSlot;
    private ImageView mFactoryReset;
    private LinearLayout mUrlDataContainer;
    private LinearLayout mUidDataContainer;
    private LinearLayout mTlmDataContainer;
    private TextView mVoltage;
    private TextView mTemperature;
    private TextView mPduCount;
    private TextView mTimeSinceReboot;
    private LinearLayout mIbeaconDataContainer;
    private TextView uuid;
    private TextView major;
    private TextView minor;
    private byte[] mUnlockCode = null;
    private int mFrameType;
    private int mActiveSlot;
    private ArrayList<String> mActiveSlotsTypes;
    private byte[] mBeaconPublicEcdhKey = null;
    private byte[] mEncryptedIdentityKey;
    private byte[] mDecryptedIdentityKey;
    private boolean mIsActiveSlotAdapterUpdated = false;
    private boolean mEikGenerated = false;
    private EddystoneBeaconConfigService.ServiceBinder mBinder;
    private ProgressDialog mProgressDialog;
    private Handler mProgressDialogHandler;
    private ProgressDialog mConnectionProgressDialog;
    private int previousTxPower = 0xff;
    private byte[] mBroadcastCapabilities;
    private byte[] mRadioTxPowerData;
    private byte[] mRwAdvertisingSlot;
    private byte[] mChallenge;
    private boolean isBound;
    private Boolean isThirdAttempt = false;

    private final Runnable mProgressDialogTimeout = new Runnable() {
        @Override
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Retrieve args for beacon and device info
        if (getArguments() != null && !getArguments().isEmpty()) {

            if (getArguments().containsKey("beacon")) {
                beacon = getArguments().getParcelable("beacon");
            }
            if (getArguments().containsKey("device")) {
                device = getArguments().getParcelable("device");
            }
        }

        getActivity().setTitle(getString(R.string.beacon_configuration));

        // Add all the actions to the intent filter
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_STATE_CHANGED");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_DONE");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_GATT_ERROR");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_UNLOCK_BEACON");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_DISSMISS_UNLOCK");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_BROADCAST_CAPABILITIES");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ACTIVE_SLOT");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ADVERTISING_INTERVAL");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_RADIO_TX_POWER");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ADVANCED_ADVERTISED_TX_POWER");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_LOCK_STATE");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_UNLOCK");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ECDH_KEY");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_EID_IDENTITY_KEY");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_READ_WRITE_ADV_SLOT");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ADVANCED_FACTORY_RESET");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ADVANCED_REMAIN_CONNECTABLE");
        filter.addAction("no.nordicsemi.android.nrfbeacon.nearby.ACTION_BROADCAST_ALL_SLOT_INFO");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Interface to Control function of the Hamburguer Menu in toolbar to back buton
        final MainActivity activity = (MainActivity) getActivity();
        Toolbar toolbar = activity.getToolbar();

        if (toolbar != null) {
            //Define icon for navigation button
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);

            //Add onclick listener to navigation
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeBack();
                }
            });
        }

        //Validador de Localicacao
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!isLocationEnabled) {
                Toast.makeText(getContext(), R.string.location_needed, Toast.LENGTH_LONG).show();
                DeviceListFragment deviceListFragment = new DeviceListFragment();
                Bundle previousBundle = new Bundle();
                previousBundle.putInt("previousPage", 2);
                deviceListFragment.setArguments(previousBundle);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, deviceListFragment, "deviceListTag")
                        .commit();
            }
        }

        //Progress dialog for Write values
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialogHandler = new Handler();

        //Progress Dialog for Connect and Unlock
        mConnectionProgressDialog = new ProgressDialog(getContext());

        // Start the service in background
        final Intent service = new Intent(getContext(), EddystoneBeaconConfigService.class);
        service.putExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA", device);
        getContext().startService(service);
        isBound = true;
        getContext().bindService(service, mServiceConnection , 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.eddystone_beacon_config, container, false);

        TextView valueId = view.findViewById(R.id.valueId);
        valueId.setText(beacon.getId());

        TextView valueMacBle = view.findViewById(R.id.valueMacBle);
        valueMacBle.setText(beacon.getMacBle());

        mTxPower = view.findViewById(R.id.txPowerValue);
        advertisementInterval = view.findViewById(R.id.advertisementIntervalValue);
        mActiveSlots = view.findViewById(R.id.slotSpinner);
        mUrl = view.findViewById(R.id.urlText);
        mFrameTypeView = view.findViewById(R.id.frameTypeHeader);
        mUrlDataContainer = view.findViewById(R.id.url);

        mUidDataContainer = view.findViewById(R.id.uid);
        mNamespaceId = view.findViewById(R.id.namespaceText);
        mInstanceId = view.findViewById(R.id.instanceText);

        mShowSlotInfo = view.findViewById(R.id.slotInformationButton);
        mEditRadioTxPower = view.findViewById(R.id.txPowerButton);
        mEditAdvInterval = view.findViewById(R.id.advertisementIntervalButton);
        mEditSlot = view.findViewById(R.id.slotButton);
        mShowBroadcastCapabilities = view.findViewById(R.id.broadcastCapabilitiesButton);

        mTlmDataContainer = view.findViewById(R.id.tlm);
        mVoltage = view.findViewById(R.id.voltageText);
        mTemperature = view.findViewById(R.id.temperatureText);
        mPduCount = view.findViewById(R.id.pduText);
        mTimeSinceReboot = view.findViewById(R.id.timeSinceBootText);
        mClearSlot = view.findViewById(R.id.clearSlotButton);
        mRefreshSlot = view.findViewById(R.id.refreshSlotButton);
        mFactoryReset = view.findViewById(R.id.factoryResetButton);

        mIbeaconDataContainer = view.findViewById(R.id.ibeacon);
        uuid = view.findViewById(R.id.uuidText);
        major = view.findViewById(R.id.majorText);
        minor = view.findViewById(R.id.minorText);

        // Check whether the advertisement slot selected is changed
        // Validate if mIsActiveSlotAdapterUpdated is false. If yes then is is the Users action
        mActiveSlots.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                byte[] data = {(byte) position};

                if (mIsActiveSlotAdapterUpdated) {
                    mIsActiveSlotAdapterUpdated = false;
                } else {
                    if (mBinder != null) {
                        mProgressDialog.setTitle(getString(R.string.switching_slots));
                        mProgressDialog.setMessage(getString(R.string.please_wait_switching_slots));
                        mProgressDialog.show();
                        mProgressDialogHandler.postDelayed(mProgressDialogTimeout, 10000);
                        mEikGenerated = false;
                        mBinder.changeToSelectedActiveSlot(data);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        mUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Simple intent that opens a browser window with the provided url
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl.getText().toString()));
                getActivity().startActivity(browserIntent);
            }
        });

        mShowBroadcastCapabilities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BroadcastCapabilitiesDialogFragment broadcastCapabilitiesDialogFragment = BroadcastCapabilitiesDialogFragment.newInstance(mBroadcastCapabilities);
                broadcastCapabilitiesDialogFragment.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        mShowSlotInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SlotInfoDialogFragment slotInfoDialogFragment = SlotInfoDialogFragment.newInstance(mActiveSlotsTypes);
                slotInfoDialogFragment.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        mEditSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder == null)
                    return;
                //Get all slots information
                final ArrayList<String> slotsInfo = mBinder.getAllSlotInformation();
                final int currentSlotNumber = mBinder.getActiveSlot();

                int slots = 0;
                for (String s : slotsInfo) {
                    if (!s.equals("EMPTY")) {
                        slots++;
                    }
                }

                final int advInterval = mBinder.getAdvInterval();

                if ((slotsInfo.get(currentSlotNumber).equals("EMPTY")) && (advInterval / (slots + 1) < 200)) {
                    Toast.makeText(getContext(), R.string.cant_add_another_slot, Toast.LENGTH_LONG).show();
                } else {
                    final Integer cachedTxPower = mBinder.getRadioTxPower();

                    if (cachedTxPower != null) {
                        previousTxPower = cachedTxPower;
                    }

                    final ReadWriteSlotDialogFragment dialogFragment = ReadWriteSlotDialogFragment.newInstance(false, mActiveSlot, mRwAdvertisingSlot, mBinder.getBroadcastCapabilities());
                    dialogFragment.show(getActivity().getSupportFragmentManager(), null);
                }
            }
        });

        mEditRadioTxPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RadioTxPowerDialogFragment dialogFragment = RadioTxPowerDialogFragment.newInstance(ParserUtils.parse(mRadioTxPowerData, 0, mRadioTxPowerData.length, "").trim(), mBroadcastCapabilities, false);
                dialogFragment.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        mEditAdvInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder == null)
                    return;
                final AdvertisingIntervalDialogFragment dialogFragment = AdvertisingIntervalDialogFragment.newInstance(advertisementInterval.getText().toString().trim(), mBinder.getAllSlotInformation());
                dialogFragment.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        mClearSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder != null) {
                    //Get all slots information
                    final ArrayList<String> slotsInformation = mBinder.getAllSlotInformation();

                    if (slotsInformation!= null) {
                        if (slotsInformation.size() > 1) {
                            int slotCounter = 0;
                            for (String s: slotsInformation){
                                if (!s.equals("EMPTY"))
                                    slotCounter++;
                            }
                            if (slotCounter > 1) {
                                final ClearSlotDialogFragment clearSlotDialogFragment = ClearSlotDialogFragment.newInstance();
                                clearSlotDialogFragment.show(getActivity().getSupportFragmentManager(), null);
                            } else {
                                Toast.makeText(getContext(), R.string.cant_clear_last_slot, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getContext(), R.string.cant_clear_last_slot, Toast.LENGTH_SHORT).show();
                        }
                    }

                }

            }
        });

        mRefreshSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSlot();
            }
        });

        mFactoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((alertDialog == null) || (!alertDialog.isShowing())) {
                    alertDialog = null;
                    alertDialog = new AlertDialog.Builder(getContext())
                            .setTitle(R.string.factory_reset)
                            .setMessage(R.string.factory_reset_rational)
                            .setCancelable(true)
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mBinder != null)
                                        mBinder.factoryReset();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });

        return view;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Interface para interceptar o backbutton do sistema
        ((MainActivity) getActivity()).setOnBackPressedListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        mConnectionProgressDialog.setCancelable(false);
        mConnectionProgressDialog.setCanceledOnTouchOutside(false);
        mConnectionProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                executeBack();
            }
        });
        mConnectionProgressDialog.setTitle(getString(R.string.connecting_dialog_title));
        mConnectionProgressDialog.setMessage(getString(R.string.connecting_dialog_message));
        // Once ready (3), e.g. back from the browser, nothing would dismiss it
        if (mBinder == null || mBinder.getState() != EddystoneBeaconConfigService.STATE_CONNECTED)
            mConnectionProgressDialog.show();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mServiceBroadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        if ((alertDialog != null) && (alertDialog.isShowing())) {
            alertDialog.dismiss();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mConnectionProgressDialog != null && mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.dismiss();
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mServiceBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindAndStopService();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mBinder = (EddystoneBeaconConfigService.ServiceBinder) service;
            final int state = mBinder.getState();
            switch (state) {
                // Disconnected
                case EddystoneBeaconConfigService.STATE_DISCONNECTED: {
                    mBinder.connect();
                    break;
                }
                // Ready
                case EddystoneBeaconConfigService.STATE_CONNECTED: {
                    // Check if beacon is locked before reading all characteristics
                    final Integer lockState = mBinder.getLockState();

                    switch (lockState) {
                        case UNLOCKED:
                        case UNLOCKED_AUTOMATIC_RELOCK_DISABLED:
                            readCharacteristics();
                            break;
                    }
                    break;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mBinder = null;
            mIsActiveSlotAdapterUpdated = false;
        }
    };

    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            //Validate that the fragment is visible
            if (getContext() != null && getActivity() != null) {
                if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_STATE_CHANGED".equals(action)) {

                    final int state = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA", 0);
                    switch (state) {
                        // Disconnected
                        case EddystoneBeaconConfigService.STATE_DISCONNECTED:
                            final Intent service = new Intent(getContext(), EddystoneBeaconConfigService.class);
                            if (isBound) {
                                getContext().unbindService(mServiceConnection);
                                isBound = false;
                            }
                            getContext().stopService(service);

                            mBinder = null;
                            mEikGenerated = false;
                            mUnlockCode = null;

                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                                mProgressDialogHandler.removeCallbacks(mProgressDialogTimeout);
                            }

                            if (mConnectionProgressDialog != null && mConnectionProgressDialog.isShowing()) {
                                mConnectionProgressDialog.dismiss();
                            }

                            break;
                    }
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_UNLOCK_BEACON".equals(action)) {

                    if (mConnectionProgressDialog != null && mConnectionProgressDialog.isShowing()) {
                        mConnectionProgressDialog.dismiss();
                    }

                    final byte[] challenge = intent.getByteArrayExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA");

                    if ((challenge != null) && (challenge.length == 16)) {
                        if (mChallenge == null) {
                            mChallenge = challenge;

                            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                                mProgressDialog.setTitle(getString(R.string.unlocking_beacon));
                                mProgressDialog.setMessage(getString(R.string.unlock_and_read_all_slots));
                                mProgressDialog.show();
                            }

                            final String id = device.getName().split("DEV")[1];
                            final byte[] idByteArray = new byte[4];
                            ParserUtils.setByteArrayValue(idByteArray, 0, id);
                            final byte[] previousCrc = new byte[4];

                            for (int counter = 0; counter < idByteArray.length; counter++) {
                                previousCrc[counter] = idByteArray[idByteArray.length - counter - 1];
                            }

                            final byte[] beaconLockCode = new byte[16];

                            for (int counter = 0; counter < 16; counter += 4) {
                                final CRC32 crc = new CRC32();
                                crc.update(previousCrc);
                                final ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
                                buffer.putLong(crc.getValue());

                                final byte[] crcBytes = buffer.array();

                                beaconLockCode[counter] = crcBytes[7];
                                previousCrc[0] = crcBytes[7];
                                beaconLockCode[counter + 1] = crcBytes[6];
                                previousCrc[1] = crcBytes[6];
                                beaconLockCode[counter + 2] = crcBytes[5];
                                previousCrc[2] = crcBytes[5];
                                beaconLockCode[counter + 3] = crcBytes[4];
                                previousCrc[3] = crcBytes[4];
                            }

                            byte[] encryptedLockCode = null;

                            if (challenge != null) {
                                encryptedLockCode = ParserUtils.aes128Encrypt(challenge, new SecretKeySpec(beaconLockCode, "AES"));
                            }
                            mUnlockCode = beaconLockCode;
                            mBinder.unlockBeacon(encryptedLockCode, beaconLockCode);
                        } else if (isThirdAttempt) {
                            Toast.makeText(getContext(), R.string.not_able_to_unlock, Toast.LENGTH_LONG).show();
                            executeBack();
                        } else {
                            final byte[] beaconLockCode = new byte[16];
                            String codeText = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
                            ParserUtils.setByteArrayValue(beaconLockCode, 0, codeText);
                            final byte[] encryptedLockCode = ParserUtils.aes128Encrypt(challenge, new SecretKeySpec(beaconLockCode, "AES"));
                            mUnlockCode = beaconLockCode;
                            mBinder.unlockBeacon(encryptedLockCode, beaconLockCode);

                            isThirdAttempt = true;
                        }
                    }
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_DISSMISS_UNLOCK".equals(action)) {

                    if (mConnectionProgressDialog != null && mConnectionProgressDialog.isShowing()) {
                        mConnectionProgressDialog.setTitle(getString(R.string.read_all_slots_title));
                        mConnectionProgressDialog.setMessage(getString(R.string.read_all_slots));
                        mConnectionProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
                    }
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_BROADCAST_CAPABILITIES".equals(action)) {
                    mBroadcastCapabilities = intent.getByteArrayExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA");
                    if (mBroadcastCapabilities != null) {
                        final int maxSupportedSlots = ParserUtils.getIntValue(mBroadcastCapabilities, 1, BluetoothGattCharacteristic.FORMAT_UINT8);
                        updateActiveSlotSpinner(maxSupportedSlots);
                    }
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ACTIVE_SLOT".equals(action)) {
                    mActiveSlot = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA", 0);
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ADVERTISING_INTERVAL".equals(action)) {
                    final int advInterval = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA", 0);
                    advertisementInterval.setText(String.valueOf(advInterval) + " ms");
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_RADIO_TX_POWER".equals(action)) {
                    final byte[] radioTxPower = intent.getByteArrayExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA");
                    mRadioTxPowerData = radioTxPower;
                    mTxPower.setText(ParserUtils.parse(radioTxPower, 0, radioTxPower.length, " dBm"));
                    if ((previousTxPower != 0xff) && (previousTxPower == ParserUtils.getIntValue(radioTxPower, 0, BluetoothGattCharacteristic.FORMAT_SINT8))) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        previousTxPower = 0xff;
                    }
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ADVANCED_ADVERTISED_TX_POWER".equals(action) ||
                        "no.nordicsemi.android.nrfbeacon.nearby.ACTION_LOCK_STATE".equals(action)) {

                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ECDH_KEY".equals(action)) {
                    final byte[] data = intent.getByteArrayExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA");
                    if (!mEikGenerated && data.length == 32) {
                        String ecdhKey = ParserUtils.bytesToHex(data, 0, 32, false);
                        mBeaconPublicEcdhKey = new byte[32];
                        ParserUtils.setByteArrayValue(mBeaconPublicEcdhKey, 0, ecdhKey);
                    }
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_EID_IDENTITY_KEY".equals(action)) {
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_READ_WRITE_ADV_SLOT".equals(action)) {
                    mFrameType = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_FRAME_TYPE", EMPTY_SLOT);

                    updateUiWithFrameType(intent, null);

                    if (previousTxPower == 0xff) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    } else {
                        byte[] data = {(byte) previousTxPower};
                        mBinder.configureRadioTxPower(data);
                    }
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ADVANCED_FACTORY_RESET".equals(action)) {

                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_ADVANCED_REMAIN_CONNECTABLE".equals(action)) {
                    if (mConnectionProgressDialog != null && mConnectionProgressDialog.isShowing()) {
                        mConnectionProgressDialog.dismiss();
                    }
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_BROADCAST_ALL_SLOT_INFO".equals(action)) {
                    mActiveSlotsTypes = intent.getStringArrayListExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA");
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_DONE".equals(action)) {
                    // Do nothing
                } else if ("no.nordicsemi.android.nrfbeacon.nearby.ACTION_GATT_ERROR".equals(action)) {
                    final int error = intent.getIntExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA", 0);

                    if ((mConnectionProgressDialog != null) && (mConnectionProgressDialog.isShowing())) {
                        mConnectionProgressDialog.dismiss();
                    }

                    switch (error) {
                        case EddystoneBeaconConfigService.ERROR_UNSUPPORTED_DEVICE:
                            showAlertBox(getString(R.string.failed_to_connect), getString(R.string.device_not_supported), true);
                            break;
                        default:
                            showAlertBox(getString(R.string.failed_to_connect), getString(R.string.update_error_other), true);
                            break;
                    }
                    if (mBinder != null) {
                        mBinder.disconnectAndClose();
                    }
                }
            }
        }
    };

    private void readCharacteristics() {
        mActiveSlotsTypes = mBinder.getAllSlotInformation();
        mBroadcastCapabilities = mBinder.getBroadcastCapabilities();

        if (mBroadcastCapabilities != null) {
            final int maxSupportedSlots = ParserUtils.getIntValue(mBroadcastCapabilities, 1, BluetoothGattCharacteristic.FORMAT_UINT8);
            updateActiveSlotSpinner(maxSupportedSlots);
        }

        mActiveSlot = mBinder.getActiveSlot();

        if (mActiveSlot > -1) {
            mIsActiveSlotAdapterUpdated = true;
            mActiveSlots.setSelection(mActiveSlot);
        }

        final Integer advertisingInterval = mBinder.getAdvInterval();

        if (advertisingInterval != null) {
            advertisementInterval.setText(String.valueOf(advertisingInterval));
        }

        final Integer radioTxPower = mBinder.getRadioTxPower();

        if (radioTxPower != null) {
            mRadioTxPowerData = new byte[]{radioTxPower.byteValue()};
            mTxPower.setText(String.valueOf(radioTxPower));
        }

        final byte[] beaconPublicEcdhKey = mBinder.getBeaconPublicEcdhKey();

        if (beaconPublicEcdhKey != null) {
            if (beaconPublicEcdhKey.length == 32) {
                final String ecdhKey = ParserUtils.bytesToHex(beaconPublicEcdhKey, 0, 32, false);
                mBeaconPublicEcdhKey = new byte[32];
                ParserUtils.setByteArrayValue(mBeaconPublicEcdhKey, 0, ecdhKey);
            }
        }

        final byte[] encryptedIdentityKey = mBinder.getIdentityKey();

        if (encryptedIdentityKey != null) {
            if (encryptedIdentityKey.length == 16) {
                mEncryptedIdentityKey = encryptedIdentityKey;

                mUnlockCode = mBinder.getBeaconLockCode();

                if (mUnlockCode != null) {
                    ParserUtils.aes128decrypt(encryptedIdentityKey, new SecretKeySpec(mUnlockCode, "AES"));
                    mDecryptedIdentityKey = encryptedIdentityKey;
                }
            }
        }

        /*
         * Read the Read write advertisement slot.
         */
        final byte[] readWriteAdvSlot = mBinder.getReadWriteAdvSlotData();

        if (readWriteAdvSlot != null && readWriteAdvSlot.length > 0) {
            mRwAdvertisingSlot = readWriteAdvSlot;

            mFrameType = ParserUtils.getIntValue(readWriteAdvSlot, 0, BluetoothGattCharacteristic.FORMAT_UINT8);

            updateUiWithFrameType(null, readWriteAdvSlot);
        }
    }

    private void updateUiWithFrameType(Intent intent, byte[] readWriteAdvSlot) {
        String namespaceId;
        String instanceId;
        String url;

        String batteryVoltage;
        String beaconTemperature;
        String pduCount;
        String timeSinceBoot;
        long timeSinceBootInMs;

        switch (mFrameType) {
            case TYPE_UID:
                mFrameTypeView.setText(getString(R.string.uid));

                if (intent != null) {
                    namespaceId = intent.getExtras().getString("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_NAMESPACE_ID", "");
                    instanceId = intent.getExtras().getString("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_INSTANCE_ID", "");

                    mRwAdvertisingSlot = intent.getByteArrayExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA");
                } else {
                    namespaceId = ParserUtils.bytesToHex(readWriteAdvSlot, 2, 10, true);
                    instanceId = ParserUtils.bytesToHex(readWriteAdvSlot, 12, 6, true);
                }

                mUidDataContainer.setVisibility(View.VISIBLE);
                mUrlDataContainer.setVisibility(View.GONE);
                mTlmDataContainer.setVisibility(View.GONE);
                mIbeaconDataContainer.setVisibility(View.GONE);

                mNamespaceId.setText(namespaceId);
                mInstanceId.setText(instanceId);

                break;
            case TYPE_URL:
                mFrameTypeView.setText(getString(R.string.url));

                if (intent != null) {
                    url = intent.getExtras().getString("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_URL", "");
                    mRwAdvertisingSlot = intent.getByteArrayExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA");
                } else {
                    url = ParserUtils.decodeUri(readWriteAdvSlot, 2, readWriteAdvSlot.length - 2);
                }

                mUrlDataContainer.setVisibility(View.VISIBLE);
                mUidDataContainer.setVisibility(View.GONE);
                mTlmDataContainer.setVisibility(View.GONE);
                mIbeaconDataContainer.setVisibility(View.GONE);

                SpannableString urlAttachment = new SpannableString(url);

                if (url != null) {
                    urlAttachment.setSpan(new UnderlineSpan(), 0, url.length(), 0);
                    mUrl.setText(urlAttachment);
                }

                break;
            case TYPE_TLM:
                mUrlDataContainer.setVisibility(View.GONE);
                mUidDataContainer.setVisibility(View.GONE);
                mIbeaconDataContainer.setVisibility(View.GONE);

                if (intent != null) {
                    mRwAdvertisingSlot = intent.getByteArrayExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA");
                }

                if ((mActiveSlotsTypes.contains(getString(R.string.type_eid)))) {
                    if (intent != null) {
                        mTlmDataContainer.setVisibility(View.GONE);
                    }
                    mFrameTypeView.setText(getString(R.string.type_etlm));
                } else {
                    mFrameTypeView.setText(getString(R.string.tlm));
                    StringBuilder builder = new StringBuilder();
                    final Calendar calendar = Calendar.getInstance();
                    mTlmDataContainer.setVisibility(View.VISIBLE);

                    if (intent != null) {
                        batteryVoltage = intent.getExtras().getString("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_VOLTAGE", "");
                        beaconTemperature = intent.getExtras().getString("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_BEACON_TEMPERATURE", "");
                        pduCount = intent.getExtras().getString("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_PDU_COUNT", "");
                        timeSinceBoot = intent.getExtras().getString("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_TIME_SINCE_BOOT", "");

                        mVoltage.setText(batteryVoltage);
                        mTemperature.setText(beaconTemperature);
                    } else {
                        int voltage = ParserUtils.decodeUint16BigEndian(readWriteAdvSlot, 2);

                        if (voltage > 0) {
                            mVoltage.setText(String.valueOf(voltage) + " " + getString(R.string.voltage_unit));
                        } else {
                            mVoltage.setText(getString(R.string.batt_voltage_unsupported));
                        }

                        float temp = ParserUtils.convertFixedPointToFloat(readWriteAdvSlot, 4);

                        if (temp > -128) {
                            mTemperature.setText(String.valueOf(temp));
                        } else {
                            mTemperature.setText(getString(R.string.temperature_unsupported));
                        }

                        pduCount = String.valueOf(ParserUtils.decodeUint32BigEndian(readWriteAdvSlot, 6));
                        timeSinceBoot = String.valueOf(ParserUtils.decodeUint32BigEndian(readWriteAdvSlot, 10) * 100L);
                        builder = new StringBuilder();
                    }

                    timeSinceBootInMs = Long.valueOf(timeSinceBoot);
                    builder = ParserUtils.msToCalendar(timeSinceBootInMs, builder, calendar);
                    mPduCount.setText(pduCount);
                    mTimeSinceReboot.setText(builder.toString());

                }
                break;
            case TYPE_IBEACON:
                mFrameTypeView.setText("iBeacon");
                String uuidString;
                int majorInt;
                int minorInt;
                if (intent != null) {
                    uuidString = intent.getExtras().getString("br.com.ixdato.devtrack.EXTRA_UUID", "");
                    majorInt = intent.getExtras().getInt("br.com.ixdato.devtrack.EXTRA_MAJOR", 0);
                    minorInt = intent.getExtras().getInt("br.com.ixdato.devtrack.EXTRA_MINOR", 0);

                    mRwAdvertisingSlot = intent.getByteArrayExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA");
                } else {
                    uuidString = ParserUtils.bytesToHex(readWriteAdvSlot, 1, 16, false);
                    majorInt = ParserUtils.getIntValue(readWriteAdvSlot, 17, BluetoothGattCharacteristic.FORMAT_UINT16);
                    minorInt = ParserUtils.getIntValue(readWriteAdvSlot, 19, BluetoothGattCharacteristic.FORMAT_UINT16);
                }

                uuid.setText(uuidString);
                major.setText("" + majorInt);
                minor.setText("" + minorInt);

                mUidDataContainer.setVisibility(View.GONE);
                mUrlDataContainer.setVisibility(View.GONE);
                mTlmDataContainer.setVisibility(View.GONE);
                mIbeaconDataContainer.setVisibility(View.VISIBLE);
                break;
            case EMPTY_SLOT:
                mFrameTypeView.setText(getString(R.string.slot_state_empty));
                if (intent != null) {
                    mRwAdvertisingSlot = intent.getByteArrayExtra("no.nordicsemi.android.nrfbeacon.nearby.EXTRA_DATA");
                }
                mUrlDataContainer.setVisibility(View.GONE);
                mUidDataContainer.setVisibility(View.GONE);
                mTlmDataContainer.setVisibility(View.GONE);
                mIbeaconDataContainer.setVisibility(View.GONE);
        }
    }

    public void refreshSlot(){
        if (mBinder != null) {
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.setTitle(getString(R.string.reading));
                mProgressDialog.setMessage(getString(R.string.refreshing_slot));
                mProgressDialog.show();
                mProgressDialogHandler.postDelayed(mProgressDialogTimeout, 10000);
            }
            mBinder.startReadingCharacteristicsForActiveSlot();
        }
    }

    private void updateActiveSlotSpinner(int maxSupportedSlots) {
        final ArrayList<String> slotNames = new ArrayList<>();
        for (int i = 0; i < maxSupportedSlots; i++) {
            slotNames.add("Slot " + i);
        }
        final ArrayAdapter<String> activeSlotsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, slotNames);
        activeSlotsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mIsActiveSlotAdapterUpdated = true;
        mActiveSlots.setAdapter(activeSlotsAdapter);
    }

    @Override
    public void configureRadioTxPower(byte[] radioTxPower, boolean advanceTxPowerSupported) {
        if (mBinder == null)
            return;
        if (!advanceTxPowerSupported) {
            mBinder.configureRadioTxPower(radioTxPower);
        } else {
            mBinder.configureAdvancedAdvertisedTxPower(radioTxPower);
        }
    }

    @Override
    public void configureAdvertisingInterval(byte[] advertisingInterval) {
        mBinder.configureAdvertistingInterval(advertisingInterval);
    }

    @Override
    public void configureUidSlot(byte[] uidSlotData) {
        showProgressDialogOnConfig();
        mActiveSlotsTypes.set(mActiveSlot, getString(R.string.uid));
        mBinder.configureActiveSlot(uidSlotData, getString(R.string.uid));
    }

    @Override
    public void configureUrlSlot(byte[] urlSlotData) {
        showProgressDialogOnConfig();
        mActiveSlotsTypes.set(mActiveSlot, getString(R.string.url));
        mBinder.configureActiveSlot(urlSlotData, getString(R.string.url));
    }

    @Override
    public void configureTlmSlot(byte[] tlmSlotData) {
        showProgressDialogOnConfig();
        mActiveSlotsTypes.set(mActiveSlot, getString(R.string.tlm));
        mBinder.configureActiveSlot(tlmSlotData, getString(R.string.tlm));
    }

    @Override
    public void configureIbeaconSlot(byte[] ibeaconSlotData) {
        showProgressDialogOnConfig();
        mActiveSlotsTypes.set(mActiveSlot, "IBEACON");
        mBinder.configureActiveSlot(ibeaconSlotData, "IBEACON");
    }

    @Override
    public void configureEidSlot(byte[] eidSlotData) {
        //NOP
    }

    @Override
    public void clearSlot() {
        mBinder.configureActiveSlot(new byte[]{0x00}, "EMPTY");
    }

    private void unbindAndStopService() {
        if (mBinder != null) {
            mBinder.disconnectAndClose();
        }

        if (isBound) {
            getContext().unbindService(mServiceConnection);
            isBound = false;
        }

        final Intent service = new Intent(getContext(), EddystoneBeaconConfigService.class);
        getContext().stopService(service);
    }

    private void showProgressDialogOnConfig() {
        mProgressDialog.setTitle(getString(R.string.configuring));
        mProgressDialog.setMessage(getString(R.string.configuring_slot));
        mProgressDialog.show();
    }

    private void showAlertBox(String title, String message, boolean isPreviousActivity) {
        if ((alertDialog == null) || (!alertDialog.isShowing())) {
            alertDialog = null;
            if (isPreviousActivity) {
                alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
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
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    @Override
    public void executeBack() {
        BeaconInfoFragment fragment = new BeaconInfoFragment();

        // Add device action to bundle for passing it to the fragment
        Bundle bundleForContent = new Bundle();
        bundleForContent.putParcelable("beacon", beacon);
        fragment.setArguments(bundleForContent);

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment, "beaconInfoTag")
                .commit();
    }

}
