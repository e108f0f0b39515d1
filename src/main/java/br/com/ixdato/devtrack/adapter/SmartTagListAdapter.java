/*
 * Renders SmartTags into smart_tag_item rows showing the BLE MAC, the id and an optional friendly
 * name, plus two status icons. The firmware icon compares the tag's update order with the
 * completed-update map read through SharedPrefUtils. The Bluetooth icon reflects whether the tag's
 * time to live is still positive. Recycled rows are rebound field by field, with null strings
 * written as empty text so no stale values remain.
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
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 *  Adapter para preenchimento de listas de SmartTags
 *
 */
public class SmartTagListAdapter extends ArrayAdapter<SmartTag> {

    public SmartTagListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public SmartTagListAdapter(Context context, int resource, ArrayList<SmartTag> smartTags) {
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

        SmartTag p = getItem(position);

        if (p != null) {
            TextView textView;

            textView = v.findViewById(R.id.macBle);
            if (textView != null){
                if (p.getMacBle()!=null){
                    textView.setText(p.getMacBle());
                }else {
                    textView.setText("");
                }
            }

            textView = v.findViewById(R.id.id);
            if (textView != null){
                if (p.getId()!=null){
                    textView.setText(p.getId());
                }else {
                    textView.setText("");
                }
            }

            textView = v.findViewById(R.id.friendlyName);
            if (textView != null){
                if (p.getFriendlyName() != null && !p.getFriendlyName().isEmpty()){
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(p.getFriendlyName());
                }else {
                    textView.setVisibility(View.GONE);
                    textView.setText("");
                }
            }

            // the update icon is hidden once the pending firmware order has been completed
            ImageView firmwareUpdateIcon = v.findViewById(R.id.firmwareUpdate);
            if(firmwareUpdateIcon != null){

                // A zero order id hides the icon without reading the completed map from shared
                // preferences.
                if (p.getFirmwareUpdateOrderId() != 0) {

                    Map<String, Long> map = SharedPrefUtils.getCompletedDfu(getContext());

                    // The icon is hidden only when the map holds this tag's id with exactly the
                    // same order id, so an entry of 5 against order 7 keeps it visible.
                    // longValue() on both sides makes this a numeric comparison rather than a
                    // comparison of Long references.
                    if (map.containsKey(p.getId()) && map.get(p.getId()).longValue() == p.getFirmwareUpdateOrderId().longValue()) {
                        firmwareUpdateIcon.setVisibility(View.GONE);
                    }else{
                        firmwareUpdateIcon.setVisibility(View.VISIBLE);}
                }else{
                    firmwareUpdateIcon.setVisibility(View.GONE);
                }

            }

            ImageView bluetoothInRange = v.findViewById(R.id.bluetoothInRange);
            if(bluetoothInRange != null){

                // Any positive time to live shows the found icon; zero or a negative value shows
                // the plain Bluetooth icon.
                if(p.getTimeToLive() > 0) {
                    bluetoothInRange.setImageResource(R.drawable.ic_bluetooth_found);
                }else {
                    bluetoothInRange.setImageResource(R.drawable.ic_bluetooth);
                }
            }

        }

        return v;

    }

}
