/*
 * Shows each Portal as a portal_item row with its id, the names of its entrance and exit, and a
 * calibration count. The count's label is green once the portal has a non-zero count and red while
 * it is zero. Each view is set in every branch, so a recycled row is fully overwritten.
 */
package br.com.ixdato.devtrack.adapter;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.models.Portal;

import java.util.ArrayList;

public class PortalListAdapter extends ArrayAdapter<Portal> {
    private Context context;

    public PortalListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    public PortalListAdapter(Context context, int resource, ArrayList<Portal> portals) {
        super(context, resource, portals);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.portal_item, null);
        }

        Portal p = getItem(position);

        if (p != null) {
            TextView portalId = v.findViewById(R.id.portalId);
            if (portalId != null) {
                // Both a null id and an id of 0 show as blank; appending "" turns the number into
                // text.
                if (p.getId() != null && p.getId() != 0) {
                    portalId.setText(p.getId() + "");
                } else {
                    portalId.setText("");
                }
            }

            TextView entranceName = v.findViewById(R.id.entranceName);
            if (entranceName != null) {
                // getEntrance and getExit are used without a null check, so each portal must have
                // both set.
                if (p.getEntrance().getName() != null) {
                    entranceName.setText(p.getEntrance().getName());
                } else {
                    entranceName.setText("");
                }
            }

            TextView exitName = v.findViewById(R.id.exitName);
            if (exitName != null) {
                if (p.getExit().getName() != null) {
                    exitName.setText(p.getExit().getName());
                } else {
                    exitName.setText("");
                }
            }

            TextView calibrationLabel = v.findViewById(R.id.calibrationLabel);
            if (calibrationLabel != null) {
                // Any non-zero count, including a negative one, colours the label green; only
                // exactly zero gives red.
                if (p.getCalibrationCounter() != 0) {
                    calibrationLabel.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorGreen, null));
                } else {
                    calibrationLabel.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.redBackground, null));
                }
            }

            TextView calibrationCounter = v.findViewById(R.id.calibrationCounter);
            if (calibrationCounter != null) {
                // The unit string follows the count. A count of 1 gives "1 " plus the time string,
                // 3 gives "3 " plus the times string, and 0 gives "0 " plus the times string.
                if (p.getCalibrationCounter() == 1) {
                    calibrationCounter.setText(p.getCalibrationCounter() + " " + context.getString(R.string.time));
                } else if (p.getCalibrationCounter() != 0) {
                    calibrationCounter.setText(p.getCalibrationCounter() + " " + context.getString(R.string.times));
                } else {
                    calibrationCounter.setText("0 " + context.getString(R.string.times));
                }
            }
        }
        return v;
    }
}
