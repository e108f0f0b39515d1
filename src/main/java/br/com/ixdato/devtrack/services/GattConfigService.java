/*
 * Runs an Android service that connects to one BLE device over GATT, checks that the device
 * exposes a given service and characteristics, and then performs reads and writes one at a time.
 * The device comes from the start intent, and the binder's connect call opens the link. The
 * callback then waits, discovers services, and hands a successful check to the subclass. Requests
 * sit in a FIFO queue whose head is the only one in flight, and each read or write callback passes
 * the head to the subclass before starting the next. State changes and errors go out as local
 * broadcasts under one shared extra key.
 */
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
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Base dos services de configuração de beacon: conexão GATT, fila de requisições e broadcasts de
 * estado e erro. Cada service trata a descoberta e os valores das suas características.
 */
public abstract class GattConfigService extends Service {

    /**
     * Negative, so it cannot be confused with GATT_SUCCESS; it is sent through broadcastError like
     * a GATT status when the expected service or a characteristic is absent.
     */
    public static final int ERROR_UNSUPPORTED_DEVICE = -1;

    /**
     * Held in connectionState and sent as the extra of each state-changed broadcast.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCOVERING_SERVICES = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTING = 4;

    public enum RequestType {
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC
    }

    /**
     * Supplied by the subclass; extraData is the key for the device in the start intent and for
     * the state and error values in broadcasts.
     */
    private final String actionStateChanged;
    private final String actionGattError;
    private final String extraData;
    private final UUID serviceUuid;
    /* A null UUID leaves its index without a characteristic. */
    private final UUID[] characteristicUuids;

    private BluetoothAdapter adapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice bluetoothDevice;
    private final Queue<Request> queue = new LinkedList<>();
    private Handler handler;
    protected int connectionState;
    /**
     * Filled by verifyService, index for index with characteristicUuids; Request.characteristic
     * indexes into it, so no request can start before verification has filled its slot.
     */
    private final BluetoothGattCharacteristic[] characteristics;

    protected GattConfigService(String actionStateChanged, String actionGattError, String extraData,
                                UUID serviceUuid, UUID[] characteristicUuids) {
        this.actionStateChanged = actionStateChanged;
        this.actionGattError = actionGattError;
        this.extraData = extraData;
        this.serviceUuid = serviceUuid;
        this.characteristicUuids = characteristicUuids;
        characteristics = new BluetoothGattCharacteristic[characteristicUuids.length];
    }

    /* The service is connected and verified. */
    protected abstract void onServiceVerified();

    /**
     * Called for each finished write, success or not, with the head request before it is removed;
     * a request added from here queues behind any already waiting instead of starting at once.
     */
    protected abstract void onWrite(Request request, int status);

    /* A successful read of the request's characteristic. */
    protected abstract void onRead(Request request, byte[] value);

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        // Binds to the looper of the thread running onCreate and runs the delayed discovery and
        // the disconnect fallback.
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
        // Only stores the device; connect() returns false until a start intent has supplied it.
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        bluetoothDevice = intent.getParcelableExtra(extraData);
        return START_NOT_STICKY;
    }

    protected void setState(int newState) {
        connectionState = newState;
        // Every change is broadcast, so listeners see each state in the order it is set.
        broadcast(new Intent(actionStateChanged).putExtra(extraData, newState));
    }

    /**
     * Representa uma requisição GATT. The value of a write is set when the request starts, so
     * several writes of one characteristic can wait in the queue. An internal request belongs to
     * a sequence of the service's own.
     */
    protected class Request {
        final RequestType requestType;
        final int characteristic;
        final byte[] value;
        final boolean internal;

        Request(RequestType requestType, int characteristic, byte[] value, boolean internal) {
            this.requestType = requestType;
            this.characteristic = characteristic;
            this.value = value;
            this.internal = internal;
        }

        void start(BluetoothGatt gatt) {
            // If the stack refuses the operation, the exception propagates to whoever called add
            // or processNext, and the request stays at the head of the queue.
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

    public class GattBinder extends Binder {

        /**
         * Returns true without reconnecting when already connected; otherwise it opens a new GATT
         * connection with autoConnect false, and the callback takes over.
         */
        public boolean connect() {
            if (adapter == null || bluetoothDevice == null)
                return false;
            if (connectionState == STATE_CONNECTED)
                return true;
            setState(STATE_CONNECTING);
            bluetoothGatt = bluetoothDevice.connectGatt(GattConfigService.this, false, gattCallback);
            return true;
        }

        public void disconnectAndClose() {
            if (bluetoothGatt != null) {
                setState(STATE_DISCONNECTING);
                bluetoothGatt.disconnect();
                // If the stack has not reported the disconnect after 1500 ms, the callback is
                // called by hand so the queue is cleared, the GATT closed and the service stopped
                // anyway; the state check skips this once the real callback has moved the state
                // on.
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
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // A failed status only broadcasts the error; the state is left as it was and no
            // cleanup runs.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.v("SERVICE", "Connection state change error: " + status);
                broadcastError(status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(STATE_DISCOVERING_SERVICES);
                // Discovery starts 2500 ms after the link comes up rather than at once, and the
                // state stays DISCOVERING_SERVICES meanwhile.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.discoverServices();
                    }
                }, 2500);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Pending requests are dropped so none starts on the closed GATT; the cache
                // refresh and close come before the field is cleared and the service stops.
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
            } else if (verifyService(gatt, gatt.getService(serviceUuid))) {
                onServiceVerified();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // onWrite runs before processNext, so head() is still the finished request.
            onWrite(head(), status);
            processNext();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read is only broadcast, never passed to onRead; processNext runs in both
            // cases, so one failure does not stall the queue.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("SERVICE", "Characteristic read error: " + status);
                broadcastError(status);
            } else {
                onRead(head(), characteristic.getValue());
            }
            processNext();
        }
    };

    protected void broadcastError(final int error) {
        broadcast(new Intent(actionGattError).putExtra(extraData, error));
    }

    protected void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Limpa cache interno
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // refresh is looked up by reflection as a public method of the runtime class; any
            // failure, including a missing method, yields false, and the caller ignores the
            // result.
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }

    protected void add(RequestType requestType, int characteristic, byte[] value) {
        add(requestType, characteristic, value, false);
    }

    protected void add(RequestType requestType, int characteristic, byte[] value, boolean internal) {
        add(new Request(requestType, characteristic, value, internal));
    }

    /**
     * Adiciona uma nova requisição na fila; só a cabeça da fila está em andamento.
     */
    private synchronized void add(final Request request) {
        queue.add(request);
        // A size of 1 means the queue was empty and nothing is in flight, so this request starts
        // now; otherwise it waits until processNext reaches it.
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
        // Each read or write callback must match a queued head; an empty queue here means a
        // callback arrived with no request, and this fails loudly.
        if (queue.isEmpty()) throw new RuntimeException("No active request in processNext()");

        queue.remove();
        if (!queue.isEmpty()) {
            queue.peek().start(bluetoothGatt);
        }
    }

    /**
     * Takes the characteristics, all required; a missing service or characteristic reports
     * ERROR_UNSUPPORTED_DEVICE and disconnects.
     */
    private boolean verifyService(final BluetoothGatt gatt, final BluetoothGattService service) {
        boolean isValid = service != null;
        // Stops at the first missing characteristic, leaving later slots unchanged; a null service
        // keeps the loop from running at all.
        for (int i = 0; isValid && i < characteristics.length; i++) {
            if (characteristicUuids[i] == null)
                continue;
            characteristics[i] = service.getCharacteristic(characteristicUuids[i]);
            isValid = characteristics[i] != null;
        }
        if (!isValid) {
            broadcastError(ERROR_UNSUPPORTED_DEVICE);
            // Setting DISCONNECTING before disconnect lets the callback's disconnected path do the
            // cleanup.
            setState(STATE_DISCONNECTING);
            gatt.disconnect();
        }
        return isValid;
    }
}
