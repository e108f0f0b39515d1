// Stand-in for the Nordic DFU library (no.nordicsemi.android:dfu needs AndroidX artifacts that are not served).
package no.nordicsemi.android.dfu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class DfuServiceListenerHelper {
    private static final Map<DfuProgressListener, BroadcastReceiver> receivers = new HashMap<>();

    /**
     * Registering a listener again has no effect.
     */
    public static synchronized void registerProgressListener(Context context, final DfuProgressListener listener) {
        if (receivers.containsKey(listener))
            return;
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String address = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
                final int data = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                if (DfuBaseService.BROADCAST_ERROR.equals(intent.getAction()))
                    listener.onError(address, data, 0, intent.getStringExtra(DfuBaseService.EXTRA_MESSAGE));
                else if (data == DfuBaseService.PROGRESS_CONNECTING)
                    listener.onDeviceConnecting(address);
                else if (data == DfuBaseService.PROGRESS_STARTING)
                    listener.onDfuProcessStarting(address);
                else if (data == DfuBaseService.PROGRESS_COMPLETED)
                    listener.onDfuCompleted(address);
                else
                    listener.onProgressChanged(address, data, 0f, 0f, 1, 1);
            }
        };
        receivers.put(listener, receiver);
        final IntentFilter filter = new IntentFilter(DfuBaseService.BROADCAST_PROGRESS);
        filter.addAction(DfuBaseService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static synchronized void unregisterProgressListener(Context context, DfuProgressListener listener) {
        final BroadcastReceiver receiver = receivers.remove(listener);
        if (receiver != null)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
