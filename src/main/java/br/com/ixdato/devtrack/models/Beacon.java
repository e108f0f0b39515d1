/*
 * Parcelable holder for one beacon. It has common identity fields (url, id, name, version, BLE
 * MAC), iBeacon fields (uuid, major, minor) and Eddystone fields (namespace, instance id). It also
 * has runtime fields: timeToLive, isAlive and rssi. The private Parcel constructor and
 * writeToParcel must read and write the same fields in the same order. The runtime fields are left
 * out of the parcel, so a beacon sent through a Bundle loses its live state.
 */
package br.com.ixdato.devtrack.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Beacon implements Parcelable {

    private String url;
    private String id;
    private String friendlyName;
    private String version;
    private String macBle;
    private int timeToLive;
    private boolean isAlive;
    /**
     * Starts at SmartTag.NO_RSSI, so both a new beacon and an unparcelled one report no reading
     * rather than 0.
     */
    private int rssi = SmartTag.NO_RSSI;

    /**
     * Boxed, so null is a third state apart from true and false; the parcel code keeps that null.
     */
    private Boolean isIbeacon;
    private String uuid;
    private Integer major;
    private Integer minor;

    private Boolean isEddystone;
    private String namespace;
    private String instanceId;

    public Beacon() {
    }

    /* Parcelable implementation */

    private Beacon(Parcel in) {
        // timeToLive, isAlive and rssi do not travel and come back as 0, false and NO_RSSI.
        this.url = in.readString();
        // The reads must follow the order of writeToParcel exactly; adding a field means adding it
        // at the same place in both methods.
        this.id = in.readString();
        this.friendlyName = in.readString();
        this.version = in.readString();
        this.macBle = in.readString();

        // Boxed fields go through readValue, so nulls survive.
        this.isIbeacon = (Boolean) in.readValue(null);
        this.uuid = in.readString();
        this.major = (Integer) in.readValue(null);
        this.minor = (Integer) in.readValue(null);

        this.isEddystone = (Boolean) in.readValue(null);
        this.namespace = in.readString();
        this.instanceId = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild beacons, e.g. inside Project's typed beacon
     * list.
     */
    public static final Parcelable.Creator<Beacon> CREATOR
            = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.url);
        out.writeString(this.id);
        out.writeString(this.friendlyName);
        out.writeString(this.version);
        out.writeString(this.macBle);

        // writeValue writes a type tag before the value, so a null Boolean or Integer is stored
        // and read back as null rather than failing.
        out.writeValue(this.isIbeacon);
        out.writeString(this.uuid);
        out.writeValue(this.major);
        out.writeValue(this.minor);

        out.writeValue(this.isEddystone);
        out.writeString(this.namespace);
        out.writeString(this.instanceId);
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

    /**
     * May return null. Assigning the result straight to a boolean unboxes it and throws a
     * NullPointerException on null.
     */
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

    /**
     * Null when not set, same as minor; unbox with care.
     */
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

    /**
     * Not parcelled: after a trip through a Parcel this is 0 and isAlive is false.
     */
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

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
