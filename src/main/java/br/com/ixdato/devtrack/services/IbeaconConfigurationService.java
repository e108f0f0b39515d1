package br.com.ixdato.devtrack.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Service que conecta ao serviço de configuração de um beacon iBeacon, enfileira as requisições
 * GATT e notifica os resultados pelo LocalBroadcastManager.
 */
public class IbeaconConfigurationService extends Service {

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

    public static final int ERROR_UNSUPPORTED_DEVICE = -1;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCOVERING_SERVICES = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTING = 4;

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

    public enum RequestType {
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC
    }

    private BluetoothAdapter adapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice bluetoothDevice;
    private final Queue<Request> queue = new LinkedList<>();
    private Handler handler;
    private int connectionState;
    private final BluetoothGattCharacteristic[] characteristics = new BluetoothGattCharacteristic[CHARACTERISTIC_UUIDS.length];

    private static UUID uuid(int id) {
        return new UUID(0x955A15000FE2F5AAL | (long) id << 32, 0xA09484B8D4F3E8ADL);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        handler = new Handler();
        connectionState = STATE_DISCONNECTED;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        handler = null;
        bluetoothDevice = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bluetoothDevice = intent.getParcelableExtra(EXTRA_DATA);
        return START_NOT_STICKY;
    }

    private void setState(int newState) {
        connectionState = newState;
        broadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_DATA, newState));
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder();
    }

    /**
     * Representa uma requisição GATT; o valor de uma escrita é aplicado quando ela começa.
     */
    private class Request {
        final RequestType requestType;
        final int characteristic;
        final byte[] value;

        Request(RequestType requestType, int characteristic, byte[] value) {
            this.requestType = requestType;
            this.characteristic = characteristic;
            this.value = value;
        }

        void start(BluetoothGatt gatt) {
            final BluetoothGattCharacteristic target = characteristics[characteristic];
            if (requestType == RequestType.WRITE_CHARACTERISTIC) {
                target.setValue(value);
                if (!gatt.writeCharacteristic(target))
                    throw new IllegalArgumentException("Characteristic is not valid: " + target.getUuid());
            } else if (!gatt.readCharacteristic(target)) {
                throw new IllegalArgumentException("Characteristic is not valid: " + target.getUuid());
            }
        }
    }

    public class ServiceBinder extends Binder {

        public boolean connect() {
            if (adapter == null || bluetoothDevice == null)
                return false;
            if (connectionState == STATE_CONNECTED)
                return true;
            setState(STATE_CONNECTING);
            bluetoothGatt = bluetoothDevice.connectGatt(IbeaconConfigurationService.this, false, gattCallback);
            return true;
        }

        public void disconnectAndClose() {
            if (bluetoothGatt != null) {
                setState(STATE_DISCONNECTING);
                bluetoothGatt.disconnect();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionState == STATE_DISCONNECTING) {
                            gattCallback.onConnectionStateChange(bluetoothGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                        }
                    }
                }, 1500);
            }
        }

        public int getState() {
            return connectionState;
        }

        /**
         * Lê todos os valores; a potência de transmissão por último.
         */
        public void read() {
            for (int characteristic : new int[]{BEACON_UUID, MAJOR_MINOR, RSSI, ADV_INTERVAL, LED, TX_POWER}) {
                add(RequestType.READ_CHARACTERISTIC, characteristic, null);
            }
        }

        public void setBeaconUuid(UUID uuid) {
            add(RequestType.WRITE_CHARACTERISTIC, BEACON_UUID, ByteBuffer.allocate(16)
                    .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
        }

        public void setMajorAndMinor(int major, int minor) {
            add(RequestType.WRITE_CHARACTERISTIC, MAJOR_MINOR, ByteBuffer.allocate(4)
                    .putShort((short) major).putShort((short) minor).array());
        }

        public void setTxPower(int txPower) {
            add(RequestType.WRITE_CHARACTERISTIC, TX_POWER, new byte[]{(byte) txPower});
        }

        public void setAdvInterval(int interval) {
            add(RequestType.WRITE_CHARACTERISTIC, ADV_INTERVAL, ByteBuffer.allocate(2)
                    .order(ByteOrder.LITTLE_ENDIAN).putShort((short) interval).array());
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.v("SERVICE", "Connection state change error: " + status);
                broadcastError(status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(STATE_DISCOVERING_SERVICES);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.discoverServices();
                    }
                }, 2500);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                queue.clear();
                setState(STATE_DISCONNECTED);
                refreshDeviceCache(gatt);
                if (gatt != null) {
                    gatt.close();
                }
                bluetoothGatt = null;
                stopSelf();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                broadcastError(status);
            } else if (verifyService(gatt, gatt.getService(CONFIG_SERVICE_UUID))) {
                setState(STATE_CONNECTED);
                broadcast(new Intent(ACTION_DONE));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("SERVICE", "Characteristic write error: " + status);
                broadcastError(status);
            } else {
                // Read-back: the value the beacon now holds comes as the usual *_READY broadcast.
                add(RequestType.READ_CHARACTERISTIC, head().characteristic, null);
            }
            processNext();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("SERVICE", "Characteristic read error: " + status);
                broadcastError(status);
                processNext();
                return;
            }
            final ByteBuffer value = ByteBuffer.wrap(characteristic.getValue());
            switch (head().characteristic) {
                case BEACON_UUID:
                    broadcast(new Intent(ACTION_UUID_READY).putExtra(EXTRA_DATA, new ParcelUuid(new UUID(value.getLong(0), value.getLong(8)))));
                    break;
                case MAJOR_MINOR:
                    broadcast(new Intent(ACTION_MAJOR_MINOR_READY).putExtra(EXTRA_MAJOR, value.getShort(0) & 0xFFFF).putExtra(EXTRA_MINOR, value.getShort(2) & 0xFFFF));
                    break;
                case RSSI:
                    broadcast(new Intent(ACTION_RSSI_READY).putExtra(EXTRA_DATA, (int) value.get(0)));
                    break;
                case ADV_INTERVAL:
                    broadcast(new Intent(ACTION_ADV_INTERVAL_READY).putExtra(EXTRA_DATA, value.order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xFFFF));
                    break;
                case LED:
                    broadcast(new Intent(ACTION_LED_STATUS_READY).putExtra(EXTRA_DATA, value.get(0) & 0xFF));
                    break;
                case TX_POWER:
                    broadcast(new Intent(ACTION_TX_POWER_READY).putExtra(EXTRA_DATA, (int) value.get(0)));
                    break;
            }
            processNext();
        }
    };

    private void broadcastError(final int error) {
        broadcast(new Intent(ACTION_GATT_ERROR).putExtra(EXTRA_DATA, error));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Limpa cache interno
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }

    private void add(RequestType requestType, int characteristic, byte[] value) {
        add(new Request(requestType, characteristic, value));
    }

    /**
     * Adiciona uma nova requisição na fila; só a cabeça da fila está em andamento.
     */
    private synchronized void add(final Request request) {
        queue.add(request);
        if (queue.size() == 1) {
            queue.peek().start(bluetoothGatt);
        }
    }

    private synchronized Request head() {
        return queue.peek();
    }

    /**
     * Processa a próxima requisição
     */
    private synchronized void processNext() {
        if (queue.isEmpty()) throw new RuntimeException("No active request in processNext()");

        queue.remove();
        if (!queue.isEmpty()) {
            queue.peek().start(bluetoothGatt);
        }
    }

    /**
     * A missing service or characteristic reports ERROR_UNSUPPORTED_DEVICE and disconnects.
     */
    private boolean verifyService(final BluetoothGatt gatt, final BluetoothGattService service) {
        boolean isValid = service != null;
        for (int i = 0; isValid && i < characteristics.length; i++) {
            characteristics[i] = service.getCharacteristic(CHARACTERISTIC_UUIDS[i]);
            isValid = characteristics[i] != null;
        }
        if (!isValid) {
            broadcastError(ERROR_UNSUPPORTED_DEVICE);
            setState(STATE_DISCONNECTING);
            gatt.disconnect();
        }
        return isValid;
    }
}
