// Stand-in for the Nordic DFU library (no.nordicsemi.android:dfu needs AndroidX artifacts that are not served); it reads the zip's entries instead of sending them to a device.
package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class DfuBaseService extends IntentService {
    static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    static final String EXTRA_FILE_URI = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI";
    static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    static final String EXTRA_MESSAGE = "no.nordicsemi.android.dfu.extra.EXTRA_MESSAGE";
    /* Progress values below 0 are stages. */
    static final int PROGRESS_CONNECTING = -1;
    static final int PROGRESS_STARTING = -2;
    static final int PROGRESS_COMPLETED = -6;
    static final int ERROR_FILE_INVALID = 0x1003;

    public DfuBaseService() {
        super("DfuBaseService");
    }

    protected abstract Class<? extends Activity> getNotificationTarget();

    @Override
    protected void onHandleIntent(Intent intent) {
        final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        final Uri uri = intent.getParcelableExtra(EXTRA_FILE_URI);
        send(new Intent(BROADCAST_PROGRESS), address, PROGRESS_CONNECTING);
        send(new Intent(BROADCAST_PROGRESS), address, PROGRESS_STARTING);
        try (ZipFile zip = new ZipFile(uri.getPath())) {
            if (zip.size() == 0)
                throw new IOException("Empty zip");
            final byte[] buffer = new byte[4096];
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            send(new Intent(BROADCAST_PROGRESS), address, 0);
            for (int part = 1; entries.hasMoreElements(); part++) {
                try (InputStream input = zip.getInputStream(entries.nextElement())) {
                    while (input.read(buffer) > 0) ;
                }
                // Progress here counts zip entries, not bytes sent to a device as in the library:
                // with 3 entries it reports 33, 66 and 100.
                send(new Intent(BROADCAST_PROGRESS), address, part * 100 / zip.size());
            }
        } catch (IOException | RuntimeException e) {
            // Every failure becomes ERROR_FILE_INVALID here, whereas the library reports separate
            // error codes for connection and device errors.
            send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_MESSAGE, e.toString()), address, ERROR_FILE_INVALID);
            return;
        }
        send(new Intent(BROADCAST_PROGRESS), address, PROGRESS_COMPLETED);
    }

    private void send(Intent intent, String address, int data) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtra(EXTRA_DEVICE_ADDRESS, address).putExtra(EXTRA_DATA, data));
    }
}
