/*
 * Tells the listener when the scanner's Wi-Fi is connected, driven by Wi-Fi state broadcasts whose
 * network-info extra reports a connection. On Lollipop and later it first requests a Wi-Fi network
 * with a callback that binds the whole process to that network and then notifies; older releases
 * notify at once. The callback field is shared by onReceive and releaseNetwork: while it is set,
 * later broadcasts return early, and releaseNetwork must run before a new request can be made.
 */
package br.com.ixdato.devtrack.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import br.com.ixdato.devtrack.interfaces.OnScannerWifiListener;

public class ScannerWifiReceiver extends BroadcastReceiver {
    OnScannerWifiListener mListener;
    // The receiver's one network request, kept until releaseNetwork.
    private ConnectivityManager.NetworkCallback networkCallback;
    public ScannerWifiReceiver(OnScannerWifiListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only a device whose release string is exactly "6.0" needs permission to write system
        // settings; on any other release the check passes.
        if (!Build.VERSION.RELEASE.equals("6.0") || Settings.System.canWrite(context)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A broadcast that does not report a connection does nothing, and it does not release
            // a request already made.
            if (networkInfo.isConnected()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // A request already made hears the later connections itself.
                    if (networkCallback != null) {
                        return;
                    }
                    final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            // Set process-wide to use this {@link Network} for all connections.
                            // This will force all connections to use network even if multiple radios exist.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                manager.bindProcessToNetwork(network);
                            } else {
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            }

                            // onAvailable can fire again each time a matching network becomes
                            // available, so the listener may hear more than once for one request.
                            mListener.scannerWifiConnected();
                        }
                    };
                    // The request stays active until unregistered, and the callback runs later and
                    // asynchronously, not inside onReceive.
                    manager.requestNetwork(builder.build(), networkCallback);
                } else {
                    // Here no request is made and the process is not bound, so connections keep
                    // the default route.
                    mListener.scannerWifiConnected();
                }
            }
        }
    }

    /** Gives back the Wi-Fi network asked for, once the scanner no longer needs it. */
    public void releaseNetwork(Context context) {
        if (networkCallback != null) {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            // Clearing the field lets the next connected broadcast make a fresh request.
            networkCallback = null;
        }
    }
}
