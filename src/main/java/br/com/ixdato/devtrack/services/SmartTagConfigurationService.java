/*
 * Keeps one GATT connection to the Bluetooth device named in the start intent, finds a
 * configuration service on it, and runs characteristic reads and writes one at a time, reporting
 * states, values and errors as local broadcasts. A client starts the service with the device,
 * binds, and calls connect on the ServiceBinder; gattCallback then moves the state through
 * discovering to connected, and only then do the characteristic fields get their values, so binder
 * reads and writes belong after STATE_CONNECTED. Each read or write becomes a Request in a FIFO
 * queue whose head is the one in flight: add starts it when the queue was empty, and each GATT
 * completion callback calls processNext to drop it and start the next. A successful write to one
 * of the four configuration characteristics queues a read of it, so the value the device now holds
 * comes back as a broadcast. A disconnect, reported or forced after a timeout, clears the queue,
 * closes the client and stops the service.
 */
package br.com.ixdato.devtrack.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.ixdato.devtrack.utils.ParserUtils;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Service usado para conectar o GATT server, enfileirar as requisições GATT e notificar os resultados das respostas.
 */


public class SmartTagConfigurationService extends Service {

    /**
     * Local broadcast actions. ACTION_STATE_CHANGED carries the new state int, ACTION_LOCK the raw
     * bytes read, the two period actions and the power action a decoded int, and ACTION_GATT_ERROR
     * a GATT status or ERROR_UNSUPPORTED_DEVICE, all under EXTRA_DATA.
     */
    public static final String ACTION_STATE_CHANGED = "br.com.ixdato.devtrack.ACTION_STATE_CHANGED";
    public static final String ACTION_LOCK = "br.com.ixdato.devtrack.ACTION_LOCK";
    public static final String ACTION_ADVERTISING_PERIOD = "br.com.ixdato.devtrack.ACTION_ADVERTISING_PERIOD";
    public static final String ACTION_SENSING_PERIOD = "br.com.ixdato.devtrack.ACTION_SENSING_PERIOD";
    public static final String ACTION_TRANSMISSION_POWER = "br.com.ixdato.devtrack.ACTION_TRANSMISSION_POWER";
    public static final String ACTION_GATT_ERROR = "br.com.ixdato.devtrack.ACTION_GATT_ERROR";

    /**
     * EXTRA_DATA is both the key for the BluetoothDevice in the start intent and the payload key
     * of every outgoing broadcast.
     */
    public static final String EXTRA_DATA = "br.com.ixdato.devtrack.EXTRA_DATA";
    /**
     * In the start intent this key holds a boolean; in outgoing broadcasts it holds the device
     * address string, added only in bulk mode.
     */
    public static final String BULK_CONFIG = "br.com.ixdato.devtrack.BULK_CONFIG";

    /* Error supplied to ACTION_GATT_ERROR when the service detects the remote device is not valid */
    public static final int ERROR_UNSUPPORTED_DEVICE = -1;

    /* Connection states. */
    public static final int STATE_DISCONNECTED = 0;
    /**
     * Set only through setState, which broadcasts each change; STATE_DISCOVERING_SERVICES covers
     * both the fixed delay and the discovery itself.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCOVERING_SERVICES = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTING = 4;

    /* Smart Tag Configuration Service */
    private static final UUID SMART_TAG_CONFIGURATION_SERVICE_UUID = new UUID(4920708160606000469L, 4775306827662771524L);

    /* Configuation Service ID */
    private static final UUID LOCK_UUID = new UUID(4920705961582744917L, 4775306827662771524L);
    /**
     * Each UUID is built from its most and least significant 64 bits; all of them share the same
     * low half as the service UUID.
     */
    private static final UUID ADVERTISING_PERIOD_UUID = new UUID(4920705965877712213L, 4775306827662771524L);
    private static final UUID SENSING_PERIOD_UUID = new UUID(4920705970172679509L, 4775306827662771524L);
    private static final UUID TRANSMISSION_POWER_UUID = new UUID(4920705974467646805L, 4775306827662771524L);

    /* Firmware Update Service ID*/
    private static final UUID FIRMWARE_UPDATE_UUID = new UUID(4920705978762614101L, 4775306827662771524L);

    /* Request types. */
    public enum RequestType {
        /**
         * The descriptor types have no binder method and are reached only through the public add
         * overload that takes a descriptor.
         */
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }

    /**
     * bluetoothGatt is the current client: replaced on each connect and set to null once a
     * disconnect has been cleaned up.
     */
    private BluetoothAdapter adapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice bluetoothDevice;

    /* Request queue */
    private final Queue<Request> queue = new LinkedList<>();

    /* Handler for delay. */
    private Handler handler;

    /* Current state of the device. */
    private int connectionState;

    /* Smart Tag Configuration Service characteristics. */
    private BluetoothGattCharacteristic lockCharacteristic;
    /**
     * Assigned only in onServicesDiscovered when the service is found, and null before that; a
     * UUID the service lacks also leaves its field null.
     */
    private BluetoothGattCharacteristic advertisingPeriodCharacteristic;
    private BluetoothGattCharacteristic sensingPeriodCharacteristic;
    private BluetoothGattCharacteristic transmissionPowerCharacteristic;

    /**
     * May stay null on a device without this characteristic, which is why
     * changeToFirmwareUpdateState checks it.
     */
    private BluetoothGattCharacteristic firmwareUpdateCharacteristic;

    /**
     * When true, every broadcast also carries the device address under BULK_CONFIG.
     */
    private Boolean isBulkConfiguring = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so the Handler built below posts its delayed runnables
        // to the main looper.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        handler = new Handler();
        connectionState = STATE_DISCONNECTED;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnect and close here skip the state broadcast and the queue cleanup that the
        // callback path performs.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        handler = null;
        bluetoothDevice = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start call replaces the device and the bulk flag; the intent has to carry the
        // device before connect can succeed.
        bluetoothDevice = intent.getParcelableExtra(EXTRA_DATA);

        // A start without the extra resets bulk mode, so one bulk start does not carry over to
        // later starts.
        if (intent.hasExtra(BULK_CONFIG)) {
            isBulkConfiguring = intent.getBooleanExtra(BULK_CONFIG, false);
        } else {
            isBulkConfiguring = false;
        }

        return START_NOT_STICKY;
    }

    private void setState(int newState) {
        connectionState = newState;
        // The field is set before sending, so getState already agrees with the state any receiver
        // is handed.
        final Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_DATA, newState);
        LocalBroadcastManager.getInstance(SmartTagConfigurationService.this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a fresh binder, but all binders act on this one service's connection and
        // queue.
        return new ServiceBinder();
    }

    /**
     * Representa uma requisição GATT
     */
    public class Request {
        /**
         * A characteristic request leaves descriptor null and a descriptor request leaves
         * characteristic null; value is set only for WRITE_CHARACTERISTIC.
         */
        final RequestType requestType;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        /* The value a write sends, taken when it is queued: the characteristic is shared. */
        byte[] value;

        /**
         * The caller must have set the characteristic's value first, as the binder write methods
         * do; e.g. writeAdvertisingPeriod(100) then writeAdvertisingPeriod(200) queue two requests
         * holding their own bytes.
         */
        public Request(final RequestType requestType, final BluetoothGattCharacteristic characteristic) {
            this.requestType = requestType;
            this.characteristic = characteristic;
            if (requestType == RequestType.WRITE_CHARACTERISTIC)
                value = characteristic.getValue().clone();
        }

        /**
         * No snapshot here: a descriptor write sends whatever value the descriptor holds when the
         * request starts.
         */
        public Request(final RequestType requestType, final BluetoothGattDescriptor descriptor) {
            this.requestType = requestType;
            this.descriptor = descriptor;
        }

        /**
         * Executa um requisição
         * @param gatt The GATT server
         */
        public void start(BluetoothGatt gatt) {
            // When BluetoothGatt refuses the operation, the exception propagates out of add or
            // processNext once the request has left the queue, so the requests behind it still run.
            switch (requestType) {
                // Each case returns only after the operation has been handed to the stack; its
                // result arrives later in gattCallback, which then calls processNext.
                case READ_CHARACTERISTIC: {
                    if (!gatt.readCharacteristic(characteristic))
                        throw new IllegalArgumentException("Characteristic is not valid: " + characteristic.getUuid().toString());
                    break;
                }
                case READ_DESCRIPTOR: {
                    if (!gatt.readDescriptor(descriptor))
                        throw new IllegalArgumentException("Descriptor is not valid");
                    break;
                }
                case WRITE_CHARACTERISTIC: {
                    // The snapshot is put back right before writing, because reads or newer queued
                    // writes may have changed the shared characteristic in the meantime.
                    characteristic.setValue(value);
                    if (!gatt.writeCharacteristic(characteristic))
                        throw new IllegalArgumentException("Characteristic is not valid");
                    break;
                }
                case WRITE_DESCRIPTOR: {
                    if (!gatt.writeDescriptor(descriptor))
                        throw new IllegalArgumentException("Characteristic is not valid");
                    break;
                }
            }
        }
    }

    /**
     * Service binder
     */
    public class ServiceBinder extends Binder {

        /**
         * Returns false when onStartCommand has not supplied a device or the device has no
         * Bluetooth adapter; true means an attempt was started, not that a connection exists.
         */
        public boolean connect() {
            if (adapter == null || bluetoothDevice == null)
                return false;
            // Only an established, verified connection short-circuits. A call while connecting or
            // discovering closes that GATT client and opens another.
            if (connectionState == STATE_CONNECTED)
                return true;
            // Set before the old client is closed, so receivers see STATE_CONNECTING at once.
            setState(STATE_CONNECTING);
            if (bluetoothGatt != null)
                bluetoothGatt.close();
            // autoConnect false asks for a direct connection attempt; progress comes back through
            // gattCallback.
            bluetoothGatt = bluetoothDevice.connectGatt(SmartTagConfigurationService.this, false, gattCallback);
            return true;
        }

        /**
         * Desconecta do GATT server
         */
        public void disconnectAndClose() {
            // Does nothing when no client exists; the final cleanup happens in gattCallback's
            // disconnect branch.
            if (bluetoothGatt != null) {
                setState(STATE_DISCONNECTING);
                bluetoothGatt.disconnect();
                // Fallback after 1500 ms: if the stack still has not reported the disconnect, the
                // callback is invoked by hand so the queue is cleared and the client closed; if it
                // already reported, the state is DISCONNECTED and this does nothing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionState == STATE_DISCONNECTING) {
                            /* Manually report disconnect. */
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
         * Lê o estado atual do bloqueio do dispositivo. Resposta disponível em {@link #ACTION_LOCK}
         */
        public void readLock() {
            // The value arrives asynchronously as ACTION_LOCK from onCharacteristicRead.
            add(RequestType.READ_CHARACTERISTIC, lockCharacteristic);
        }

        /**
         * Trava o dispositivo
         * @param password Senha
         */
        public void writeLock(byte[] password) {
            // The bytes are copied into the queued request; when the write succeeds,
            // onCharacteristicWrite queues a read, so ACTION_LOCK reports what the device stored.
            lockCharacteristic.setValue(password);
            add(RequestType.WRITE_CHARACTERISTIC, lockCharacteristic);
        }

        /**
         * Lê o período de transmissão no modo advertising. Resposta disponível em
         * {@link #ACTION_ADVERTISING_PERIOD}
         */
        public void readAdvertisingPeriod() {
            add(RequestType.READ_CHARACTERISTIC, advertisingPeriodCharacteristic);
        }

        /**
         * Escreve o período de transmissão no modo advertising
         * @param advertisingPeriod Período de transmissão
         */
        public void writeAdvertisingPeriod(int advertisingPeriod) {
            // Two bytes, low byte first: 1000 (0x03E8) becomes 0xE8, 0x03; bits above 16 are
            // dropped.
            advertisingPeriodCharacteristic.setValue(advertisingPeriod, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            add(RequestType.WRITE_CHARACTERISTIC, advertisingPeriodCharacteristic);
        }

        /**
         * Lê o período de coletas dos sensores. Resposta disponível em {@link #ACTION_SENSING_PERIOD}
         */
        public void readSensingPeriod() {
            add(RequestType.READ_CHARACTERISTIC, sensingPeriodCharacteristic);
        }

        /**
         * Escreve o período de coletas dos sensores
         * @param sensingPeriod Período de coletas dos sensores
         */
        public void writeSensingPeriod(int sensingPeriod) {
            // Four bytes, low byte first: 60000 (0xEA60) becomes 0x60, 0xEA, 0x00, 0x00.
            sensingPeriodCharacteristic.setValue(sensingPeriod, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            add(RequestType.WRITE_CHARACTERISTIC, sensingPeriodCharacteristic);
        }

        /**
         * Lê o nível de potência de transmissão. Resposta disponível em
         * {@link #ACTION_TRANSMISSION_POWER}
         */
        public void readTransmissionPower() {
            add(RequestType.READ_CHARACTERISTIC, transmissionPowerCharacteristic);
        }

        /**
         * Escreve o nível de potência de transmissão
         * @param transmissionPower Nível de potência de transmissão
         */
        public void writeTransmissionPower(int transmissionPower) {
            // One signed byte in two's complement: -4 is sent as 0xFC.
            transmissionPowerCharacteristic.setValue(transmissionPower, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
            add(RequestType.WRITE_CHARACTERISTIC, transmissionPowerCharacteristic);
        }

        /**
         * Escreve o valor 0x01 para ativar o modo de atualização de firmware
         */
        public Boolean changeToFirmwareUpdateState() {
            // Returns false and queues nothing when discovery did not find the characteristic;
            // true means the write was queued, not that it succeeded.
            Boolean result = false;

            if (firmwareUpdateCharacteristic != null) {
                byte[] value = new byte[1];
                // 00000001 is an octal literal in Java, equal to 1, so the single byte sent is
                // 0x01.
                value[0] = (byte) (00000001 & 0xFF);

                firmwareUpdateCharacteristic.setValue(value);
                add(RequestType.WRITE_CHARACTERISTIC, firmwareUpdateCharacteristic);

                // A successful write to this UUID queues no follow-up read, since
                // onCharacteristicWrite handles only the four configuration UUIDs.
                result = true;
            }

            return result;
        }
    }

    /**
     * Callback usado para capturar eventos relacionados a conexão
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // A non-success status broadcasts the error. A disconnect still cleans up below, other
            // states are left as they are.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.v("SERVICE", "Connection state change error: " + status);
                broadcastError(status);
            }
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.v("SERVICE", "Connection state change: " + newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Connection is reported, but STATE_CONNECTED waits for discovery to find the
                    // service.
                    setState(STATE_DISCOVERING_SERVICES);
                    Log.v("SERVICE", "delaying service discovery for 2s");
                    // Discovery is started 2500 ms later on the main handler; until
                    // onServicesDiscovered the state stays at discovering.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("SERVICE", "Calling gatt.discoverServies");
                            gatt.discoverServices();
                        }
                    }, 2500);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // add and processNext are synchronized on this same service instance, so
                    // clearing under that lock cannot interleave with a request being queued or
                    // advanced; the dropped requests get no callbacks.
                    synchronized (SmartTagConfigurationService.this) {
                        queue.clear();
                    }
                    setState(STATE_DISCONNECTED);

                    /*************************************
                     * Cleanup GATT resources.           *
                     * Resetting cached state forces     *
                     * service discovery on next         *
                     * connection.                       *
                     *************************************/

                    refreshDeviceCache(gatt);
                    // close releases the client; afterwards the reference is cleared so the next
                    // connect opens a new one.
                    if (gatt != null) {
                        gatt.close();
                    }
                    bluetoothGatt = null;
                    // stopSelf ends the started state; the service is destroyed once no client
                    // remains bound.
                    stopSelf();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery only the error is broadcast, and the state stays at
            // discovering.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                broadcastError(status);
            } else {
                final BluetoothGattService service = gatt.getService(SMART_TAG_CONFIGURATION_SERVICE_UUID);
                // When the service is absent, verifyService has already broadcast the error and
                // disconnected, and the characteristic fields keep their previous values.
                if (verifyService(gatt, service)) {

                    /* Find characteristics needed for this client. */
                    lockCharacteristic = service.getCharacteristic(LOCK_UUID);
                    advertisingPeriodCharacteristic = service.getCharacteristic(ADVERTISING_PERIOD_UUID);
                    sensingPeriodCharacteristic = service.getCharacteristic(SENSING_PERIOD_UUID);
                    transmissionPowerCharacteristic = service.getCharacteristic(TRANSMISSION_POWER_UUID);

                    firmwareUpdateCharacteristic =  service.getCharacteristic(FIRMWARE_UPDATE_UUID);
                    // Reached only when the configuration service exists, so STATE_CONNECTED means
                    // the characteristic lookups have been done.
                    setState(STATE_CONNECTED);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Requests finish in this callback, so each path ends in exactly one processNext.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("SERVICE", "Characteristic write error: " + status);
                broadcastError(status);
                processNext();  // Requisição sem sucesso, somente processa a próxima
            } else {
                // The follow-up read is queued while the finished write is still the head, so add
                // does not start it; processNext then drops the write. Queue [writeAdv] becomes
                // [writeAdv, readAdv], then [readAdv], which starts; with [writeAdv, writeSens]
                // the read runs after writeSens.
                if (LOCK_UUID.equals(characteristic.getUuid())) {
                    add(RequestType.READ_CHARACTERISTIC, lockCharacteristic);
                } else if (ADVERTISING_PERIOD_UUID.equals(characteristic.getUuid())) {
                    add(RequestType.READ_CHARACTERISTIC, advertisingPeriodCharacteristic);
                } else if (SENSING_PERIOD_UUID.equals(characteristic.getUuid())) {
                    add(RequestType.READ_CHARACTERISTIC, sensingPeriodCharacteristic);
                } else if (TRANSMISSION_POWER_UUID.equals(characteristic.getUuid())) {
                    add(RequestType.READ_CHARACTERISTIC, transmissionPowerCharacteristic);
                }
                processNext();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads of other UUIDs broadcast nothing and only advance the queue.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("SERVICE", "Characteristic read error: " + status);
                broadcastError(status);
                processNext();
            } else {
                // The value is the one the stack just filled into the shared characteristic
                // object.
                if (LOCK_UUID.equals(characteristic.getUuid())) {
                    broadcastLock(characteristic.getValue());
                } else if (ADVERTISING_PERIOD_UUID.equals(characteristic.getUuid())) {
                    broadcastAdvertisingPeriod(characteristic.getValue());
                } else if (SENSING_PERIOD_UUID.equals(characteristic.getUuid())) {
                    broadcastSensingPeriod(characteristic.getValue());
                } else if (TRANSMISSION_POWER_UUID.equals(characteristic.getUuid())) {
                    broadcastTransmissionPower(characteristic.getValue());
                }
                processNext();
            }
        }
    };

    /**
     * The same pattern serves every broadcast helper below: one action, payload under EXTRA_DATA,
     * and the device address under BULK_CONFIG in bulk mode.
     */
    private void broadcastError(final int error) {
        final Intent intent = new Intent(ACTION_GATT_ERROR);
        intent.putExtra(EXTRA_DATA, error);

        if (isBulkConfiguring) {
            intent.putExtra(BULK_CONFIG, bluetoothDevice.getAddress());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastLock(final byte[] password) {
        final Intent intent = new Intent(ACTION_LOCK);
        intent.putExtra(EXTRA_DATA, password);

        if (isBulkConfiguring) {
            intent.putExtra(BULK_CONFIG, bluetoothDevice.getAddress());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastAdvertisingPeriod(byte[] advertisingPeriod) {
        final Intent intent = new Intent(ACTION_ADVERTISING_PERIOD);
        // Decoded with the same format used to write it, so reads and writes of one field agree.
        int advertisingInt = ParserUtils.getIntValue(advertisingPeriod, 0, BluetoothGattCharacteristic.FORMAT_UINT16);
        intent.putExtra(EXTRA_DATA, advertisingInt);

        if (isBulkConfiguring) {
            intent.putExtra(BULK_CONFIG, bluetoothDevice.getAddress());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSensingPeriod(byte[] sensingPeriod) {
        final Intent intent = new Intent(ACTION_SENSING_PERIOD);
        int sensingInt = ParserUtils.getIntValue(sensingPeriod, 0, BluetoothGattCharacteristic.FORMAT_UINT32);
        intent.putExtra(EXTRA_DATA, sensingInt);

        if (isBulkConfiguring) {
            intent.putExtra(BULK_CONFIG, bluetoothDevice.getAddress());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastTransmissionPower(byte[] transmissionPower) {
        final Intent intent = new Intent(ACTION_TRANSMISSION_POWER);
        int txPowerInt = ParserUtils.getIntValue(transmissionPower, 0, BluetoothGattCharacteristic.FORMAT_SINT8);
        intent.putExtra(EXTRA_DATA, txPowerInt);

        if (isBulkConfiguring) {
            intent.putExtra(BULK_CONFIG, bluetoothDevice.getAddress());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Limpa cache interno
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Calls the client's hidden refresh method through reflection; any exception, such as the
        // method not existing, yields false, and the caller ignores the result.
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return ((Boolean) refresh.invoke(gatt)).booleanValue();
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Adiciona uma nova requisição ({@link RequestType#READ_DESCRIPTOR} or
     * {@link RequestType#WRITE_DESCRIPTOR}) na fila de processamento.
     */
    public void add(final RequestType requestType, final BluetoothGattDescriptor descriptor) {
        Request request = new Request(requestType, descriptor);
        add(request);
    }

    /**
     * Adiciona uma nova requisição ({@link RequestType#READ_CHARACTERISTIC} or
     * {@link RequestType#WRITE_CHARACTERISTIC}) na fila de processamento.
     */
    public void add(final RequestType requestType, final BluetoothGattCharacteristic characteristic) {
        // The request is built, snapshotting a write's value, before the lock is taken in add.
        Request request = new Request(requestType, characteristic);
        add(request);
    }

    /**
     * Adiciona uma nova requisição na fila de processamento
     */
    private synchronized void add(final Request request) {

        // A queue of size one means nothing was in flight, so the new head is started here;
        // otherwise the completion callback of the current head starts it later.
        queue.add(request);
        if (queue.size() == 1) {
            try {
                // A refused head is dropped through processNext, which also starts whatever was
                // queued behind it, and the exception is then rethrown to the caller.
                queue.peek().start(bluetoothGatt);
            } catch (RuntimeException e) {
                processNext();
                throw e;
            }
        }
    }

    /**
     * Processa a próxima requisição
     */
    private synchronized void processNext() {
        // This must run exactly once per completed request, from a GATT callback, or per refused
        // one. It drops the finished head and starts the next one. Calling it with nothing in
        // flight throws.
        if (queue.isEmpty()) throw new RuntimeException("No active request in processNext()");

        // The head is the request whose callback just arrived, or the one just refused.
        queue.remove();
        if (!queue.isEmpty()) {
            try {
                // Consecutive refusals recurse once each: with a queue of finished X, refused A
                // and refused B, X, A and B are all removed and B's exception is the one that
                // reaches the caller, replacing A's.
                queue.peek().start(bluetoothGatt);
            } catch (RuntimeException e) {
                processNext();
                throw e;
            }
        }
    }

    /**
     * The parameter shadows the field of the same name. A missing service broadcasts
     * ERROR_UNSUPPORTED_DEVICE and starts a disconnect whose callback then clears the queue,
     * closes the client and stops the service.
     */
    private boolean verifyService(final BluetoothGatt bluetoothGatt, final BluetoothGattService service) {
        boolean isValid = true;
        if (service == null) {
            broadcastError(ERROR_UNSUPPORTED_DEVICE);
            setState(STATE_DISCONNECTING);
            isValid = false;
            bluetoothGatt.disconnect();
        }
        return isValid;
    }
}
