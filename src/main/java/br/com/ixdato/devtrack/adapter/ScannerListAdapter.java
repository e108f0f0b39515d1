/*
 * Renders each Scanner into a scanner_item row, reusing the recycled row the list passes in when
 * there is one and inflating a new one otherwise. Each row shows the Wi-Fi MAC, the id and an
 * optional friendly name, and turns the online status into a Wi-Fi icon and a status label.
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
import br.com.ixdato.devtrack.models.Scanner;
import br.com.ixdato.devtrack.models.enums.OnlineStatus;

import java.util.ArrayList;

/**
 *  Adapter para preenchimento de listas de Scanners
 *
 */
public class ScannerListAdapter extends ArrayAdapter<Scanner> {

    public ScannerListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    /**
     * Backs the adapter with the given scanners; the resource id goes to ArrayAdapter, but getView
     * always inflates scanner_item.
     */
    public ScannerListAdapter(Context context, int resource, ArrayList<Scanner> scanners) {
        super(context, resource, scanners);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        View v = convertView;

        // A null convertView means no row is available for reuse, so a new one is inflated;
        // otherwise the old row is rebound with this position's data.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.scanner_item, null);
        }

        Scanner scanner = getItem(position);

        if (scanner != null) {
            TextView macWiFi = v.findViewById(R.id.macWiFi);
            if (macWiFi != null){
                // Null values are written as empty text so a recycled row does not keep the
                // previous scanner's MAC.
                if (scanner.getMacWiFi()!=null){
                    macWiFi.setText(scanner.getMacWiFi());
                }else {
                    macWiFi.setText("");
                }
            }

            TextView id = v.findViewById(R.id.id);
            if (id != null){
                if (scanner.getId()!=null){
                    id.setText(scanner.getId());
                }else {
                    id.setText("");
                }
            }

            TextView friendlyName = v.findViewById(R.id.friendlyName);
            if (friendlyName != null){
                // A null or empty name uses GONE so the row collapses; VISIBLE is set again
                // because a recycled row may have been hidden.
                if (scanner.getFriendlyName()!=null && !scanner.getFriendlyName().isEmpty()){
                    friendlyName.setVisibility(View.VISIBLE);
                    friendlyName.setText(scanner.getFriendlyName());
                }else {
                    friendlyName.setVisibility(View.GONE);
                    friendlyName.setText("");
                }
            }


            ImageView ranged = v.findViewById(R.id.ranged);
            TextView status = v.findViewById(R.id.status);
            if(ranged != null){

                // Online gives the found icon and "online", Offline gives the plain icon and
                // "offline", and any other status gives the plain icon with no label.
                if(scanner.getOnline().equals(OnlineStatus.Online)) {
                    ranged.setImageResource(R.drawable.ic_wifi_found);
                    status.setText("online");
                }else if(scanner.getOnline().equals(OnlineStatus.Offline)) {
                    ranged.setImageResource(R.drawable.ic_wifi);
                    status.setText("offline");
                }else{
                    ranged.setImageResource(R.drawable.ic_wifi);
                    status.setText("");
                }

            }

        }

        return v;

    }

}
