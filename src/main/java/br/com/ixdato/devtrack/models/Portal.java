/*
 * Parcelable portal made of an id, a url, entrance and exit Places and a calibration counter. The
 * two Places are written as nested parcelables, so reading them needs a class loader that can find
 * Place. As in the other models, the field order in writeToParcel and in the Parcel constructor
 * must match.
 */
package br.com.ixdato.devtrack.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Portal implements Parcelable {

    private Long id;
    private String url;
    private Place entrance;
    private Place exit;
    private int calibrationCounter;

    public Portal() {
    }

    /* Parcelable implementation */

    private Portal(Parcel in) {
        // The Long goes through readValue, so a null id survives the trip; the loader given is the
        // one for Long.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.url = in.readString();
        // readParcelable reads the class name written by writeParcelable and needs Place's loader
        // to find it. An entrance or exit written as null reads back as null.
        this.entrance = in.readParcelable(Place.class.getClassLoader());
        this.exit = in.readParcelable(Place.class.getClassLoader());
        this.calibrationCounter = in.readInt();
    }

    public static final Parcelable.Creator<Portal> CREATOR
            = new Parcelable.Creator<Portal>() {
        @Override
        public Portal createFromParcel(Parcel in) {
            return new Portal(in);
        }

        @Override
        public Portal[] newArray(int size) {
            return new Portal[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(this.id);
        out.writeString(this.url);
        // The flags received are passed on to the nested Place.
        out.writeParcelable(this.entrance, flags);
        out.writeParcelable(this.exit, flags);
        out.writeInt(this.calibrationCounter);
    }

    /* Getters and Setters */

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Place getEntrance() {
        return entrance;
    }

    public void setEntrance(Place entrance) {
        this.entrance = entrance;
    }

    public Place getExit() {
        return exit;
    }

    public void setExit(Place exit) {
        this.exit = exit;
    }

    public int getCalibrationCounter() {
        return calibrationCounter;
    }

    public void setCalibrationCounter(int calibrationCounter) {
        this.calibrationCounter = calibrationCounter;
    }
}
