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

    public ScannerListAdapter(Context context, int resource, ArrayList<Scanner> scanners) {
        super(context, resource, scanners);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        // Rows are recycled, so every field below is set on each call, blank when a value is
        // absent, or text from a previously shown scanner would remain.
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            // Inflated without a parent; the list attaches the returned view itself.
            v = vi.inflate(R.layout.scanner_item, null);
        }

        Scanner p = getItem(position);

        if (p != null) {
            TextView textView;

            textView = (TextView) v.findViewById(R.id.macWiFi);
            if (textView != null){
                if (p.getMacWiFi()!=null){
                    textView.setText(p.getMacWiFi());
                }else {
                    textView.setText("");
                }
            }

            textView = (TextView) v.findViewById(R.id.id);
            if (textView != null){
                if (p.getId()!=null){
                    textView.setText(p.getId());
                }else {
                    textView.setText("");
                }
            }

            textView = (TextView) v.findViewById(R.id.friendlyName);
            if (textView != null){
                // A null or empty friendly name hides the view with GONE so it takes no space; a
                // recycled row that later gets a name makes it visible again.
                if (p.getFriendlyName()!=null && !p.getFriendlyName().isEmpty()){
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(p.getFriendlyName());
                }else {
                    textView.setVisibility(View.GONE);
                    textView.setText("");
                }
            }


            ImageView imageButton = (ImageView) v.findViewById(R.id.ranged);
            textView = (TextView) v.findViewById(R.id.status);
            if(imageButton != null){

                // Online shows the found icon and "online", Offline the plain icon and "offline";
                // any other status shows the plain icon with an empty label.
                if(p.getOnline().equals(OnlineStatus.Online)) {
                    imageButton.setImageResource(R.drawable.ic_wifi_found);
                    textView.setText("online");
                }else if(p.getOnline().equals(OnlineStatus.Offline)) {
                    imageButton.setImageResource(R.drawable.ic_wifi);
                    textView.setText("offline");
                }else{
                    imageButton.setImageResource(R.drawable.ic_wifi);
                    textView.setText("");
                }

            }

        }

        return v;

    }

}
