/*
 * Drives an Eddystone configuration session through GattConfigService's request queue. Once the
 * service is verified it reads the lock state. If the beacon is locked it reads the unlock
 * challenge and waits for unlockBeacon; if not, readAll queues a read of every characteristic. The
 * first non-internal RW slot read after readAll starts sweepSlots, which activates and reads each
 * slot to fill allSlotInformation, restores the active slot, and ends with the remain-connectable
 * read. Values read are cached for the ServiceBinder getters and sent as intents. The internal
 * flag on requests keeps the sweep and lock handling apart from reads the UI sees.
 */
package br.com.ixdato.devtrack.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.utils.ParserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * Service que conecta ao Eddystone Configuration GATT service de um beacon, desbloqueia, lê e
 * configura seus slots. Os resultados são enviados pelo LocalBroadcastManager.
 */
public class EddystoneBeaconConfigService extends GattConfigService {

    /**
     * Receivers match on these action and extra strings; renaming one breaks any listener that
     * filters on it.
     */
    private static final String PREFIX = "no.nordicsemi.android.nrfbeacon.nearby.";
    public static final String ACTION_STATE_CHANGED = PREFIX + "ACTION_STATE_CHANGED";
    public static final String ACTION_GATT_ERROR = PREFIX + "ACTION_GATT_ERROR";
    public static final String ACTION_UNLOCK_BEACON = PREFIX + "ACTION_UNLOCK_BEACON";
    public static final String ACTION_DISSMISS_UNLOCK = PREFIX + "ACTION_DISSMISS_UNLOCK";
    public static final String ACTION_BROADCAST_CAPABILITIES = PREFIX + "ACTION_BROADCAST_CAPABILITIES";
    public static final String ACTION_ACTIVE_SLOT = PREFIX + "ACTION_ACTIVE_SLOT";
    public static final String ACTION_ADVERTISING_INTERVAL = PREFIX + "ACTION_ADVERTISING_INTERVAL";
    public static final String ACTION_RADIO_TX_POWER = PREFIX + "ACTION_RADIO_TX_POWER";
    public static final String ACTION_ADVANCED_ADVERTISED_TX_POWER = PREFIX + "ACTION_ADVANCED_ADVERTISED_TX_POWER";
    public static final String ACTION_LOCK_STATE = PREFIX + "ACTION_LOCK_STATE";
    public static final String ACTION_ECDH_KEY = PREFIX + "ACTION_ECDH_KEY";
    public static final String ACTION_EID_IDENTITY_KEY = PREFIX + "ACTION_EID_IDENTITY_KEY";
    public static final String ACTION_READ_WRITE_ADV_SLOT = PREFIX + "ACTION_READ_WRITE_ADV_SLOT";
    public static final String ACTION_ADVANCED_FACTORY_RESET = PREFIX + "ACTION_ADVANCED_FACTORY_RESET";
    public static final String ACTION_ADVANCED_REMAIN_CONNECTABLE = PREFIX + "ACTION_ADVANCED_REMAIN_CONNECTABLE";
    public static final String ACTION_BROADCAST_ALL_SLOT_INFO = PREFIX + "ACTION_BROADCAST_ALL_SLOT_INFO";

    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    public static final String EXTRA_FRAME_TYPE = PREFIX + "EXTRA_FRAME_TYPE";
    public static final String EXTRA_NAMESPACE_ID = PREFIX + "EXTRA_NAMESPACE_ID";
    public static final String EXTRA_INSTANCE_ID = PREFIX + "EXTRA_INSTANCE_ID";
    public static final String EXTRA_URL = PREFIX + "EXTRA_URL";
    public static final String EXTRA_VOLTAGE = PREFIX + "EXTRA_VOLTAGE";
    public static final String EXTRA_BEACON_TEMPERATURE = PREFIX + "EXTRA_BEACON_TEMPERATURE";
    public static final String EXTRA_PDU_COUNT = PREFIX + "EXTRA_PDU_COUNT";
    public static final String EXTRA_TIME_SINCE_BOOT = PREFIX + "EXTRA_TIME_SINCE_BOOT";
    /**
     * These three extras carry the fields of the vendor iBeacon frame, under the app's own prefix.
     */
    public static final String EXTRA_UUID = "br.com.ixdato.devtrack.EXTRA_UUID";
    public static final String EXTRA_MAJOR = "br.com.ixdato.devtrack.EXTRA_MAJOR";
    public static final String EXTRA_MINOR = "br.com.ixdato.devtrack.EXTRA_MINOR";

    /* Eddystone Configuration Service A3C87500-8ED3-4BDF-8A39-A01BEBEDE295; characteristic n is A3C875nn-… */
    private static final int CAPABILITIES = 0x01;
    private static final int ACTIVE_SLOT = 0x02;
    private static final int ADV_INTERVAL = 0x03;
    private static final int RADIO_TX_POWER = 0x04;
    private static final int ADVANCED_TX_POWER = 0x05;
    private static final int LOCK_STATE = 0x06;
    /**
     * Reading Unlock gives the challenge; writing it takes the token computed from that challenge.
     */
    private static final int UNLOCK = 0x07;
    private static final int ECDH_KEY = 0x08;
    private static final int EID_IDENTITY_KEY = 0x09;
    private static final int RW_ADV_SLOT = 0x0A;
    private static final int FACTORY_RESET = 0x0B;
    private static final int REMAIN_CONNECTABLE = 0x0C;

    /**
     * Only a lock state of 0 counts as locked in onRead; any other value lets readAll go ahead.
     */
    private static final int LOCKED = 0;
    /**
     * -1 cannot clash with a real frame type, since the masked frame byte is always 0..255.
     */
    private static final int EMPTY_SLOT = -1;
    /**
     * Placeholder type for slots not read yet and for unknown frame types.
     */
    private static final String EMPTY = "EMPTY";

    /* Cached values for the binder getters. */
    private Integer lockState;
    private byte[] lockCode;
    private byte[] broadcastCapabilities;
    private ArrayList<String> allSlotInformation;
    /**
     * -1 until the active slot is read or written; setSlotType ignores a negative index.
     */
    private int activeSlot = -1;
    private Integer advInterval;
    private Integer radioTxPower;
    private byte[] ecdhKey;
    private byte[] identityKey;
    /**
     * Only the last non-internal RW slot read is kept here; the sweep's internal reads do not
     * overwrite it.
     */
    private byte[] readWriteAdvSlot;

    /* True from readAll until its RW slot read, which then queues the per-slot sweep. */
    private boolean readingAll;

    public EddystoneBeaconConfigService() {
        // The base class gets the service UUID and the characteristic UUID table, plus the action
        // and extra names it broadcasts state and errors under.
        super(ACTION_STATE_CHANGED, ACTION_GATT_ERROR, EXTRA_DATA, uuid(0x00), characteristicUuids());
    }

    private static UUID uuid(int characteristic) {
        // The characteristic number is ORed into the byte just above the low 32 bits of the high
        // word. For 0x07 this gives A3C87507-8ED3-4BDF-…. The long cast must come before the
        // shift: an int shifted by 32 is unchanged and would corrupt the low bits.
        return new UUID(0xA3C875008ED34BDFL | (long) characteristic << 32, 0x8A39A01BEBEDE295L);
    }

    /* Index 0 is the service itself. */
    private static UUID[] characteristicUuids() {
        // The array is indexed by characteristic number, so it has 13 entries. The loop fills 1 to
        // 12 (0x0C) and does not touch index 0.
        final UUID[] uuids = new UUID[REMAIN_CONNECTABLE + 1];
        for (int characteristic = CAPABILITIES; characteristic <= REMAIN_CONNECTABLE; characteristic++)
            uuids[characteristic] = uuid(characteristic);
        return uuids;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder, but all binders read the same service fields.
        return new ServiceBinder();
    }

    /**
     * Each getter returns the service's cached value as it stands: null, or -1 for the active
     * slot, before the first read. The byte arrays are the same arrays the service keeps.
     */
    public class ServiceBinder extends GattBinder {

        public Integer getLockState() {
            return lockState;
        }

        public ArrayList<String> getAllSlotInformation() {
            return allSlotInformation;
        }

        public int getActiveSlot() {
            return activeSlot;
        }

        public Integer getAdvInterval() {
            return advInterval;
        }

        public Integer getRadioTxPower() {
            return radioTxPower;
        }

        public byte[] getBroadcastCapabilities() {
            return broadcastCapabilities;
        }

        public byte[] getBeaconPublicEcdhKey() {
            return ecdhKey;
        }

        public byte[] getIdentityKey() {
            return identityKey;
        }

        public byte[] getBeaconLockCode() {
            return lockCode;
        }

        public byte[] getReadWriteAdvSlotData() {
            return readWriteAdvSlot;
        }

        /**
         * Escreve o token (desafio cifrado com a chave) no Unlock; a seguir o lock state é relido.
         */
        public void unlockBeacon(byte[] token, byte[] key) {
            // A non-null lockCode later makes a successful unlock broadcast
            // ACTION_DISSMISS_UNLOCK.
            lockCode = key;
            // Marked internal. Whether the write succeeds or fails, onWrite answers an Unlock
            // write with an internal lock-state read, which drives the next step.
            add(RequestType.WRITE_CHARACTERISTIC, UNLOCK, token, true);
        }

        public void changeToSelectedActiveSlot(byte[] slot) {
            // Not internal, so after a successful write onWrite reads ACTIVE_SLOT back and
            // broadcasts it. The per-slot reads are queued right after it.
            add(RequestType.WRITE_CHARACTERISTIC, ACTIVE_SLOT, slot, false);
            startReadingCharacteristicsForActiveSlot();
        }

        /**
         * Lê as características que dependem do slot ativo, o slot por último.
         */
        public void startReadingCharacteristicsForActiveSlot() {
            // The RW slot comes last, so its read records the slot type at the index the earlier
            // write made active.
            add(RequestType.READ_CHARACTERISTIC, ADV_INTERVAL, null, false);
            add(RequestType.READ_CHARACTERISTIC, RADIO_TX_POWER, null, false);
            add(RequestType.READ_CHARACTERISTIC, ADVANCED_TX_POWER, null, false);
            add(RequestType.READ_CHARACTERISTIC, RW_ADV_SLOT, null, false);
        }

        public void configureRadioTxPower(byte[] txPower) {
            // After a successful write, onWrite's last branch reads the same characteristic back
            // so the broadcast shows what the beacon kept.
            add(RequestType.WRITE_CHARACTERISTIC, RADIO_TX_POWER, txPower, false);
        }

        public void configureAdvancedAdvertisedTxPower(byte[] txPower) {
            add(RequestType.WRITE_CHARACTERISTIC, ADVANCED_TX_POWER, txPower, false);
        }

        /**
         * @param interval uint16 big-endian, ms
         */
        public void configureAdvertistingInterval(byte[] interval) {
            // For example, 1000 ms is sent as {0x03, 0xE8}.
            add(RequestType.WRITE_CHARACTERISTIC, ADV_INTERVAL, interval, false);
        }

        /**
         * Escreve o conteúdo do slot ativo ({0x00} o limpa) e registra seu tipo na lista de slots.
         */
        public void configureActiveSlot(byte[] data, String typeName) {
            // The type is recorded at the current activeSlot before the write is sent. The
            // read-back after the write sets it again from the frame the beacon actually stored.
            setSlotType(typeName);
            add(RequestType.WRITE_CHARACTERISTIC, RW_ADV_SLOT, data, false);
        }

        public void factoryReset() {
            // On success onWrite broadcasts the reset and starts the lock check again with an
            // internal lock-state read.
            add(RequestType.WRITE_CHARACTERISTIC, FACTORY_RESET, new byte[]{0x0B}, false);
        }
    }

    @Override
    protected void onServiceVerified() {
        // Connected and verified: the lock state decides between unlocking and reading.
        add(RequestType.READ_CHARACTERISTIC, LOCK_STATE, null, true);
    }

    @Override
    protected void onWrite(Request request, int status) {
        if (request.characteristic == UNLOCK) {
            // A rejected token fails the write; either way the lock state tells the outcome.
            add(RequestType.READ_CHARACTERISTIC, LOCK_STATE, null, true);
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            // Failed writes other than Unlock are reported and not read back.
            Log.e("SERVICE", "Characteristic write error: " + status);
            broadcastError(status);
        } else if (request.characteristic == ACTIVE_SLOT) {
            // Internal sweep writes also update activeSlot, so the internal RW read queued after
            // each one records the type at that slot.
            activeSlot = request.value[0] & 0xFF;
            // Sweep writes skip the read-back so the UI is not sent every intermediate active
            // slot.
            if (!request.internal)
                add(RequestType.READ_CHARACTERISTIC, ACTIVE_SLOT, null, false);
        } else if (request.characteristic == FACTORY_RESET) {
            broadcast(new Intent(ACTION_ADVANCED_FACTORY_RESET));
            add(RequestType.READ_CHARACTERISTIC, LOCK_STATE, null, true);
        } else {
            // The read-back is not internal, so onRead caches and broadcasts the value as the
            // beacon stored it.
            add(RequestType.READ_CHARACTERISTIC, request.characteristic, null, false);
        }
    }

    @Override
    protected void onRead(Request request, byte[] value) {
        switch (request.characteristic) {
            case CAPABILITIES:
                broadcastCapabilities = value;
                // value[1] is taken unsigned as the slot count; e.g. 4 gives [EMPTY, EMPTY, EMPTY,
                // EMPTY]. nCopies returns a fixed list, so it is copied into an ArrayList for
                // setSlotType to change.
                allSlotInformation = new ArrayList<>(Collections.nCopies(value[1] & 0xFF, EMPTY));
                broadcast(new Intent(ACTION_BROADCAST_CAPABILITIES).putExtra(EXTRA_DATA, value));
                // Sent now too: a TLM active slot's first broadcast already needs the slot types; the sweep fills this same list.
                broadcast(new Intent(ACTION_BROADCAST_ALL_SLOT_INFO).putStringArrayListExtra(EXTRA_DATA, allSlotInformation));
                break;
            case ACTIVE_SLOT:
                // Masked so a slot byte of 0x80 or above reads as a positive index.
                activeSlot = value[0] & 0xFF;
                broadcast(new Intent(ACTION_ACTIVE_SLOT).putExtra(EXTRA_DATA, activeSlot));
                break;
            case ADV_INTERVAL:
                // For example, {0x03, 0xE8} decodes to 1000.
                advInterval = ParserUtils.decodeUint16BigEndian(value, 0);
                broadcast(new Intent(ACTION_ADVERTISING_INTERVAL).putExtra(EXTRA_DATA, (int) advInterval));
                break;
            case RADIO_TX_POWER:
                // Stored as a signed byte, e.g. 0xF4 gives -12; the broadcast sends the raw bytes.
                radioTxPower = (int) value[0];
                broadcast(new Intent(ACTION_RADIO_TX_POWER).putExtra(EXTRA_DATA, value));
                break;
            case ADVANCED_TX_POWER:
                broadcast(new Intent(ACTION_ADVANCED_ADVERTISED_TX_POWER).putExtra(EXTRA_DATA, value));
                break;
            case LOCK_STATE:
                lockState = value[0] & 0xFF;
                // The first lock-state read after discovery moves the state to connected.
                if (connectionState == STATE_DISCOVERING_SERVICES)
                    setState(STATE_CONNECTED);
                broadcast(new Intent(ACTION_LOCK_STATE).putExtra(EXTRA_DATA, (int) lockState));
                // Only internal reads, from verification, an Unlock write or a factory reset,
                // steer the flow. The non-internal read inside readAll only broadcasts, so it
                // cannot start readAll again.
                if (request.internal && lockState == LOCKED) {
                    // The challenge read here is broadcast as ACTION_UNLOCK_BEACON; the receiver
                    // answers through unlockBeacon.
                    add(RequestType.READ_CHARACTERISTIC, UNLOCK, null, true);
                } else if (request.internal) {
                    // lockCode is set only by unlockBeacon, so the dismiss goes out only after an
                    // unlock was attempted.
                    if (lockCode != null)
                        broadcast(new Intent(ACTION_DISSMISS_UNLOCK));
                    readAll();
                }
                break;
            case UNLOCK:
                broadcast(new Intent(ACTION_UNLOCK_BEACON).putExtra(EXTRA_DATA, value));
                break;
            case ECDH_KEY:
                ecdhKey = value;
                broadcast(new Intent(ACTION_ECDH_KEY).putExtra(EXTRA_DATA, value));
                break;
            case EID_IDENTITY_KEY:
                identityKey = value;
                broadcast(new Intent(ACTION_EID_IDENTITY_KEY).putExtra(EXTRA_DATA, value));
                break;
            case RW_ADV_SLOT:
                // Every RW read records its type at activeSlot, internal or not. A read under 2
                // bytes records EMPTY.
                setSlotType(typeName(frameType(value)));
                if (!request.internal) {
                    readWriteAdvSlot = value;
                    broadcastSlot(value);
                    // Cleared before the sweep starts, so the sweep runs once per readAll and not
                    // after later user reads.
                    if (readingAll) {
                        readingAll = false;
                        sweepSlots();
                    }
                } else if (activeSlot == allSlotInformation.size() - 1) {
                    broadcast(new Intent(ACTION_BROADCAST_ALL_SLOT_INFO).putStringArrayListExtra(EXTRA_DATA, allSlotInformation));
                }
                break;
            case REMAIN_CONNECTABLE:
                broadcast(new Intent(ACTION_ADVANCED_REMAIN_CONNECTABLE).putExtra(EXTRA_DATA, value));
                break;
        }
    }

    /**
     * Lê tudo no beacon desbloqueado; o RW slot (último) dispara a varredura dos slots.
     */
    private void readAll() {
        readingAll = true;
        for (int characteristic : new int[]{CAPABILITIES, ACTIVE_SLOT, ADV_INTERVAL, RADIO_TX_POWER,
                ADVANCED_TX_POWER, LOCK_STATE, ECDH_KEY, EID_IDENTITY_KEY, RW_ADV_SLOT}) {
            add(RequestType.READ_CHARACTERISTIC, characteristic, null, false);
        }
    }

    /**
     * Activates and reads every slot, restores the active slot, and ends with the remain-connectable
     * read, whose broadcast tells the caller that the initial reading is over.
     */
    private void sweepSlots() {
        // Captured now, because the queued internal writes will change activeSlot as they
        // complete.
        final int restoredSlot = activeSlot;
        for (int slot = 0; slot < allSlotInformation.size(); slot++) {
            // With 3 slots the queue is write 0, read, write 1, read, write 2, read, then the
            // write that restores the slot, then the remain-connectable read.
            add(RequestType.WRITE_CHARACTERISTIC, ACTIVE_SLOT, new byte[]{(byte) slot}, true);
            add(RequestType.READ_CHARACTERISTIC, RW_ADV_SLOT, null, true);
        }
        add(RequestType.WRITE_CHARACTERISTIC, ACTIVE_SLOT, new byte[]{(byte) restoredSlot}, true);
        // Not internal, so its ACTION_ADVANCED_REMAIN_CONNECTABLE broadcast marks the end of the
        // initial reading.
        add(RequestType.READ_CHARACTERISTIC, REMAIN_CONNECTABLE, null, false);
    }

    private void setSlotType(String typeName) {
        // Ignored until capabilities have sized the list, or while activeSlot is -1 or outside the
        // slot count.
        if (allSlotInformation != null && activeSlot >= 0 && activeSlot < allSlotInformation.size())
            allSlotInformation.set(activeSlot, typeName);
    }

    /* A slot read holding under 2 bytes is empty. */
    private static int frameType(byte[] slot) {
        // A cleared slot reads as one byte, e.g. {0x00}, and so counts as EMPTY_SLOT rather than a
        // UID frame.
        return slot.length > 1 ? slot[0] & 0xFF : EMPTY_SLOT;
    }

    /**
     * Names come from string resources except iBeacon, which is the fixed "IBEACON"; anything
     * unknown, EMPTY_SLOT included, maps to EMPTY.
     */
    private String typeName(int frameType) {
        switch (frameType) {
            case 0x00:
                return getString(R.string.uid);
            case 0x10:
                return getString(R.string.url);
            case 0x20:
                return getString(R.string.tlm);
            case 0x30:
                return getString(R.string.type_eid);
            case 0x40:
                return "IBEACON";
            default:
                return EMPTY;
        }
    }

    /**
     * Slot layouts: UID 00 tx ns[10] inst[6]; URL 10 tx scheme url; TLM 20 ver mV temp8.8 pdu[4]
     * uptime[4] (0.1 s); vendor iBeacon 40 uuid[16] major minor (uint16 LE).
     */
    private void broadcastSlot(byte[] slot) {
        final int frameType = frameType(slot);
        // Frame type and raw bytes are always sent; the switch adds parsed fields only for the
        // four known frames.
        final Intent intent = new Intent(ACTION_READ_WRITE_ADV_SLOT).putExtra(EXTRA_FRAME_TYPE, frameType).putExtra(EXTRA_DATA, slot);
        switch (frameType) {
            case 0x00:
                // UID: namespace is bytes 2 to 11 and instance is bytes 12 to 17, after the frame
                // type and tx power.
                intent.putExtra(EXTRA_NAMESPACE_ID, ParserUtils.bytesToHex(slot, 2, 10, true));
                intent.putExtra(EXTRA_INSTANCE_ID, ParserUtils.bytesToHex(slot, 12, 6, true));
                break;
            case 0x10:
                // URL: decoding starts at the scheme byte at offset 2 and takes the rest of the
                // slot.
                intent.putExtra(EXTRA_URL, ParserUtils.decodeUri(slot, 2, slot.length - 2));
                break;
            case 0x20:
                // For example, 0x0BB8 decodes to 3000 and is shown with the voltage unit; 0 shows
                // as unsupported.
                final int voltage = ParserUtils.decodeUint16BigEndian(slot, 2);
                final float temperature = ParserUtils.convertFixedPointToFloat(slot, 4);
                intent.putExtra(EXTRA_VOLTAGE, voltage > 0 ? voltage + " " + getString(R.string.voltage_unit) : getString(R.string.batt_voltage_unsupported));
                // -128, the lowest 8.8 value, is shown as unsupported temperature.
                intent.putExtra(EXTRA_BEACON_TEMPERATURE, temperature > -128 ? String.valueOf(temperature) : getString(R.string.temperature_unsupported));
                intent.putExtra(EXTRA_PDU_COUNT, String.valueOf(ParserUtils.decodeUint32BigEndian(slot, 6)));
                // Uptime counts tenths of a second; times 100 gives milliseconds, e.g. 36000
                // becomes 3600000. The long literal keeps the product from overflowing an int.
                intent.putExtra(EXTRA_TIME_SINCE_BOOT, String.valueOf(ParserUtils.decodeUint32BigEndian(slot, 10) * 100L));
                break;
            case 0x40:
                // iBeacon: UUID is bytes 1 to 16, major starts at 17 and minor at 19.
                intent.putExtra(EXTRA_UUID, ParserUtils.bytesToHex(slot, 1, 16, false));
                intent.putExtra(EXTRA_MAJOR, ParserUtils.getIntValue(slot, 17, BluetoothGattCharacteristic.FORMAT_UINT16));
                intent.putExtra(EXTRA_MINOR, ParserUtils.getIntValue(slot, 19, BluetoothGattCharacteristic.FORMAT_UINT16));
                break;
        }
        broadcast(intent);
    }
}
