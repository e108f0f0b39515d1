/*
 * Parcelable pair of a scanner id and an online flag. It has getters and setters and a parcel
 * round trip that writes and reads both fields in the same order.
 */
package br.com.ixdato.devtrack.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ScannerStatus implements Parcelable {

    private String id;
    private Boolean isOnline;

    public ScannerStatus() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getOnline() {
        return isOnline;
    }

    public void setOnline(Boolean online) {
        isOnline = online;
    }

    /* Parcelable implementation */

    private ScannerStatus(Parcel in) {
        // Only the int 1 restores true. writeToParcel encodes the flag as 1 or 0 and unboxes it,
        // so the flag must be non-null when the object is written.
        this.id = in.readString();
        this.isOnline = in.readInt() == 1;
    }

    public static final Parcelable.Creator<ScannerStatus> CREATOR
            = new Parcelable.Creator<ScannerStatus>() {
        @Override
        public ScannerStatus createFromParcel(Parcel in) {
            return new ScannerStatus(in);
        }

        @Override
        public ScannerStatus[] newArray(int size) {
            return new ScannerStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeInt(this.isOnline ? 1 : 0);
    }
}
