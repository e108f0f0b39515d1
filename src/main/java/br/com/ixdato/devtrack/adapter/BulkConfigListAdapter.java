/*
 * Renders bulk_config_item rows for a raw list that can mix four item types: Android
 * BluetoothDevice, SmartTag, Beacon and BulkConfigResult. getView tests each item's type with
 * instanceof and fills the same two text views, name and MAC, from whichever getters that type
 * offers. Only BulkConfigResult also fills the result log. Null getters are written as empty text,
 * so recycled rows don't keep old values.
 */
package br.com.ixdato.devtrack.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.models.Beacon;
import br.com.ixdato.devtrack.models.BulkConfigResult;
import br.com.ixdato.devtrack.models.SmartTag;

import java.util.ArrayList;

/**
 * Declared with the raw ArrayAdapter type so one list can hold unrelated item classes; getView
 * casts each item only after its instanceof check.
 */
public class BulkConfigListAdapter extends ArrayAdapter {

    public BulkConfigListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public BulkConfigListAdapter(Context context, int resource, ArrayList devices) {
        super(context, resource, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.bulk_config_item, null);
        }

        // An item that matches none of the four types, or is null, leaves the view's text as it
        // was.
        if (getItem(position) instanceof BluetoothDevice) {
            BluetoothDevice p = (BluetoothDevice) getItem(position);

            if (p != null) {
                TextView deviceName = v.findViewById(R.id.deviceName);
                // BluetoothDevice.getName can return null when the name is unknown, so the blank
                // fallback covers that case.
                if (p.getName() != null) {
                    deviceName.setText(p.getName());
                } else {
                    deviceName.setText("");
                }

                TextView macAddress = v.findViewById(R.id.macAddress);
                if (p.getAddress() != null) {
                    macAddress.setText(p.getAddress());
                } else {
                    macAddress.setText("");
                }
            }
        } else if (getItem(position) instanceof SmartTag) {
            // SmartTag and Beacon both show their id in the name field and their BLE MAC in the
            // address field.
            SmartTag p = (SmartTag) getItem(position);

            if (p != null) {
                TextView deviceName = v.findViewById(R.id.deviceName);
                if (p.getId() != null) {
                    deviceName.setText(p.getId());
                } else {
                    deviceName.setText("");
                }

                TextView macAddress = v.findViewById(R.id.macAddress);
                if (p.getMacBle() != null) {
                    macAddress.setText(p.getMacBle());
                } else {
                    macAddress.setText("");
                }
            }
        } else if (getItem(position) instanceof Beacon) {
            Beacon p = (Beacon) getItem(position);

            if (p != null) {
                TextView deviceName = v.findViewById(R.id.deviceName);
                if (p.getId() != null) {
                    deviceName.setText(p.getId());
                } else {
                    deviceName.setText("");
                }

                TextView macAddress = v.findViewById(R.id.macAddress);
                if (p.getMacBle() != null) {
                    macAddress.setText(p.getMacBle());
                } else {
                    macAddress.setText("");
                }
            }
        } else if (getItem(position) instanceof BulkConfigResult) {
            BulkConfigResult p = (BulkConfigResult) getItem(position);

            if (p != null) {
                TextView deviceName = v.findViewById(R.id.deviceName);
                if (p.getId() != null) {
                    deviceName.setText(p.getId());
                } else {
                    deviceName.setText("");
                }

                TextView macAddress = v.findViewById(R.id.macAddress);
                if (p.getMacAddress() != null) {
                    macAddress.setText(p.getMacAddress());
                } else {
                    macAddress.setText("");
                }

                TextView log = v.findViewById(R.id.resultLog);
                // The log is shown only for a failed result that has a log. A successful result,
                // or a failed one with a null log, hides it. For example, a result with successful
                // set to true and some log text still shows no log line.
                if (p.getLog() != null && !p.getSuccessful()) {
                    log.setVisibility(View.VISIBLE);
                    log.setText(p.getLog());
                } else {
                    log.setText("");
                    log.setVisibility(View.GONE);
                }
            }
        }
        return v;
    }
}
