// Stand-in for the Nordic DFU library (no.nordicsemi.android:dfu needs AndroidX artifacts that are not served); the transfer options are accepted and ignored.
package no.nordicsemi.android.dfu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DfuServiceInitiator {
    private final String deviceAddress;
    private Uri zipUri;

    public DfuServiceInitiator(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public DfuServiceInitiator setDeviceName(String name) {
        return this;
    }

    public DfuServiceInitiator setKeepBond(boolean keepBond) {
        return this;
    }

    public DfuServiceInitiator setForceDfu(boolean force) {
        return this;
    }

    public DfuServiceInitiator setDisableNotification(boolean disableNotification) {
        return this;
    }

    public DfuServiceInitiator setPacketsReceiptNotificationsEnabled(boolean enabled) {
        return this;
    }

    public DfuServiceInitiator setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(boolean enable) {
        return this;
    }

    public DfuServiceInitiator setZip(Uri uri) {
        zipUri = uri;
        return this;
    }

    /**
     * Only the address and zip URI travel in the intent; the library's initiator also passes the
     * options set above to its service.
     */
    public void start(Context context, Class<? extends DfuBaseService> service) {
        context.startService(new Intent(context, service)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, deviceAddress)
                .putExtra(DfuBaseService.EXTRA_FILE_URI, zipUri));
    }
}
