/*
 * Shows the project list inside MainActivity, either from the list MainActivity caches or from a
 * request made with the token in the activity's intent. The request's callback runs on the network
 * thread: it parses the JSON, stores the list and its refresh time back in MainActivity, and
 * updates views only through runOnUiThread while the fragment is added. A 403 reply sends the user
 * to the login screen. Tapping a project stores it and replaces this fragment with the device
 * list.
 */
package br.com.ixdato.devtrack.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.LoginActivity;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.adapter.ProjectListAdapter;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.utils.HttpRequestUtils;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the user's projects. MainActivity's list is reused while younger than
 * PROJECTS_TIME_TO_LIVE, and always in offline mode; otherwise it is fetched again. A tap selects
 * the project and opens its device list.
 */
public class ProjectListFragment extends Fragment implements OnBackPressedListener {

    /**
     * Set in onCreate; the cast means this fragment only works when hosted by MainActivity.
     */
    private MainActivity activity;
    private ListView projectListView;
    private TextView emptyList;
    private ProgressBar progressBar;
    /**
     * The request in flight, if any; onDestroy cancels it.
     */
    private Call call;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title, the checked drawer item and the navigation icon are all set on the host activity
        // as soon as the fragment is created.
        activity = (MainActivity) getActivity();
        activity.setTitle(R.string.projects);
        activity.navigationView.getMenu().findItem(R.id.projects).setChecked(true);
        activity.resetNavigationIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View basicView = inflater.inflate(R.layout.project_list_layout, container, false);
        projectListView = basicView.findViewById(R.id.projectList);
        emptyList = basicView.findViewById(R.id.emptyList);
        progressBar = basicView.findViewById(R.id.progressBar);

        projectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds Project items, so the tapped row casts straight to Project.
                selectProject((Project) parent.getItemAtPosition(position));
            }
        });

        ArrayList<Project> projects = activity.getProjectList();
        Date lastRefresh = activity.getLastProjectsRefresh();
        // Offline mode makes no request and shows the cached list, or an empty one when nothing is
        // cached.
        if (SharedPrefUtils.getOfflineMode(getContext())) {
            showProjects(projects != null ? projects : new ArrayList<Project>());
        } else if (projects != null && lastRefresh != null
                && new Date().getTime() - lastRefresh.getTime() < MainActivity.PROJECTS_TIME_TO_LIVE) {
            showProjects(projects);
        } else {
            // The spinner stays visible until showProjects or showError hides it.
            progressBar.setVisibility(View.VISIBLE);
            try {
                call = HttpRequestUtils.getWithCredentials(MainActivity.PROJECTS_URL,
                        activity.getIntent().getStringExtra(MainActivity.TOKEN_EXTRA), projectsCallback);
            } catch (IOException e) {
                // An IOException thrown while starting the request is reported as no connection.
                showError(R.string.no_internet_connection);
            }
        }
        return basicView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this fragment to receive back presses from MainActivity.
        activity.setOnBackPressedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling makes onFailure see isCanceled and skip its error toast.
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Back leaves the app to the home screen, as on the device list.
     */
    @Override
    public void executeBack() {
        // After detaching there is no activity to start the home intent from, so nothing happens.
        if (getActivity() != null) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    private void showProjects(ArrayList<Project> projects) {
        progressBar.setVisibility(View.GONE);
        // The emptyList view is shown whenever the adapter has no items.
        projectListView.setEmptyView(emptyList);
        projectListView.setAdapter(new ProjectListAdapter(getContext(), android.R.id.text1, projects));
    }

    /**
     * "differentProject" tells the device list that an MQTT connection still open belongs to
     * another project.
     */
    private void selectProject(Project project) {
        Project previous = activity.getSelectedProject();
        // When no project is selected in memory, the stored reference stands in for the previous
        // one.
        String previousUrl = previous != null ? previous.getUrl() : SharedPrefUtils.getProjectReference(getContext());

        activity.setSelectedProject(project);
        SharedPrefUtils.saveProjectReference(getContext(), project.getUrl());
        ((TextView) activity.navigationView.getHeaderView(0).findViewById(R.id.project)).setText(project.getName());

        DeviceListFragment fragment = new DeviceListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("project", project);
        // True when the URLs differ, or when there was no previous reference at all.
        bundle.putBoolean("differentProject", !project.getUrl().equals(previousUrl));
        fragment.setArguments(bundle);
        // The tag "deviceListTag" lets other code find the device list later.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, "deviceListTag").commit();
    }

    private void showError(final int message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reply can arrive after the fragment is removed; the check then skips the
                // view and the toast.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs off the UI thread; every view change goes through runOnUiThread.
     */
    private Callback projectsCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // A call cancelled in onDestroy also ends here and must not show an error.
            if (!call.isCanceled()) {
                showError(R.string.no_internet_connection);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                final ArrayList<Project> projects = new ArrayList<>();
                try {
                    // A false result from projectsFromJson and a JSONException both end in the
                    // same parse error, and the list is not stored.
                    if (!HttpRequestUtils.projectsFromJson(projects, new JSONArray(response.body().string()))) {
                        showError(R.string.failed_parsing_json);
                        return;
                    }
                } catch (JSONException e) {
                    showError(R.string.failed_parsing_json);
                    return;
                }
                // The list and refresh time are stored even when the fragment is gone, so a later
                // instance can reuse them within the time to live.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setProjectList(projects);
                        activity.setLastProjectsRefresh(new Date());
                        if (isAdded()) {
                            showProjects(projects);
                        }
                    }
                });
            } else if (response.code() == 403) {
                // 403 is read as an expired session: the user is sent to login and MainActivity is
                // finished, whether or not this fragment is still added.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.session_expired, Toast.LENGTH_SHORT).show();
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                        activity.finish();
                    }
                });
            } else {
                // Any other failing status code shows the same message as a lost connection.
                showError(R.string.no_internet_connection);
            }
        }
    };
}
