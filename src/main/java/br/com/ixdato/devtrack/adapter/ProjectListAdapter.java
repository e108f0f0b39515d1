/*
 * Shows each Project as a project_item row with its name and, for projects flagged as development,
 * a bug icon. Both views are reset in each branch, so a recycled row doesn't keep the previous
 * project's values.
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
import br.com.ixdato.devtrack.models.Project;

import java.util.ArrayList;

public class ProjectListAdapter extends ArrayAdapter<Project> {
    private Context context;

    public ProjectListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    public ProjectListAdapter(Context context, int resource, ArrayList<Project> projects) {
        super(context, resource, projects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.project_item, null);
        }

        Project p = getItem(position);

        if (p != null) {
            // This view is used without a null check, so the layout must contain it, unlike the
            // development image.
            TextView projectName = v.findViewById(R.id.projectName);
            // A null name clears the recycled view's previous name.
            if (p.getName() != null) {
                projectName.setText(p.getName());
            } else {
                projectName.setText("");
            }

            ImageView developmentImage = v.findViewById(R.id.developmentImage);
            if (developmentImage != null) {
                if (p.isDevelopment()) {
                    developmentImage.setImageResource(R.drawable.ic_bug);
                } else {
                    // Clearing the drawable removes a bug icon that a reused row may still show.
                    developmentImage.setImageDrawable(null);
                }
            }
        }
        return v;
    }
}
