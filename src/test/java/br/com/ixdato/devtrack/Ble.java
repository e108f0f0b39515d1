package br.com.ixdato.devtrack;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: BLE peripherals on Robolectric's shadows: scan results and simulated GATT servers.
 */
final class Ble {

    /** Bluetooth and GPS on. */
    static void on() {
        adapter().enable();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Location by network alone, with GPS off: enough for BLE scans. */
    static void networkLocationOnly() {
        ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Lets time pass on the looper clock, stepping every 100 ms. */
    static void pass(long millis) {
        for (long t = 0; t < millis; t += 100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            AppDriver.step();
        }
    }

    /** A scan record of AD structures: type and data pairs, in hex. */
    static byte[] record(String... typeAndData) {
        StringBuilder record = new StringBuilder();
        for (int i = 0; i < typeAndData.length; i += 2)
            record.append(String.format("%02x", typeAndData[i + 1].length() / 2 + 1)).append(typeAndData[i]).append(typeAndData[i + 1]);
        return hex(record.toString());
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes)
            out.append(String.format("%02x", b));
        return out.toString();
    }

    /** One advertisement, to every scan the app runs. */
    static void advertise(String address, String name, int rssi, byte[] scanRecord) {
        shadowOf(adapter().getRemoteDevice(address)).setName(name);
        ScanResult result = new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(scanRecord), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** Answers a write with the GATT status; may store values. */
    interface Writes {
        int write(UUID characteristic, byte[] value);
    }

    /**
     * A GATT peripheral: one service of read/write characteristics. Reads answer values (none if
     * absent at connection, status 2 if removed later); writes go through writes (default: store).
     * log: "W dc01 e803", "R dc01" (UUID characters 4 to 8).
     */
    static final class Peripheral {
        final BluetoothGattService service;
        final Map<UUID, byte[]> values = new HashMap<>();
        final List<String> log = new ArrayList<>();
        /** Not 0: connections fail with it. */
        int connectStatus;
        Writes writes = (uuid, value) -> {
            values.put(uuid, value);
            return BluetoothGatt.GATT_SUCCESS;
        };

        Peripheral(UUID serviceUuid, UUID... characteristics) {
            service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : characteristics)
                service.addCharacteristic(new BluetoothGattCharacteristic(uuid, 0x0a, 0x11)); // read and write
        }

        /** Answers the app's GATT connections to the address from now on. */
        Peripheral at(String address) {
            shadowOf(adapter().getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
                BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
                shadowOf(gatt).addDiscoverableService(service);
                // The shadow answers reads only of characteristics holding values.
                for (BluetoothGattCharacteristic c : service.getCharacteristics())
                    c.setValue(values.containsKey(c.getUuid()) ? values.get(c.getUuid()).clone() : null);
                shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                        app.onConnectionStateChange(g, status, newState);
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt g, int status) {
                        app.onServicesDiscovered(g, status);
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        log.add("W " + c.getUuid().toString().substring(4, 8) + " " + hex(c.getValue()));
                        app.onCharacteristicWrite(g, c, writes.write(c.getUuid(), c.getValue().clone()));
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        log.add("R " + c.getUuid().toString().substring(4, 8));
                        byte[] value = values.get(c.getUuid());
                        c.setValue(value == null ? null : value.clone());
                        app.onCharacteristicRead(g, c, value == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS);
                    }
                });
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (connectStatus == 0)
                        gatt.connect();
                    else
                        app.onConnectionStateChange(gatt, connectStatus, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
                });
            });
            return this;
        }
    }
}
