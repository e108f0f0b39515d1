/*
 * Shows the first calibration step: the portal's entrance and exit names and two buttons that
 * report the chosen direction to the calibration host fragment, which owns the choice. Because the
 * host keeps the direction, the selection label is rebuilt from it whenever this view is
 * recreated.
 */
package br.com.ixdato.devtrack.fragments.PortalCalibrationFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.interfaces.OnDirectionSelectedListener;
import br.com.ixdato.devtrack.models.Portal;

public class PortalCalibrationDirectionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View basicView = inflater.inflate(R.layout.portal_calibration_direction, container, false);

        // The host must be registered in the activity's fragment manager under
        // PORTAL_CALIBRATION_TAG; the cast and every call below depend on finding it there.
        final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(PortalCalibrationFragment.PORTAL_CALIBRATION_TAG);
        final PortalCalibrationFragment parentFragment = (PortalCalibrationFragment) fragment;
        final TextView previousDirection = basicView.findViewById(R.id.previousSelection);
        // Null means no direction has been chosen yet, so the label keeps its layout text; true
        // means entering and false means exiting.
        if (parentFragment.getPreviousDirection() != null) {
            if (parentFragment.getPreviousDirection()) {
                previousDirection.setText(R.string.selected_entering);
            } else {
                previousDirection.setText(R.string.selected_exiting);
            }
        }
        Portal portal = parentFragment.getPortal();


        TextView entrance = basicView.findViewById(R.id.entrance);
        entrance.setText(portal.getEntrance().getName());
        TextView exit = basicView.findViewById(R.id.exit);
        exit.setText(portal.getExit().getName());

        Button enteringButton = basicView.findViewById(R.id.entering);
        // Entering is reported as true; the host stores it, unlocks paging and moves the pager to
        // the distance step at index 1.
        enteringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnDirectionSelectedListener) fragment).selectedDirection(true);
                previousDirection.setText(R.string.selected_entering);
            }
        });

        Button exitingButton = basicView.findViewById(R.id.exiting);
        // Exiting is reported as false, with the same host side effects as the entering button.
        exitingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnDirectionSelectedListener) fragment).selectedDirection(false);
                previousDirection.setText(R.string.selected_exiting);
            }
        });

        return basicView;
    }
}
