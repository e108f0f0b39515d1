package br.com.ixdato.devtrack.interfaces;

import java.util.Date;

/**
 * Reports calibration progress: a busy flag while it runs, and its start time once it finishes.
 */
public interface CalibrationStatusListener {

    void isCalibrating(boolean isCalibrating);

    void finishedCalibrating(Date startTime);
}
