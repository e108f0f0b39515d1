/*
 * Parcelable aggregate for a project. It holds Wi-Fi credentials, a development flag, the last
 * refresh time, MQTT broker settings and lists of places, engines, scanners, smart tags, beacons
 * and portals. Most lists are parcelled as typed lists through each element's CREATOR. Engines are
 * not Parcelable, so that list goes through Java serialization. The read order in the Parcel
 * constructor mirrors writeToParcel field by field; inserting a field in one and not the other
 * shifts every later read. Getters hand out the live lists, not copies.
 */
package br.com.ixdato.devtrack.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class Project implements Parcelable {

    private String url;
    private String name;
    private String ssid;
    private String password;
    private boolean development;
    private Date lastRefresh;

    private String mqttBroker;
    private int mqttPort;
    private String mqttUser;
    private String mqttPassword;

    private ArrayList<Place> places;
    private ArrayList<Engine> engines;
    private ArrayList<Scanner> scanners;
    private ArrayList<SmartTag> smartTags;
    private ArrayList<Beacon> beacons;
    private ArrayList<Portal> portals;

    public Project() {
    }

    /* Parcelable implementation */

    @SuppressWarnings("unchecked")
    private Project(Parcel in) {
        this.url = in.readString();
        this.name = in.readString();
        this.ssid = in.readString();
        this.password = in.readString();
        // The boolean is stored as an int, 1 for true and 0 for false.
        this.development = in.readInt() == 1;
        // -1 stands for a null lastRefresh.
        long refresh = in.readLong();
        this.lastRefresh = refresh == -1 ? null : new Date(refresh);

        this.mqttBroker = in.readString();
        this.mqttPort = in.readInt();
        this.mqttUser = in.readString();
        this.mqttPassword = in.readString();

        // A list written as null reads back as null.
        this.places = in.createTypedArrayList(Place.CREATOR);
        // An ArrayList of Serializable Engines deserializes whole; a null list written by
        // writeSerializable reads back as null.
        this.engines = (ArrayList<Engine>) in.readSerializable();
        // Each typed list must be read with the CREATOR of the type written at the same position.
        this.scanners = in.createTypedArrayList(Scanner.CREATOR);
        this.smartTags = in.createTypedArrayList(SmartTag.CREATOR);
        this.beacons = in.createTypedArrayList(Beacon.CREATOR);
        this.portals = in.createTypedArrayList(Portal.CREATOR);
    }

    public static final Parcelable.Creator<Project> CREATOR
            = new Parcelable.Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.url);
        out.writeString(this.name);
        out.writeString(this.ssid);
        out.writeString(this.password);
        out.writeInt(this.development ? 1 : 0);
        // A null date is written as -1 and turned back into null when read.
        out.writeLong(this.lastRefresh == null ? -1 : this.lastRefresh.getTime());

        out.writeString(this.mqttBroker);
        out.writeInt(this.mqttPort);
        out.writeString(this.mqttUser);
        out.writeString(this.mqttPassword);

        out.writeTypedList(this.places);
        // Java serialization needs every Engine field to be Serializable; they are all Strings, a
        // Long and primitives.
        out.writeSerializable(this.engines);
        out.writeTypedList(this.scanners);
        out.writeTypedList(this.smartTags);
        out.writeTypedList(this.beacons);
        out.writeTypedList(this.portals);
    }

    /* Getters and Setters */

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isDevelopment() {
        return development;
    }

    public void setDevelopment(boolean development) {
        this.development = development;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    public void setLastRefresh(Date lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public String getMqttBroker() {
        return mqttBroker;
    }

    public void setMqttBroker(String mqttBroker) {
        this.mqttBroker = mqttBroker;
    }

    public int getMqttPort() {
        return mqttPort;
    }

    public void setMqttPort(int mqttPort) {
        this.mqttPort = mqttPort;
    }

    public String getMqttUser() {
        return mqttUser;
    }

    public void setMqttUser(String mqttUser) {
        this.mqttUser = mqttUser;
    }

    public String getMqttPassword() {
        return mqttPassword;
    }

    public void setMqttPassword(String mqttPassword) {
        this.mqttPassword = mqttPassword;
    }

    public ArrayList<Place> getPlaces() {
        return places;
    }

    public void setPlaces(ArrayList<Place> places) {
        this.places = places;
    }

    public ArrayList<Engine> getEngines() {
        return engines;
    }

    public void setEngines(ArrayList<Engine> engines) {
        this.engines = engines;
    }

    /**
     * Returns the project's own list, so a caller that sorts or clears it changes the project.
     * ScannerListFragment sorts a copy for that reason.
     */
    public ArrayList<Scanner> getScanners() {
        return scanners;
    }

    public void setScanners(ArrayList<Scanner> scanners) {
        this.scanners = scanners;
    }

    public ArrayList<SmartTag> getSmartTags() {
        return smartTags;
    }

    public void setSmartTags(ArrayList<SmartTag> smartTags) {
        this.smartTags = smartTags;
    }

    public ArrayList<Beacon> getBeacons() {
        return beacons;
    }

    public void setBeacons(ArrayList<Beacon> beacons) {
        this.beacons = beacons;
    }

    public ArrayList<Portal> getPortals() {
        return portals;
    }

    public void setPortals(ArrayList<Portal> portals) {
        this.portals = portals;
    }
}
