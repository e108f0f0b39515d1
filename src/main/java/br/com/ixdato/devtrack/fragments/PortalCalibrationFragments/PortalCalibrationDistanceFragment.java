/*
 * Second calibration step, a static page inflated from its layout with no logic; the host's pager
 * shows it at index 1 once a direction is chosen.
 */
package br.com.ixdato.devtrack.fragments.PortalCalibrationFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.ixdato.devtrack.R;

public class PortalCalibrationDistanceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.portal_calibration_distance, container, false);
    }
}
