/*
 * Configures an iBeacon-style device through the base GATT service: it names the config service
 * and six characteristics, encodes values for writes, and decodes each read into a typed local
 * broadcast. Clients bind to get ServiceBinder, connect, then call read or the setters, which only
 * enqueue requests. Each successful write is followed by a queued read of the same characteristic,
 * so new values arrive through the *_READY broadcasts. Once the service is verified, a done
 * broadcast follows the connected state.
 */
package br.com.ixdato.devtrack.services;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Service que conecta ao serviço de configuração de um beacon iBeacon, enfileira as requisições
 * GATT e notifica os resultados pelo LocalBroadcastManager.
 */
public class IbeaconConfigurationService extends GattConfigService {

    private static final String PREFIX = "no.nordicsemi.android.nrfbeacon.";
    public static final String ACTION_STATE_CHANGED = PREFIX + "ACTION_STATE_CHANGED";
    public static final String ACTION_DONE = PREFIX + "ACTION_DONE";
    public static final String ACTION_UUID_READY = PREFIX + "ACTION_UUID_READY";
    public static final String ACTION_MAJOR_MINOR_READY = PREFIX + "ACTION_MAJOR_MINOR_READY";
    public static final String ACTION_RSSI_READY = PREFIX + "ACTION_RSSI_READY";
    public static final String ACTION_ADV_INTERVAL_READY = PREFIX + "ACTION_ADV_INTERVAL_READY";
    public static final String ACTION_TX_POWER_READY = PREFIX + "ACTION_TX_POWER_READY";
    public static final String ACTION_LED_STATUS_READY = PREFIX + "ACTION_LED_STATUS_READY";
    public static final String ACTION_GATT_ERROR = PREFIX + "ACTION_GATT_ERROR";

    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    public static final String EXTRA_MAJOR = PREFIX + "EXTRA_MAJOR";
    public static final String EXTRA_MINOR = PREFIX + "EXTRA_MINOR";

    // 955A1523 service and 1524..1529 as in Nordic's nRF Beacon config protocol (public app code, not library docs); it has no TX power, so 152A (SINT8) is our choice.
    private static final UUID CONFIG_SERVICE_UUID = uuid(0x23);
    private static final UUID[] CHARACTERISTIC_UUIDS = {uuid(0x24), uuid(0x25), uuid(0x26), uuid(0x28), uuid(0x29), uuid(0x2A)};
    /* Indexes in CHARACTERISTIC_UUIDS. Layouts: UUID 16 bytes; RSSI SINT8; major and minor uint16
     * big-endian; interval uint16 LE, ms; LED uint8 (1 = on); TX power SINT8, dBm. */
    private static final int BEACON_UUID = 0;
    private static final int RSSI = 1;
    private static final int MAJOR_MINOR = 2;
    private static final int ADV_INTERVAL = 3;
    private static final int LED = 4;
    private static final int TX_POWER = 5;

    public IbeaconConfigurationService() {
        super(ACTION_STATE_CHANGED, ACTION_GATT_ERROR, EXTRA_DATA, CONFIG_SERVICE_UUID, CHARACTERISTIC_UUIDS);
    }

    private static UUID uuid(int id) {
        // id is ORed in at bit 32, into a byte that is zero in the base constant, so uuid(0x23)
        // and uuid(0x24) differ only in that byte.
        return new UUID(0x955A15000FE2F5AAL | (long) id << 32, 0xA09484B8D4F3E8ADL);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder();
    }

    public class ServiceBinder extends GattBinder {

        /**
         * Lê todos os valores; a potência de transmissão por último.
         */
        public void read() {
            // Queued one after another and run one at a time; if nothing was pending, only the
            // BEACON_UUID read starts now.
            for (int characteristic : new int[]{BEACON_UUID, MAJOR_MINOR, RSSI, ADV_INTERVAL, LED, TX_POWER}) {
                add(RequestType.READ_CHARACTERISTIC, characteristic, null);
            }
        }

        public void setBeaconUuid(UUID uuid) {
            // Sixteen bytes with the most significant half first, the same big-endian order onRead
            // uses to rebuild the UUID.
            add(RequestType.WRITE_CHARACTERISTIC, BEACON_UUID, ByteBuffer.allocate(16)
                    .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
        }

        public void setMajorAndMinor(int major, int minor) {
            // Each value is cut to its low 16 bits, big-endian: major 4660 gives bytes 0x12 0x34,
            // and 65536 would give 0x00 0x00.
            add(RequestType.WRITE_CHARACTERISTIC, MAJOR_MINOR, ByteBuffer.allocate(4)
                    .putShort((short) major).putShort((short) minor).array());
        }

        public void setTxPower(int txPower) {
            // Only the low byte is sent, so -4 dBm becomes 0xFC and reads back as -4 through sign
            // extension.
            add(RequestType.WRITE_CHARACTERISTIC, TX_POWER, new byte[]{(byte) txPower});
        }

        public void setAdvInterval(int interval) {
            // Little-endian, unlike major and minor: 100 ms is sent as 0x64 0x00.
            add(RequestType.WRITE_CHARACTERISTIC, ADV_INTERVAL, ByteBuffer.allocate(2)
                    .order(ByteOrder.LITTLE_ENDIAN).putShort((short) interval).array());
        }
    }

    @Override
    protected void onServiceVerified() {
        setState(STATE_CONNECTED);
        // ACTION_DONE follows the CONNECTED state broadcast, once all characteristics have been
        // found.
        broadcast(new Intent(ACTION_DONE));
    }

    @Override
    protected void onWrite(Request request, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("SERVICE", "Characteristic write error: " + status);
            broadcastError(status);
        } else {
            // Read-back: the value the beacon now holds comes as the usual *_READY broadcast.
            add(RequestType.READ_CHARACTERISTIC, request.characteristic, null);
        }
    }

    @Override
    protected void onRead(Request request, byte[] bytes) {
        // The gets use absolute indexes and leave the buffer position unchanged; a value shorter
        // than its layout throws IndexOutOfBoundsException.
        final ByteBuffer value = ByteBuffer.wrap(bytes);
        switch (request.characteristic) {
            case BEACON_UUID:
                broadcast(new Intent(ACTION_UUID_READY).putExtra(EXTRA_DATA, new ParcelUuid(new UUID(value.getLong(0), value.getLong(8)))));
                break;
            case MAJOR_MINOR:
                // Masking makes the values unsigned: bytes 0xFF 0xFF read as the short -1 and are
                // broadcast as 65535.
                broadcast(new Intent(ACTION_MAJOR_MINOR_READY).putExtra(EXTRA_MAJOR, value.getShort(0) & 0xFFFF).putExtra(EXTRA_MINOR, value.getShort(2) & 0xFFFF));
                break;
            case RSSI:
                // RSSI and TX power keep the sign of the byte, so 0xC5 becomes -59.
                broadcast(new Intent(ACTION_RSSI_READY).putExtra(EXTRA_DATA, (int) value.get(0)));
                break;
            case ADV_INTERVAL:
                // order() switches this buffer to little-endian just before the read, so bytes
                // 0x64 0x00 give 100.
                broadcast(new Intent(ACTION_ADV_INTERVAL_READY).putExtra(EXTRA_DATA, value.order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xFFFF));
                break;
            case LED:
                // Unsigned, 0 to 255.
                broadcast(new Intent(ACTION_LED_STATUS_READY).putExtra(EXTRA_DATA, value.get(0) & 0xFF));
                break;
            case TX_POWER:
                broadcast(new Intent(ACTION_TX_POWER_READY).putExtra(EXTRA_DATA, (int) value.get(0)));
                break;
        }
    }
}
