/*
 * Fills one beacon_item row per Beacon for a list view, inflating the layout only when no recycled
 * view is given. Each field is set in both branches of its check, so a reused row never keeps the
 * previous beacon's logo state, text or in-range icon.
 */
package br.com.ixdato.devtrack.adapter;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.models.Beacon;

import java.util.ArrayList;

public class BeaconListAdapter extends ArrayAdapter<Beacon> {

    public BeaconListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public BeaconListAdapter(Context context, int resource, ArrayList<Beacon> beacons) {
        super(context, resource, beacons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.beacon_item, null);
        }

        Beacon p = getItem(position);

        if (p != null) {
            ImageView iBeacon = v.findViewById(R.id.iBeacon);
            // The iBeacon and Eddystone images switch between a coloured and a gray logo by the
            // beacon's flags. These two views are used without a null check, so the layout must
            // contain them.
            if (p.getIbeacon()) {
                iBeacon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ibeacon_logo, null));
            } else {
                iBeacon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.gray_ibeacon_logo, null));
            }

            ImageView eddystone = v.findViewById(R.id.eddystone);
            if (p.getEddystone()) {
                eddystone.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.eddystone_logo, null));
            } else {
                eddystone.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.gray_eddystone_logo, null));
            }

            TextView macBle = v.findViewById(R.id.macBle);
            // The text and icon views are checked for null, so a layout without one of them still
            // renders the rest.
            if (macBle != null) {
                if (p.getMacBle() != null) {
                    macBle.setText(p.getMacBle());
                } else {
                    macBle.setText("");
                }
            }

            TextView id = v.findViewById(R.id.id);
            if (id != null) {
                if (p.getId() != null) {
                    id.setText(p.getId());
                } else {
                    id.setText("");
                }
            }

            TextView friendlyName = v.findViewById(R.id.friendlyName);
            if (friendlyName != null) {
                // An empty name is treated like null: the view is hidden rather than left as a
                // blank line.
                if (p.getFriendlyName() != null && !p.getFriendlyName().isEmpty()) {
                    friendlyName.setVisibility(View.VISIBLE);
                    friendlyName.setText(p.getFriendlyName());
                } else {
                    friendlyName.setVisibility(View.GONE);
                    friendlyName.setText("");
                }
            }

            ImageView bluetoothInRange = v.findViewById(R.id.bluetoothInRange);
            if (bluetoothInRange != null) {
                // Any positive time-to-live shows the found icon; zero or a negative value shows
                // the plain Bluetooth icon.
                if (p.getTimeToLive() > 0) {
                    bluetoothInRange.setImageResource(R.drawable.ic_bluetooth_found);
                } else {
                    bluetoothInRange.setImageResource(R.drawable.ic_bluetooth);
                }
            }
        }
        return v;
    }
}
