/*
 * Parcelable data holder for a scanner device. It holds identifiers, Wi-Fi and BLE MAC addresses,
 * a Place, a version, a config JSON string, an online status and three threshold/radius pairs
 * labelled near, immediate and far. Plain getters and setters fill and read it. writeToParcel
 * writes every field, and the private Parcel constructor reads them back in the same sequence, so
 * the object can travel between Android components.
 */
package br.com.ixdato.devtrack.models;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.ixdato.devtrack.models.enums.OnlineStatus;

public class Scanner implements Parcelable {

    private String idMacWifi;
    private String url;
    private String id;
    private String friendlyName;
    private String macWiFi;
    private String macBle;
    private Place place;
    private String version;
    private String configJson;
    private OnlineStatus onlineStatus;

    /**
     * Each band pairs an Integer threshold with a Double radius; the boxed types hold null until
     * they are set.
     */
    private Integer farThreshold;
    private Double farRadius;
    private Integer immediateThreshold;
    private Double immediateRadius;
    private Integer nearThreshold;
    private Double nearRadius;

    public Scanner() {
    }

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

    public String getMacWiFi() {
        return macWiFi;
    }

    public void setMacWiFi(String macWiFi) {
        this.macWiFi = macWiFi;
    }

    public String getMacBle() {
        return macBle;
    }

    public void setMacBle(String macBle) {
        this.macBle = macBle;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public Integer getNearThreshold() {
        return nearThreshold;
    }

    public void setNearThreshold(Integer nearThreshold) {
        this.nearThreshold = nearThreshold;
    }

    public Double getNearRadius() {
        return nearRadius;
    }

    public void setNearRadius(Double nearRadius) {
        this.nearRadius = nearRadius;
    }

    public Integer getImmediateThreshold() {
        return immediateThreshold;
    }

    public void setImmediateThreshold(Integer immediateThreshold) {
        this.immediateThreshold = immediateThreshold;
    }

    public Double getImmediateRadius() {
        return immediateRadius;
    }

    public void setImmediateRadius(Double immediateRadius) {
        this.immediateRadius = immediateRadius;
    }

    public Integer getFarThreshold() {
        return farThreshold;
    }

    public void setFarThreshold(Integer farThreshold) {
        this.farThreshold = farThreshold;
    }

    public Double getFarRadius() {
        return farRadius;
    }

    public void setFarRadius(Double farRadius) {
        this.farRadius = farRadius;
    }

    public String getIdMacWifi() {
        return idMacWifi;
    }

    public void setIdMacWifi(String idMacWifi) {
        this.idMacWifi = idMacWifi;
    }

    public String getConfigJson() {
        return configJson;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    public OnlineStatus getOnline() {
        return onlineStatus;
    }

    public void setOnline(OnlineStatus online) {
        onlineStatus = online;
    }

    /* Parcelable implementation */

    private Scanner(Parcel in) {
        // Reads mirror writeToParcel field for field. Adding, removing or reordering a field on
        // one side without the other shifts every later value.
        this.url = in.readString();
        this.id = in.readString();
        this.friendlyName = in.readString();
        this.version = in.readString();
        this.macWiFi = in.readString();
        this.macBle = in.readString();
        // Place is read with its own class loader so that its CREATOR can be found.
        this.place = in.readParcelable(Place.class.getClassLoader());

        // Primitive reads are autoboxed back into the Integer and Double fields; the near,
        // immediate, far order here matches the write side.
        this.nearThreshold = in.readInt();
        this.nearRadius = in.readDouble();
        this.immediateThreshold = in.readInt();
        this.immediateRadius = in.readDouble();
        this.farThreshold = in.readInt();
        this.farRadius = in.readDouble();

        this.idMacWifi = in.readString();
        this.configJson = in.readString();
        // OnlineStatus goes through Java serialization, hence the cast back to the enum type.
        this.onlineStatus = (OnlineStatus) in.readSerializable();
    }

    /**
     * Android looks up this static CREATOR field to rebuild Scanner instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Scanner> CREATOR
            = new Parcelable.Creator<Scanner>() {
        @Override
        public Scanner createFromParcel(Parcel in) {
            return new Scanner(in);
        }

        @Override
        public Scanner[] newArray(int size) {
            return new Scanner[size];
        }
    };

    /**
     * No file descriptors are written, so no content flags are reported.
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
        out.writeString(this.macWiFi);
        out.writeString(this.macBle);
        // flags is passed on so that the nested Place is written with the same write flags.
        out.writeParcelable(this.place, flags);

        // writeInt and writeDouble unbox these fields, so each threshold and radius must be set
        // before the object is parceled.
        out.writeInt(nearThreshold);
        out.writeDouble(nearRadius);
        out.writeInt(immediateThreshold);
        out.writeDouble(immediateRadius);
        out.writeInt(farThreshold);
        out.writeDouble(farRadius);

        out.writeString(idMacWifi);
        out.writeString(configJson);
        // The serializable write pairs with readSerializable in the constructor, keeping the enum
        // as the last value in the parcel.
        out.writeSerializable(onlineStatus);
    }
}
