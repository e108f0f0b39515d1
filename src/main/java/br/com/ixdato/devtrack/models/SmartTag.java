/*
 * Parcelable data holder for a BLE tag. It holds identity and version, runtime state (time to
 * live, alive flag, signal strength), iBeacon and Eddystone identifiers, advertising, sensing and
 * transmit-power settings, and references to firmware update and configuration orders. Getters and
 * setters fill it. The parcel round trip carries only the identity, beacon and period fields,
 * written and read in one fixed order.
 */
package br.com.ixdato.devtrack.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SmartTag implements Parcelable {

    /**
     * Sentinel signal strength meaning no reading; rssi starts at this value until setRssi is
     * called.
     */
    public static final int NO_RSSI = -1000;

    private String url;
    private String id;
    private String friendlyName;
    private String version;
    private String macBle;
    /**
     * timeToLive, isAlive and rssi are not parceled. A copy rebuilt from a Parcel therefore gets
     * 0, false and NO_RSSI, since field initializers run before the private constructor's body.
     */
    private int timeToLive;
    private boolean isAlive;
    private int rssi = NO_RSSI;

    private Boolean isIbeacon;
    private String uuid;
    private Integer major;
    private Integer minor;

    private Boolean isEddystone;
    private String namespace;
    private String instanceId;

    private Integer advertisingPeriod;
    private Integer sensingPeriod;
    private Integer txPower;

    /**
     * The firmware-update and configuration fields are also left out of the parcel and come back
     * null after a round trip.
     */
    private String firmwareUpdateUrl;
    private Long firmwareUpdateOrderId;

    private Long configurationOrderId;
    private String configurationUrl;

    public SmartTag() {
    }

    /* Parcelable implementation */

    private SmartTag(Parcel in) {
        // Reads mirror writeToParcel one for one; changing the order or the set of fields on one
        // side alone misaligns every later value.
        this.url = in.readString();
        this.id = in.readString();
        this.friendlyName = in.readString();
        this.version = in.readString();
        this.macBle = in.readString();

        // Both beacon flags travel as ints, and only 1 maps back to true.
        this.isIbeacon = in.readInt() == 1;
        this.uuid = in.readString();
        // major and minor come back autoboxed from ints, so a rebuilt copy never holds null for
        // them.
        this.major = in.readInt();
        this.minor = in.readInt();

        this.isEddystone = in.readInt() == 1;
        this.namespace = in.readString();
        this.instanceId = in.readString();

        this.advertisingPeriod = in.readInt();
        this.sensingPeriod = in.readInt();
        this.txPower = in.readInt();
    }

    /**
     * Android uses this static CREATOR to rebuild SmartTag objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SmartTag> CREATOR
            = new Parcelable.Creator<SmartTag>() {
        @Override
        public SmartTag createFromParcel(Parcel in) {
            return new SmartTag(in);
        }

        @Override
        public SmartTag[] newArray(int size) {
            return new SmartTag[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are among the written values.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.url);
        out.writeString(this.id);
        out.writeString(this.friendlyName);
        out.writeString(this.version);
        out.writeString(this.macBle);

        // Boolean and Integer fields are unboxed here. isIbeacon, isEddystone, major, minor,
        // advertisingPeriod, sensingPeriod and txPower must all be set before parceling.
        out.writeInt(this.isIbeacon ? 1 : 0);
        out.writeString(this.uuid);
        out.writeInt(this.major);
        out.writeInt(this.minor);

        out.writeInt(this.isEddystone ? 1 : 0);
        out.writeString(this.namespace);
        out.writeString(this.instanceId);

        // These three values close the sequence, matching the last three reads in the private
        // constructor.
        out.writeInt(this.advertisingPeriod);
        out.writeInt(this.sensingPeriod);
        out.writeInt(this.txPower);
    }

    /* Getters and Setters */

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMacBle() {
        return macBle;
    }

    public void setMacBle(String macBle) {
        this.macBle = macBle;
    }

    public Boolean getIbeacon() {
        return isIbeacon;
    }

    public void setIbeacon(Boolean ibeacon) {
        isIbeacon = ibeacon;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public Boolean getEddystone() {
        return isEddystone;
    }

    public void setEddystone(Boolean eddystone) {
        isEddystone = eddystone;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    public boolean isAlive() {
        return isAlive;
    }

    public void setAlive(boolean alive) {
        isAlive = alive;
    }

    /**
     * Returns NO_RSSI when no reading has been stored.
     */
    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getFirmwareUpdateUrl() {
        return firmwareUpdateUrl;
    }

    public void setFirmwareUpdateUrl(String firmwareUpdateUrl) {
        this.firmwareUpdateUrl = firmwareUpdateUrl;
    }

    public Long getFirmwareUpdateOrderId() {
        return firmwareUpdateOrderId;
    }

    public void setFirmwareUpdateOrderId(Long firmwareUpdateOrderId) {
        this.firmwareUpdateOrderId = firmwareUpdateOrderId;
    }

    public Integer getAdvertisingPeriod() {
        return advertisingPeriod;
    }

    public void setAdvertisingPeriod(Integer advertisingPeriod) {
        this.advertisingPeriod = advertisingPeriod;
    }

    public Integer getSensingPeriod() {
        return sensingPeriod;
    }

    public void setSensingPeriod(Integer sensingPeriod) {
        this.sensingPeriod = sensingPeriod;
    }

    public Integer getTxPower() {
        return txPower;
    }

    public void setTxPower(Integer txPower) {
        this.txPower = txPower;
    }

    public Long getConfigurationOrderId() {
        return configurationOrderId;
    }

    public void setConfigurationOrderId(Long configurationOrderId) {
        this.configurationOrderId = configurationOrderId;
    }

    public String getConfigurationUrl() {
        return configurationUrl;
    }

    public void setConfigurationUrl(String configurationUrl) {
        this.configurationUrl = configurationUrl;
    }
}
