/*
 * Parcelable record of a calibration run for a portal: project and portal ids, a direction flag,
 * and start and end times kept as epoch seconds. Setters accept either raw values or sources to
 * convert (a project URL, a Date). writeToParcel and the private Parcel constructor move all five
 * fields in the same order.
 */
package br.com.ixdato.devtrack.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PortalCalibration implements Parcelable {

    private Long projectId;
    private Long portalId;
    private Boolean isEntering;
    private Long startTimestamp;
    private Long endTimestamp;

    public PortalCalibration() {
    }

    /* Getters and Setters */

    public Long getProjectId() {
        return projectId;
    }

    /**
     * Takes the text after the last slash as the id, so "projects/42" gives 42. A non-numeric tail
     * or an empty string makes parseLong fail, and the id falls back to 0.
     */
    public void setProjectId(String projectUrl) {
        try {
            String[] splitProjectUrl = projectUrl.split("/");
            this.projectId = Long.parseLong(splitProjectUrl[splitProjectUrl.length - 1]);
        } catch (NumberFormatException e) {
            this.projectId = 0L;
        }
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getPortalId() {
        return portalId;
    }

    public void setPortalId(Long portalId) {
        this.portalId = portalId;
    }

    public Boolean isEntering() {
        return isEntering;
    }

    public void setEntering(Boolean entering) {
        isEntering = entering;
    }

    public Long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Date startTimestamp) {
        // Stores whole seconds since the epoch; integer division drops the milliseconds, so 1999
        // ms becomes 1.
        this.startTimestamp = startTimestamp.getTime() / 1000L;
    }

    public void setStartTimestamp(Long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public Long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Date endTimestamp) {
        this.endTimestamp = endTimestamp.getTime() / 1000L;
    }

    public void setEndTimestamp(Long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    /* Parcelable implementation */

    private PortalCalibration(Parcel in) {
        // Reads must follow writeToParcel's order exactly; the direction comes back true only for
        // the int 1.
        this.projectId = in.readLong();
        this.portalId = in.readLong();
        this.isEntering = in.readInt() == 1;
        this.startTimestamp = in.readLong();
        this.endTimestamp = in.readLong();
    }

    public static final Parcelable.Creator<PortalCalibration> CREATOR
            = new Parcelable.Creator<PortalCalibration>() {
        @Override
        public PortalCalibration createFromParcel(Parcel in) {
            return new PortalCalibration(in);
        }

        @Override
        public PortalCalibration[] newArray(int size) {
            return new PortalCalibration[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(projectId);
        out.writeLong(portalId);
        // Encodes the flag as 1 or 0 to match the constructor's == 1 test.
        out.writeInt(isEntering ? 1 : 0);
        out.writeLong(startTimestamp);
        out.writeLong(endTimestamp);
    }
}
