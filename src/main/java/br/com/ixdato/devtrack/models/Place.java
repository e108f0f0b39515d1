/*
 * Parcelable named location with latitude and longitude. The coordinates have setters but no
 * getters, so they are read only when writeToParcel sends them along with url and name.
 */
package br.com.ixdato.devtrack.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Place implements Parcelable {

    private String url;
    private String name;
    private double latitude;
    private double longitude;

    /**
     * Coordinates start at 0.0 until their setters are called.
     */
    public Place() {
    }

    /* Parcelable implementation */

    private Place(Parcel in) {
        this.url = in.readString();
        this.name = in.readString();
        // The doubles are read in the same order writeToParcel writes them: latitude, then
        // longitude.
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public static final Parcelable.Creator<Place> CREATOR
            = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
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
        out.writeDouble(this.latitude);
        out.writeDouble(this.longitude);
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

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
