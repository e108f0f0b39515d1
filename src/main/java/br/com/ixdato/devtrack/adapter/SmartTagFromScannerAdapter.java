/*
 * Renders SmartTags as seen by one scanner into smart_tag_item rows, showing the BLE MAC and, in
 * the id field, the signal strength. The Bluetooth range icon from the shared layout is hidden on
 * every row.
 */
package br.com.ixdato.devtrack.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.models.SmartTag;

import java.util.ArrayList;

/**
 *  Adapter para preenchimento de listas de SmartTags vistas por um Scanner (MAC BLE e RSSI)
 *
 */
public class SmartTagFromScannerAdapter extends ArrayAdapter<SmartTag> {

    public SmartTagFromScannerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public SmartTagFromScannerAdapter(Context context, int resource, ArrayList<SmartTag> smartTags) {
        super(context, resource, smartTags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.smart_tag_item, null);
        }

        // This runs before the null-item check, so every returned row, new or recycled, lacks the
        // range icon that SmartTagListAdapter shows in the same layout.
        ImageView bluetoothInRange = v.findViewById(R.id.bluetoothInRange);
        bluetoothInRange.setVisibility(View.GONE);

        SmartTag smartTag = getItem(position);

        if (smartTag != null) {
            TextView macBle = v.findViewById(R.id.macBle);
            if (macBle != null){
                // The label stays even when the MAC is missing, so the row shows just "MAC BLE: ".
                if (smartTag.getMacBle()!=null){
                    macBle.setText("MAC BLE: " + smartTag.getMacBle());
                }else {
                    macBle.setText("MAC BLE: ");
                }
            }

            // the id field shows the RSSI here; -1000 means no reading
            TextView rssi = v.findViewById(R.id.id);
            if (rssi != null){
                // The sentinel is compared rather than printed, so a tag without a reading shows
                // only the label, while an RSSI of -70 shows as "RSSI: -70".
                if (smartTag.getRssi() != SmartTag.NO_RSSI){
                    rssi.setText("RSSI: " + smartTag.getRssi());
                }else {
                    rssi.setText("RSSI: ");
                }
            }

        }

        return v;

    }
}
