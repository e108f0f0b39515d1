/*
 * Shows each Engine as an engine_item row with its model in bold, a version line built from the
 * labelVersion string, and a host line. Each view is reset in every branch, so reused rows don't
 * carry old values.
 */
package br.com.ixdato.devtrack.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.models.Engine;

import java.util.ArrayList;

public class EngineListAdapter extends ArrayAdapter<Engine> {
    /**
     * Kept from the constructor for string lookups; it is the same context passed to the
     * superclass.
     */
    private Context context;

    public EngineListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    public EngineListAdapter(Context context, int resource, ArrayList<Engine> engines) {
        super(context, resource, engines);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.engine_item, null);
        }

        Engine engine = getItem(position);

        if (engine != null) {
            TextView name = v.findViewById(R.id.name);
            if (name != null) {
                name.setTypeface(null, Typeface.BOLD);
                if (engine.getModel() != null) {
                    name.setText(engine.getModel());
                } else {
                    name.setText("");
                }
            }

            TextView version = v.findViewById(R.id.version);
            if (version != null) {
                if (engine.getVersion() != null) {
                    // The text is the label, a space and the version: for version 2.0 it reads the
                    // label followed by " 2.0". Without a context only the version is shown.
                    String completeVersion = null;
                    if (context != null) {
                        completeVersion = context.getString(R.string.labelVersion);
                    }
                    if (completeVersion != null) {
                        completeVersion = completeVersion + " " + engine.getVersion();
                    } else {
                        completeVersion = engine.getVersion();
                    }
                    version.setText(completeVersion);
                } else {
                    // A null version still shows the bare label with no trailing space, or nothing
                    // when there is no context.
                    String completeVersion = "";
                    if (context != null) {
                        completeVersion = context.getString(R.string.labelVersion);
                    }
                    version.setText(completeVersion);
                }
            }

            TextView host = v.findViewById(R.id.host);
            if (host != null) {
                if (engine.getHost() != null && !engine.getHost().isEmpty()) {
                    host.setText("Host: " + engine.getHost() + ":" + engine.getPort());
                } else {
                    host.setText("");
                }
            }
        }
        return v;
    }
}
