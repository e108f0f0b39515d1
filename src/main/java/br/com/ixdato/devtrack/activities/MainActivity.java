/*
 * Hosts the app's main screen. Fragments for the project list, a project's devices, bulk
 * configuration and settings are swapped into content_frame, and the screen holds the loaded
 * project list and the selected project for other code to read. A switch in the drawer turns
 * offline mode on or off. Turning it on downloads the project list, then, for each project in
 * turn, its engines, each engine's details and product version, its portals and its devices,
 * through a chain of OkHttp callbacks that share currentProject, the request queues and three JSON
 * text buffers. The chain ends by writing four JSON files to the app's files directory, which
 * onCreate reads back on the next offline start; turning the switch off deletes them and returns
 * to login.
 */
package br.com.ixdato.devtrack.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.fragments.BulkConfigurationFragments.BulkConfigurationFragment;
import br.com.ixdato.devtrack.fragments.DeviceListFragment;
import br.com.ixdato.devtrack.fragments.ProjectListFragment;
import br.com.ixdato.devtrack.fragments.SettingsFragment;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.Engine;
import br.com.ixdato.devtrack.models.Portal;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.services.MqttService;
import br.com.ixdato.devtrack.utils.HttpRequestUtils;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the drawer's item clicks itself; whether a tapped item becomes the checked one follows
 * the boolean onNavigationItemSelected returns.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The base address comes from the devtrack.portal system property, with a fixed default, and
     * is joined to the path with no separator, so a supplied value must end in a slash. The
     * per-project requests later use each project's own URL as their base.
     */
    public static final String PROJECTS_URL = System.getProperty("devtrack.portal", "https://portal.tracker.example/") + "api/v2/project/";
    /**
     * Null until the first download starts; both the dialog's cancel button and onPause check for
     * that before cancelling.
     */
    private Call call;
    /**
     * Stays null unless set through setProjectList, which onCreate calls only after reading the
     * offline files; the devices and bulk-config menu items treat null as no project chosen.
     */
    private ArrayList<Project> projectList;
    /**
     * Created anew each time offline mode is switched on; onPause uses isShowing to tell whether a
     * download is running.
     */
    private ProgressDialog progressDialog;
    private SwitchCompat offlineModeSwitch;
    private DrawerLayout drawer;
    public NavigationView navigationView;
    private TextView projectName;
    private Project selectedProject;
    private OnBackPressedListener onBackPressedListener;
    private Toolbar toolbar;
    /**
     * Intent extra key under which the starting activity passes the auth token; that token is sent
     * with every request of the offline download.
     */
    public static final String TOKEN_EXTRA = "tokenExtra";
    private String token;
    public static final int PROJECTS_TIME_TO_LIVE = 1800000;
    /**
     * Only cleared in this class, when offline mode is turned off; otherwise set and read through
     * its public accessors.
     */
    private Date lastProjectsRefresh;
    private String version;

    /**
     * Projects still to download, filled in projectListCallback; the project polled from it
     * becomes currentProject.
     */
    private Queue<Project> projectQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Null if the intent carries no such extra; the value is used as is for every
        // authenticated request.
        token = getIntent().getStringExtra(MainActivity.TOKEN_EXTRA);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks Projects as checked on start; onNavigationItemSelected uses isChecked to avoid
        // rebuilding the fragment already on screen.
        navigationView.getMenu().findItem(R.id.projects).setChecked(true);

        // The header view at index 0 holds both the username and the selected project's name.
        TextView username = navigationView.getHeaderView(0).findViewById(R.id.username);
        username.setText(SharedPrefUtils.getUsername(getApplicationContext()));

        projectName = navigationView.getHeaderView(0).findViewById(R.id.project);

        // Passed to SettingsFragment under the "version" key.
        version = "1.4.1";

        // An empty string means no project was chosen; the device view is restored further down
        // only when this is non-empty.
        String projectReference = SharedPrefUtils.getProjectReference(getApplicationContext());

        //Restore offline mode parameters
        Boolean isOffline = SharedPrefUtils.getOfflineMode(this);
        // In offline mode the project data comes from the four JSON files written at the end of a
        // download, not from the server.
        if (isOffline) {
            File path = this.getFilesDir();
            if (!path.exists()) {
                Toast.makeText(this, R.string.offline_read_projects_failed, Toast.LENGTH_LONG).show();
                // Returning here ends onCreate before the switch lookup and listener, the fragment
                // placement and the MQTT start further down.
                return;
            } else {
                File projectsFile = new File(path + "/" + PROJECTS_FILE);
                File devicesFile = new File(path + "/" + DEVICES_FILE);
                File enginesFile = new File(path + "/" + ENGINES_FILE);
                File portalsFile = new File(path + "/" + PORTALS_FILE);
                // All four files must exist; if any is missing the cached data is treated as
                // unusable and settings are shown instead.
                if (projectsFile.exists() && devicesFile.exists() && enginesFile.exists() && portalsFile.exists()) {
                    try (FileInputStream projectsInputStream = new FileInputStream(projectsFile);
                         FileInputStream devicesInputStream = new FileInputStream(devicesFile);
                         FileInputStream enginesInputStream = new FileInputStream(enginesFile);
                         FileInputStream portalsInputStream = new FileInputStream(portalsFile)) {
                        // available() is taken as each file's whole size, and each file is then
                        // read with a single read call into a buffer of that size.
                        int projectsFileSize = projectsInputStream.available();
                        int devicesFileSize = devicesInputStream.available();
                        int enginesFileSize = enginesInputStream.available();
                        int portalsFileSize = portalsInputStream.available();
                        // A size of zero in any one of the files fails the whole load.
                        if (projectsFileSize <= 0 || devicesFileSize <= 0 || enginesFileSize <= 0 || portalsFileSize <= 0) {
                            goToSettingsOnFail();
                            return;
                        }

                        //Fill projects
                        byte[] buffer = new byte[projectsFileSize];
                        projectsInputStream.read(buffer);
                        String json = new String(buffer, "UTF-8");
                        // The projects file holds the server's project-list response exactly as
                        // received, so it parses as a JSON array.
                        JSONArray projectsJson = new JSONArray(json);
                        projectList = new ArrayList<>();
                        if (!HttpRequestUtils.projectsFromJson(projectList, projectsJson)) {
                            goToSettingsOnFail();
                            return;
                        }
                        projectsInputStream.close();
                        setProjectList(projectList);

                        //Fill project's devices
                        byte[] devicesBuffer = new byte[devicesFileSize];
                        devicesInputStream.read(devicesBuffer);
                        String devicesJson = new String(devicesBuffer, "UTF-8");
                        JSONArray devices = new JSONArray(devicesJson);
                        // Each element is one project's devices response, matched to a project by
                        // its "project" field. An element that matches no project is skipped,
                        // while one that matches but fails devicesFromJson aborts the load.
                        for (int i = 0; i < devices.length(); i++) {
                            JSONObject projectJson = devices.getJSONObject(i);
                            for (Project project : projectList) {
                                if (projectJson.getString("project").equals(project.getUrl())
                                        && !HttpRequestUtils.devicesFromJson(project, projectJson)) {
                                    goToSettingsOnFail();
                                    return;
                                }
                            }
                        }

                        //Fill project's portals
                        byte[] portalsBuffer = new byte[portalsFileSize];
                        portalsInputStream.read(portalsBuffer);
                        String portalsJson = new String(portalsBuffer, "UTF-8");
                        JSONArray portals = new JSONArray(portalsJson);
                        // Unlike devices, a portals entry whose projectUrl matches no loaded
                        // project aborts the load; if several projects share that URL, the last
                        // one in the list gets the portals.
                        for (int i = 0; i < portals.length(); i++) {
                            JSONObject projectPortalsJson = portals.getJSONObject(i);
                            Project portalProject = null;
                            for (Project project : projectList) {
                                if (projectPortalsJson.getString("projectUrl").equals(project.getUrl())) {
                                    portalProject = project;
                                }
                            }
                            if (portalProject == null) {
                                goToSettingsOnFail();
                                return;
                            }
                            // Each portal object is the raw portal response stored during the
                            // download, parsed again with the same helper the online path uses.
                            JSONArray portalsArray = projectPortalsJson.getJSONArray("portals");
                            ArrayList<Portal> projectPortals = new ArrayList<>();
                            for (int j = 0; j < portalsArray.length(); j++) {
                                Portal portal = HttpRequestUtils.portalFromJson(portalProject, portalsArray.getJSONObject(j));
                                if (portal == null) {
                                    goToSettingsOnFail();
                                    return;
                                }
                                projectPortals.add(portal);
                            }
                            // Replaces the project's portals with the list read from the file
                            // rather than adding to it.
                            portalProject.setPortals(projectPortals);
                        }
                        portalsInputStream.close();

                        //Fill project's engines
                        byte[] enginesBuffer = new byte[enginesFileSize];
                        enginesInputStream.read(enginesBuffer);
                        String enginesJson = new String(enginesBuffer, "UTF-8");
                        JSONArray engines = new JSONArray(enginesJson);
                        // Each entry holds one project's engines as Jackson-written Engine
                        // objects, so they are read back with Jackson; an entry that matches no
                        // project is skipped.
                        for (int i = 0; i < engines.length(); i++) {
                            JSONObject projectEnginesJson = engines.getJSONObject(i);
                            for (Project project : projectList) {
                                if (projectEnginesJson.getString("projectUrl").equals(project.getUrl())) {
                                    JSONArray enginesArray = projectEnginesJson.getJSONArray("allocated_engines");
                                    ArrayList<Engine> projectEngines = new ArrayList<>();
                                    for (int j = 0; j < enginesArray.length(); j++) {
                                        ObjectMapper objectMapper = new ObjectMapper();
                                        Engine engine = objectMapper.readValue(enginesArray.getJSONObject(j).toString(), Engine.class);
                                        projectEngines.add(engine);
                                    }
                                    project.setEngines(projectEngines);
                                }
                            }
                        }
                    } catch (IOException | JSONException e) {
                        goToSettingsOnFail();
                        return;
                    }
                } else {
                    goToSettingsOnFail();
                    return;
                }
            }
        }

        // The switch lives in the action view of the offlineMode menu item, not in the activity
        // layout.
        offlineModeSwitch = MenuItemCompat.getActionView(navigationView.getMenu()
                .findItem(R.id.offlineMode)).findViewById(R.id.offlineSwitch);
        offlineModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acts only when the new state differs from the saved flag. The programmatic
                // setChecked calls in onResume, onPause, resetSwitchOnFail and the cancel button
                // are each made when the flag already matches, so they do nothing here.
                if (isChecked != SharedPrefUtils.getOfflineMode(MainActivity.this)) {
                    if (isChecked) {
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setTitle(getString(R.string.offline_dialog_title));
                        progressDialog.setMessage(getString(R.string.offline_dialog_message));
                        // Touch and back cannot close the dialog; only its Cancel button, a
                        // failure, onPause or the final file write does.
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (call != null) {
                                    call.cancel();
                                }
                                // Saved first, as in resetSwitchOnFail, so cancelling does not log out.
                                SharedPrefUtils.saveOfflineMode(MainActivity.this, false);
                                offlineModeSwitch.setChecked(false);
                                progressDialog.dismiss();
                            }
                        });
                        progressDialog.show();

                        // An IOException while starting the first request resets the switch with
                        // the file-saving message.
                        try {
                            // call holds the download's latest request, from this project-list
                            // request on, which the cancel button and onPause cancel.
                            call = HttpRequestUtils.getWithCredentials(PROJECTS_URL, token, projectListCallback);
                        } catch (IOException e) {
                            resetSwitchOnFail(getString(R.string.failed_saving_file));
                        }
                    } else {
                        // Turning offline mode off drops all cached state and the token, so the
                        // user has to log in again.
                        setProjectList(new ArrayList<Project>());
                        setSelectedProject(null);
                        setLastProjectsRefresh(null);

                        SharedPrefUtils.removeToken(MainActivity.this);
                        SharedPrefUtils.saveProjectReference(MainActivity.this, "");

                        // Deletes the four cache files, so a later offline start finds them
                        // missing and cannot load the old data.
                        File path = MainActivity.this.getFilesDir();
                        if (path.exists()) {
                            File projectsFile = new File(path + "/" + PROJECTS_FILE);
                            if (projectsFile.exists()) {
                                projectsFile.delete();
                            }

                            File devicesFile = new File(path + "/" + DEVICES_FILE);
                            if (devicesFile.exists()) {
                                devicesFile.delete();
                            }

                            new File(path + "/" + ENGINES_FILE).delete();
                            new File(path + "/" + PORTALS_FILE).delete();
                        }

                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        // finish removes this activity from the back stack, so back from the login
                        // screen does not return here.
                        finish();
                    }

                    // Runs for both branches. Turning offline mode on saves true as soon as the
                    // first request is started, before any data arrives; a failure or cancel sets
                    // it back to false.
                    SharedPrefUtils.saveOfflineMode(MainActivity.this, isChecked);
                }
            }
        });

        // projectList is non-null here only when the offline files were read above, so an online
        // start always shows the project list first.
        if (this.projectList != null && !projectReference.isEmpty()) {
            for (Project project : this.projectList) {
                if (project.getUrl().equals(projectReference)) {
                    this.projectName.setText(project.getName());
                    this.selectedProject = project;
                    DeviceListFragment fragment = new DeviceListFragment();
                    Bundle bundleForContent = new Bundle();
                    bundleForContent.putParcelable("project", project);
                    fragment.setArguments(bundleForContent);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment, "deviceListTag").commit();
                    // This return also skips the MQTT start below, which the offline path would
                    // skip anyway.
                    return;
                }
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new ProjectListFragment(), "projectListTag").commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new ProjectListFragment(), "projectListTag").commit();
        }

        // The MQTT service is started only in online mode, while onDestroy stops it in either
        // mode.
        if (!isOffline) {
            //Starting MQTT service
            Intent service = new Intent(MainActivity.this, MqttService.class);
            startService(service);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise back goes to the registered listener;
        // super.onBackPressed is never called, so with no listener back does nothing.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (onBackPressedListener != null) {
                onBackPressedListener.executeBack();
            }
        }
    }

    /**
     * Returning false leaves the tapped item unselected in the drawer, which the devices and
     * bulk-config items do when no matching project is found.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.projects) {
            // The item already shown is checked, so tapping it again does not rebuild its
            // fragment.
            if (!item.isChecked()) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new ProjectListFragment(), "projectListTag").commit();
            }
        } else if (id == R.id.devices) {
            if (!item.isChecked()) {
                // The chosen project is found again by its saved URL in the loaded list, not taken
                // from selectedProject.
                String projectUrl = SharedPrefUtils.getProjectReference(getApplicationContext());
                if (this.projectList != null && !projectUrl.isEmpty()) {
                    for (Project project : this.projectList) {
                        if (project.getUrl().equals(projectUrl)) {
                            this.projectName.setText(project.getName());
                            this.selectedProject = project;
                            DeviceListFragment fragment = new DeviceListFragment();
                            Bundle bundleForContent = new Bundle();
                            bundleForContent.putParcelable("project", project);
                            fragment.setArguments(bundleForContent);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, fragment, "deviceListTag").commit();
                            drawer.closeDrawer(GravityCompat.START);
                            return true;
                        }
                    }

                    Toast.makeText(this, R.string.project_not_found, Toast.LENGTH_SHORT).show();
                    drawer.closeDrawer(GravityCompat.START);
                    return false;
                } else {
                    Toast.makeText(this, R.string.choose_project, Toast.LENGTH_SHORT).show();
                    drawer.closeDrawer(GravityCompat.START);
                    return false;
                }

            }
        } else if (id == R.id.bulkConfig){
            if (!item.isChecked()) {
                String projectUrl = SharedPrefUtils.getProjectReference(getApplicationContext());
                if (this.projectList != null && !projectUrl.isEmpty()) {
                    for (Project project : this.projectList) {
                        if (project.getUrl().equals(projectUrl)) {
                            // Bulk configuration needs at least one scanner, smart tag or beacon;
                            // a project with none of them is treated as not yet refreshed.
                            if(project.getScanners().size() > 0 || project.getSmartTags().size() > 0 || project.getBeacons().size() > 0) {
                                this.projectName.setText(project.getName());
                                this.selectedProject = project;
                                // The fragment gets no arguments; the project is only left in
                                // selectedProject.
                                Fragment fragment = new BulkConfigurationFragment();
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame, fragment, "bulkConfigTag").commit();
                                drawer.closeDrawer(GravityCompat.START);
                                return true;
                            }
                            Toast.makeText(this, "Refresh your project before trying to bulk config devices!", Toast.LENGTH_SHORT).show();
                            drawer.closeDrawer(GravityCompat.START);
                            return false;
                        }
                    }

                    Toast.makeText(this, R.string.project_not_found, Toast.LENGTH_SHORT).show();
                    drawer.closeDrawer(GravityCompat.START);
                    return false;
                } else {
                    Toast.makeText(this, R.string.choose_project, Toast.LENGTH_SHORT).show();
                    drawer.closeDrawer(GravityCompat.START);
                    return false;
                }

            }
        } else if (id == R.id.settings) {
            // Settings is rebuilt on every tap, without the isChecked test the other items use.
            SettingsFragment fragment = new SettingsFragment();
            Bundle settingsBundle = new Bundle();
            settingsBundle.putString("version", version);
            fragment.setArguments(settingsBundle);
            getSupportFragmentManager()
                    .beginTransaction().replace(R.id.content_frame, fragment, "settingsTag").commit();
        } else if (id == R.id.logoff) {
            // In offline mode logging off here is refused with a warning; switching offline mode
            // off is the way out, and that also deletes the cached files.
            if (!SharedPrefUtils.getOfflineMode(this)) {
                SharedPrefUtils.removeToken(this);
                SharedPrefUtils.saveProjectReference(this, "");
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, R.string.offline_warning, Toast.LENGTH_SHORT).show();
            }
        }

        // Every path that reaches this point returns true, so the tapped item becomes the checked
        // one.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onDestroy() {
        //Removing the listener
        onBackPressedListener = null;

        //Stopping MQTT client
        Intent service = new Intent(MainActivity.this, MqttService.class);
        // Stopped in every case; stopping a service that is not running has no effect.
        stopService(service);

        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onCreate can return before assigning the switch when the offline files fail to load, so
        // it is looked up here if still missing.
        if (offlineModeSwitch == null) {
            offlineModeSwitch = MenuItemCompat.getActionView(navigationView.getMenu()
                    .findItem(R.id.offlineMode)).findViewById(R.id.offlineSwitch);
        }
        // Shows the saved flag, which onPause may have turned off while the activity was in the
        // background.
        offlineModeSwitch.setChecked(SharedPrefUtils.getOfflineMode(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen abandons a running download: the in-flight request is cancelled and,
        // if the dialog is up, offline mode is set back off.
        if (call != null) {
            call.cancel();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            SharedPrefUtils.saveOfflineMode(this, false);
            offlineModeSwitch.setChecked(false);
            progressDialog.dismiss();
        }
    }

    /**
     * Only one listener is held; a new call replaces the previous one, and null leaves back with
     * nothing to do unless the drawer is open.
     */
    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    public ArrayList<Project> getProjectList() {
        return projectList;
    }

    public void setProjectList(ArrayList<Project> projectList) {
        this.projectList = projectList;
    }

    public void setLastProjectsRefresh(Date date) {
        this.lastProjectsRefresh = date;
    }

    public Date getLastProjectsRefresh() {
        return this.lastProjectsRefresh;
    }

    public Project getSelectedProject() {
        return selectedProject;
    }

    public void setSelectedProject(Project selectedProject) {
        this.selectedProject = selectedProject;
    }

    public Toolbar getToolbar() {
        return this.toolbar;
    }

    /**
     * Puts back the drawer icon and a click handler that opens the start drawer; nothing happens
     * while the toolbar is still unset, before onCreate has run.
     */
    public void resetNavigationIcon() {
        if (this.toolbar != null) {
            this.toolbar.setNavigationIcon(R.drawable.ic_dehaze);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawer != null) {
                        drawer.openDrawer(GravityCompat.START);
                    }
                }
            });
        }
    }

    /**
     * Shows the offline load-failure message and places SettingsFragment in content_frame; its
     * callers return right after, so the rest of onCreate does not run.
     */
    private void goToSettingsOnFail() {
        Toast.makeText(this, R.string.offline_read_projects_failed, Toast.LENGTH_LONG).show();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SettingsFragment(), "settingsTag").commit();
    }

    /**
     * runOnUiThread runs the work at once when already on the UI thread and posts it otherwise, so
     * both the switch listener and the HTTP callbacks can call this. It relies on
     * offlineModeSwitch having been assigned.
     */
    private void resetSwitchOnFail(final String failMessage) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Saving false first keeps the switch's listener off the "offline off" branch,
                // so a failed download does not log the user out.
                SharedPrefUtils.saveOfflineMode(MainActivity.this, false);
                offlineModeSwitch.setChecked(false);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Toast.makeText(MainActivity.this, failMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Writes fileName in the app's files directory, creating the directory if needed. Only the
     * call with hasFinished true, the last write of a download, dismisses the progress dialog, and
     * only when that write succeeds; a failure resets the switch instead.
     */
    private void writeFile(final String fileName, final String fileContent, final Boolean hasFinished) {
        File path = MainActivity.this.getFilesDir();
        if (!path.exists() && !path.mkdirs()) {
            resetSwitchOnFail(getString(R.string.failed_saving_file));
        } else {
            File file = new File(path + "/" + fileName);
            // FileWriter with append false replaces any earlier content of the file.
            try (FileWriter fileWriter = new FileWriter(file, false)) {
                fileWriter.write(fileContent);
                fileWriter.flush();
                if (hasFinished) {
                    progressDialog.dismiss();
                }
            } catch(IOException e) {
                resetSwitchOnFail(getString(R.string.failed_saving_file));
            }
        }
    }

    /**
     * First step of the download chain: stores the project list, saves it to the projects file and
     * starts the per-project requests.
     */
    private okhttp3.Callback projectListCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            resetSwitchOnFail(getString(R.string.no_internet_connection));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if(response.isSuccessful()) {
                // The response body can be read only once, so it is kept as text for both parsing
                // and saving.
                final String jsonData = response.body().string();

                ArrayList<Project> finalProjects = new ArrayList<>();
                File path = MainActivity.this.getFilesDir();
                if (!path.exists() && !path.mkdirs()) {
                    resetSwitchOnFail(getString(R.string.failed_saving_file));
                } else {
                    File file = new File(path + "/" + PROJECTS_FILE);
                    try (FileWriter fileWriter = new FileWriter(file, false)) {
                        JSONArray jsonArray = new JSONArray(jsonData);
                        // On success the in-memory list is replaced and the selection cleared at
                        // once, before the rest of the per-project data arrives.
                        if (HttpRequestUtils.projectsFromJson(finalProjects, jsonArray)) {
                            setSelectedProject(null);
                            setProjectList(finalProjects);

                            // The projects file keeps the response text unchanged, which is what
                            // onCreate parses back.
                            fileWriter.write(jsonData);
                            fileWriter.flush();

                            // Each buffer starts as an open JSON array; the callbacks append to
                            // it, and devicesCallback closes all three after the last project.
                            devicesJsonArray = "[";
                            enginesJsonArray = "[";
                            portalsJsonArray = "[";

                            projectQueue = new LinkedList<>();
                            projectQueue.addAll(finalProjects);
                            // With no projects there is nothing more to fetch, and offline mode is
                            // turned back off.
                            if (!projectQueue.isEmpty()) {
                                currentProject = projectQueue.poll();
                                // Every project goes through the same order: engines, then each
                                // engine's details and version, then the portal list and each
                                // portal, then devices, whose callback moves on to the next
                                // project.
                                MainActivity.this.call = HttpRequestUtils.getWithCredentials(currentProject.getUrl() + "engines/", token, enginesCallback);
                            } else {
                                resetSwitchOnFail(getString(R.string.no_projects));
                            }
                        } else {
                            resetSwitchOnFail(getString(R.string.failed_parsing_json));
                        }
                    } catch (JSONException e) {
                        resetSwitchOnFail(getString(R.string.failed_parsing_json));
                    } catch (IOException e) {
                        resetSwitchOnFail(getString(R.string.failed_saving_file));
                    }
                }
            } else if (response.code() == 403) {
                // A 403 means the server refused the token; after the switch is reset the user is
                // sent back to log in and this activity closes.
                resetSwitchOnFail(getString(R.string.session_expired));
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Any other status is reported as a connection problem.
                resetSwitchOnFail(getString(R.string.no_internet_connection));
            }
        }
    };

    /**
     * Text of the devices, engines and portals files, built up across the callback chain by string
     * concatenation, not by a JSON library. The brackets and commas each callback adds must stay
     * in step, or the files will not parse on the next offline start.
     */
    private String devicesJsonArray;
    private String enginesJsonArray;
    private String portalsJsonArray;
    /**
     * Project whose data the chain is fetching at the moment; every callback reads or fills it.
     */
    private Project currentProject;
    /**
     * Last step for a project: parses its devices into currentProject, then either starts the next
     * project or closes and writes all three buffers.
     */
    private okhttp3.Callback devicesCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            resetSwitchOnFail(getString(R.string.no_internet_connection));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                final String jsonData = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    if (HttpRequestUtils.devicesFromJson(currentProject, jsonObject)) {
                        // This project was already polled from projectQueue, so an empty queue
                        // means it was the last one.
                        if (!projectQueue.isEmpty()) {
                            // Each devices response is stored whole, one array element per
                            // project; with projects A and B the devices file reads
                            // [devicesOfA,devicesOfB].
                            devicesJsonArray += jsonData + ",";
                            // The closing brace ends the project object opened in enginesCallback,
                            // and the comma separates it from the next project's object.
                            enginesJsonArray += "},";
                            // The portal callbacks already closed this project's portals entry
                            // with "]}", so only the separator is added.
                            portalsJsonArray += ",";
                            currentProject = projectQueue.poll();
                            MainActivity.this.call = HttpRequestUtils.getWithCredentials(currentProject.getUrl() + "engines/", token, enginesCallback);
                        } else {
                            // Closes the last project's engines object and then the outer array.
                            enginesJsonArray += "}]";
                            writeFile(ENGINES_FILE, enginesJsonArray, false);

                            devicesJsonArray += jsonData + "]";
                            writeFile(DEVICES_FILE, devicesJsonArray, false);

                            portalsJsonArray += "]";
                            //Last call
                            writeFile(PORTALS_FILE, portalsJsonArray, true);
                        }
                    } else {
                        // A devices response that fails devicesFromJson stops the chain and turns
                        // offline mode off.
                        resetSwitchOnFail(getString(R.string.failed_parsing_json));
                    }
                } catch (JSONException e) {
                    resetSwitchOnFail(getString(R.string.failed_parsing_json));
                }
            } else {
                resetSwitchOnFail(getString(R.string.failed_saving_file));
            }
        }
    };

    /**
     * Pending engines of currentProject as entries of engine id to URL; the key is matched against
     * Engine ids and the value is fetched for details.
     */
    private Queue<Map.Entry<Long, String>> engineRequestQueue;
    /**
     * Engine whose details or version request is in flight.
     */
    private Map.Entry<Long, String> currentEntry;
    /**
     * First step for each project: gets the engine id-to-URL map of currentProject from
     * enginesFromJson and opens the project's entry in the engines buffer.
     */
    private okhttp3.Callback enginesCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            resetSwitchOnFail(getString(R.string.no_internet_connection));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                final String jsonData = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    Map<Long, String> engineUrls = HttpRequestUtils.enginesFromJson(currentProject, jsonObject);
                    // A null map is treated as no engines to fetch: the else branch writes an
                    // empty allocated_engines list and goes straight to the portals.
                    if (engineUrls != null) {
                        // Opens this project's entry in the engines array. engineVersionCallback
                        // closes the inner list with "]" and devicesCallback closes the object
                        // with "}". With two projects, the first holding one engine, the finished
                        // text reads
                        // [{"projectUrl":"A","allocated_engines":[{...}]},{"projectUrl":"B","allocated_engines":[]}].
                        enginesJsonArray += "{\"projectUrl\":\"" + currentProject.getUrl()  + "\",";
                        enginesJsonArray += "\"allocated_engines\":[";

                        // Entries are queued in the map's iteration order, which is also the order
                        // the engines are written to the file.
                        engineRequestQueue = new LinkedList<>(engineUrls.entrySet());
                        currentEntry = engineRequestQueue.poll();
                        MainActivity.this.call = HttpRequestUtils.getWithCredentials(currentEntry.getValue(), token, engineDetailsCallback);
                    } else {
                        enginesJsonArray += "{\"projectUrl\":\"" + currentProject.getUrl()  + "\",";
                        enginesJsonArray += "\"allocated_engines\":[]";

                        MainActivity.this.call = HttpRequestUtils.getWithCredentials(currentProject.getUrl() + "portals/", token, portalListCallback);
                    }
                } catch (JSONException e) {
                    resetSwitchOnFail(getString(R.string.failed_parsing_json));
                }
            } else if (response.code() == 403) {
                //Token expired
                resetSwitchOnFail(getString(R.string.session_expired));
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                resetSwitchOnFail(getString(R.string.failed_saving_file));
            }
        }
    };

    /**
     * Fetches one engine's details, fills the matching Engine of currentProject through
     * engineMqttFromJson, then requests its product version.
     */
    private okhttp3.Callback engineDetailsCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            resetSwitchOnFail(getString(R.string.no_internet_connection));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                final String jsonData = response.body().string();

                try {
                    JSONObject engineDetailsJson = new JSONObject(jsonData);
                    ArrayList<Engine> projectEngines = currentProject.getEngines();

                    Engine engine = null;
                    // The loop does not stop at a match, so with duplicate ids the last matching
                    // engine is used.
                    for (Engine e : projectEngines) {
                        if (currentEntry.getKey().equals(e.getId())) {
                            engine = e;
                        }
                    }

                    if (engine != null) {
                        // The engine is taken out while it is filled and added back only on
                        // success, so it ends up at the end of the list; on failure it stays
                        // removed and the chain stops.
                        projectEngines.remove(engine);
                        String productVersion = HttpRequestUtils.engineMqttFromJson(engineDetailsJson, engine);

                        if (productVersion != null) {
                            projectEngines.add(engine);
                            currentProject.setEngines(projectEngines);

                            // The product_version field of the details response is itself the URL
                            // of the version resource.
                            MainActivity.this.call = HttpRequestUtils.getWithCredentials(engineDetailsJson.getString("product_version"), token, engineVersionCallback);
                        } else {
                            resetSwitchOnFail(getString(R.string.failed_parsing_json));
                        }
                    } else {
                        resetSwitchOnFail(getString(R.string.failed_parsing_json));
                    }
                } catch (JSONException e) {
                    resetSwitchOnFail(getString(R.string.failed_parsing_json));
                }
            } else {
                resetSwitchOnFail(getString(R.string.failed_saving_file));
            }
        }
    };

    /**
     * Completes one engine: sets its model and version from the version resource, writes it into
     * the engines buffer and moves on to the next engine or to the portals.
     */
    private okhttp3.Callback engineVersionCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            resetSwitchOnFail(getString(R.string.no_internet_connection));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                final String jsonData = response.body().string();

                try {
                    JSONObject versionJson = new JSONObject(jsonData);

                    for (Engine engine : currentProject.getEngines()) {
                        if (engine.getId().equals(currentEntry.getKey())) {
                            engine.setModel(versionJson.getString("model"));
                            int major = versionJson.getInt("major");
                            int minor = versionJson.getInt("minor");
                            int revision = versionJson.getInt("revision");
                            // The version text joins the three numbers with dots: major 3, minor 1
                            // and revision 12 give "3.1.12".
                            String version = major + "." + minor + "." + revision;
                            engine.setVersion(version);

                            ObjectMapper objectMapper = new ObjectMapper();
                            // Jackson writes the filled Engine here, and onCreate reads it back
                            // into an Engine with Jackson.
                            String engineJson = objectMapper.writeValueAsString(engine);
                            enginesJsonArray += engineJson;
                        }
                    }

                    // If more engines remain for this project, the loop continues through
                    // engineDetailsCallback. After the last one, the engine list is closed and the
                    // chain moves on to the portals.
                    if (engineRequestQueue.size() > 0) {
                        enginesJsonArray += ",";
                        currentEntry = engineRequestQueue.poll();
                        MainActivity.this.call = HttpRequestUtils.getWithCredentials(currentEntry.getValue(), token, engineDetailsCallback);
                    } else {
                        enginesJsonArray += "]";
                        MainActivity.this.call = HttpRequestUtils.getWithCredentials(currentProject.getUrl() + "portals/", token, portalListCallback);
                    }
                } catch (JSONException e) {
                    resetSwitchOnFail(getString(R.string.failed_parsing_json));
                }
            } else{
                resetSwitchOnFail(getString(R.string.failed_saving_file));
            }
        }
    };

    /**
     * Reads the list of portal URLs for currentProject and opens the project's entry in the
     * portals buffer. The entry is keyed by the response's project field, which onCreate matches
     * against project URLs.
     */
    private okhttp3.Callback portalListCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            resetSwitchOnFail(getString(R.string.no_internet_connection));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                final String jsonData = response.body().string();

                try {
                    JSONObject portalListJson = new JSONObject(jsonData);

                    portalsJsonArray += "{\"projectUrl\":\"" + portalListJson.getString("project") + "\",";
                    portalsJsonArray += "\"portals\":[";

                    JSONArray portalArray = portalListJson.getJSONArray("portals");
                    // With no portals the entry is closed at once, giving
                    // {"projectUrl":"X","portals":[]}, and devices are requested next.
                    if (portalArray.length() > 0) {
                        portalRequestQueue = new LinkedList<>();

                        for (int i = 0; i < portalArray.length(); i++) {
                            // Each element of portals is a URL string that portalCallback fetches
                            // later.
                            portalRequestQueue.add(portalArray.getString(i));
                        }
                        portalUrl = portalRequestQueue.poll();
                        MainActivity.this.call = HttpRequestUtils.getWithCredentials(portalUrl, token, portalCallback);
                    } else {
                        portalsJsonArray += "]}";
                        MainActivity.this.call = HttpRequestUtils.getDevices(currentProject.getUrl() + "devices/", token, devicesCallback);
                    }
                } catch (JSONException e) {
                    resetSwitchOnFail(getString(R.string.failed_parsing_json));
                }
            } else {
                resetSwitchOnFail(getString(R.string.failed_saving_file));
            }
        }
    };

    /**
     * Portal URLs of currentProject still to fetch, in the order the portal list gave them.
     */
    private Queue<String> portalRequestQueue;
    /**
     * URL of the portal request in flight.
     */
    private String portalUrl;
    /**
     * Fetches one portal, adds it to currentProject's portals and appends the raw response to the
     * portals buffer, then moves on to the next portal or to devices.
     */
    private okhttp3.Callback portalCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            resetSwitchOnFail(getString(R.string.no_internet_connection));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                final String jsonData = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    Portal portal = HttpRequestUtils.portalFromJson(currentProject, jsonObject);

                    if (portal != null) {
                        // The portal is appended to whatever list the project already holds.
                        ArrayList<Portal> projectPortals = currentProject.getPortals();
                        projectPortals.add(portal);
                        currentProject.setPortals(projectPortals);

                        // Portal responses are stored whole, so the file holds the same objects
                        // portalFromJson parses on an offline start.
                        portalsJsonArray += jsonData;
                        if (!portalRequestQueue.isEmpty()) {
                            portalsJsonArray += ",";
                            portalUrl = portalRequestQueue.poll();
                            MainActivity.this.call = HttpRequestUtils.getWithCredentials(portalUrl, token, portalCallback);
                        } else {
                            // Closes both the portal list and the project's object.
                            portalsJsonArray += "]}";
                            MainActivity.this.call = HttpRequestUtils.getDevices(currentProject.getUrl() + "devices/", token, devicesCallback);
                        }
                    } else {
                        resetSwitchOnFail(getString(R.string.failed_parsing_json));
                    }
                } catch (JSONException e) {
                    resetSwitchOnFail(getString(R.string.failed_parsing_json));
                }
            } else if (response.code() == 403) {
                resetSwitchOnFail(getString(R.string.session_expired));
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                resetSwitchOnFail(getString(R.string.failed_saving_file));
            }
        }
    };

    /**
     * Names of the cache files in getFilesDir(); onCreate reads them, the download writes them,
     * and turning offline mode off deletes them.
     */
    private static final String PROJECTS_FILE = "DEVTrackProjects.json";
    private static final String DEVICES_FILE = "DEVTrackDevices.json";
    private static final String ENGINES_FILE = "DEVTrackEngines.json";
    private static final String PORTALS_FILE = "DEVTrackPortals.json";
}
