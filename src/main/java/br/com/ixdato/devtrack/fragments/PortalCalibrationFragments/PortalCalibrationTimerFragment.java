/*
 * Runs the last calibration step: a first press starts a Chronometer and records the start time, a
 * second press hands that time to the host fragment to save, and cancel resets the timer. Calls to
 * the host's isCalibrating lock and unlock its navigation while timing runs.
 */
package br.com.ixdato.devtrack.fragments.PortalCalibrationFragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.interfaces.CalibrationStatusListener;

import java.util.Date;

public class PortalCalibrationTimerFragment extends Fragment {

    private Chronometer chronometer;
    /**
     * Wall-clock start of the current timing, passed to finishedCalibrating; the chronometer uses
     * elapsedRealtime only for display.
     */
    private Date startTime;
    /**
     * Whether the calibration button is in its finish state; cancel sets it back to false.
     */
    private Boolean hasStartedCalibration = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View basicView = inflater.inflate(R.layout.portal_calibration_timer, container, false);

        final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(PortalCalibrationFragment.PORTAL_CALIBRATION_TAG);
        final PortalCalibrationFragment parentFragment = (PortalCalibrationFragment) fragment;

        chronometer = basicView.findViewById(R.id.chronometer);

        final Button calibrationButton = basicView.findViewById(R.id.calibrationButton);

        final Button cancelCalibrationButton = basicView.findViewById(R.id.cancelCalibrationButton);

        calibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Timing cannot begin before a direction has been chosen in the host.
                if (parentFragment.getPreviousDirection() != null) {
                    // The first press starts timing and locks the host's navigation; the next
                    // press finishes and saves with the stored start time.
                    if (!hasStartedCalibration) {
                        hasStartedCalibration = true;
                        ((CalibrationStatusListener) fragment).isCalibrating(true);
                        cancelCalibrationButton.setEnabled(true);
                        startTime = new Date();
                        chronometer.setBase(SystemClock.elapsedRealtime());
                        chronometer.start();
                        calibrationButton.setText(R.string.finish);
                    } else {
                        ((CalibrationStatusListener) fragment).finishedCalibrating(startTime);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.direction_not_selected, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelCalibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns to the start state, unlocks the host and zeroes the display;
                // startTime keeps its value until the next start replaces it.
                hasStartedCalibration = false;
                ((CalibrationStatusListener) fragment).isCalibrating(false);
                cancelCalibrationButton.setEnabled(false);
                chronometer.stop();
                chronometer.setBase(SystemClock.elapsedRealtime());
                calibrationButton.setText(R.string.start);
            }
        });

        return basicView;
    }
}
