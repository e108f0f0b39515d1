/*
 * Shows each Scanner as a scanner_dialog_item row with its WiFi MAC and friendly name, inflating
 * the layout only when no recycled view is given.
 */
package br.com.ixdato.devtrack.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.models.Scanner;

import java.util.ArrayList;

public class ScannerDialogAdapter extends ArrayAdapter<Scanner> {

    public ScannerDialogAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public ScannerDialogAdapter(Context context, int resource, ArrayList<Scanner> scanners) {
        super(context, resource, scanners);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.scanner_dialog_item, null);
        }

        Scanner scanner = getItem(position);

        if (scanner != null) {
            TextView macWiFi = v.findViewById(R.id.macWiFi);
            if (macWiFi != null) {
                if (scanner.getMacWiFi() != null) {
                    // The "WiFi: " prefix is always written, and a null MAC leaves only the
                    // prefix.
                    macWiFi.setText("WiFi: " + scanner.getMacWiFi());
                } else {
                    macWiFi.setText("WiFi: ");
                }
            }

            TextView friendlyName = v.findViewById(R.id.friendlyName);
            if (friendlyName != null) {
                if (scanner.getFriendlyName() != null) {
                    friendlyName.setText(scanner.getFriendlyName());
                } else {
                    // A null name is written as empty text, so a reused row doesn't show the
                    // previous scanner's name.
                    friendlyName.setText("");
                }
            }
        }
        return v;
    }
}
