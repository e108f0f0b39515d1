/*
 * Lists the engines of the project that MainActivity reports as selected, with the project name
 * above them. onCreate takes the project and runs before onCreateView, which needs it. The same
 * onCreate registers the fragment as the activity's back handler and points the toolbar's back
 * arrow at it. Both routes lead to executeBack, which replaces this screen with a new
 * DeviceListFragment.
 */
package br.com.ixdato.devtrack.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.adapter.EngineListAdapter;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.Project;

public class EngineListFragment extends Fragment implements OnBackPressedListener {

    public static final String ENGINE_LIST_TAG = "engineListTag";

    private Project project;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(getString(R.string.engine_list));
        MainActivity activity = (MainActivity) getActivity();
        // The project is read once, so later changes to the selection do not reach this list.
        project = activity.getSelectedProject();
        // The fragment registers itself as the activity's back handler, so the hardware back key
        // also goes to executeBack.
        activity.setOnBackPressedListener(this);
        Toolbar toolbar = activity.getToolbar();
        // Without a toolbar, only the back key leads back.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeBack();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View basicView = inflater.inflate(R.layout.engine_list_layout, container, false);
        ListView engineListView = basicView.findViewById(R.id.engineList);
        EngineListAdapter adapter = new EngineListAdapter(getContext(), android.R.id.text1, project.getEngines());
        engineListView.setAdapter(adapter);
        TextView projectName = basicView.findViewById(R.id.projectName);
        projectName.setText(project.getName());
        return basicView;
    }

    @Override
    public void executeBack() {
        DeviceListFragment fragment = new DeviceListFragment();
        // The "deviceListTag" tag is what BeaconListFragment looks up to reach the project, so the
        // replacement must keep it.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "deviceListTag").commit();
    }
}
