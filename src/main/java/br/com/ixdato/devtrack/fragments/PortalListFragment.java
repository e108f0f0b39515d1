/*
 * Lists the selected project's portals, each with a count of its stored calibrations, and uploads
 * the project's calibration file to an S3 bucket. When the view is built, the project's
 * calibration JSON is read from app storage into PortalCalibration objects and counted per portal;
 * tapping a portal opens PortalCalibrationFragment with that portal and the whole list. The
 * toolbar send item shows only while shared preferences flag the project as having new
 * calibrations. A finished upload deletes the file, clears the flag, zeroes the counters and
 * redraws the list. Back navigation replaces this screen with DeviceListFragment.
 */
package br.com.ixdato.devtrack.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.adapter.PortalListAdapter;
import br.com.ixdato.devtrack.fragments.PortalCalibrationFragments.PortalCalibrationFragment;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.models.Portal;
import br.com.ixdato.devtrack.models.PortalCalibration;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalListFragment extends Fragment implements OnBackPressedListener {
    /**
     * Appended to the project name to form the stored file name, e.g. project "Alpha" gives
     * "Alpha_calibrations.json" in the app's files directory.
     */
    public static final String PORTAL_CALIBRATION_FILE = "_calibrations.json";
    public static final String PORTAL_LIST_TAG = "portalListTag";
    private static final String BUCKET_NAME = "dev-app-portal-calibration-files";
    /**
     * Raw file text from onCreateView; stays null unless a non-empty file was read, and keeps its
     * text even when parsing then fails. The send handler attempts an upload only when it is
     * non-null.
     */
    private String jsonString = null;

    private PortalListAdapter adapter;
    private ArrayList<PortalCalibration> calibrationList;
    private ListView portalListView;
    private AlertDialog alertDialog;
    private Project project;
    private MainActivity activity;
    /**
     * Both set on each send click that finds the file; the progress dialog's cancel button acts on
     * the most recent transfer.
     */
    private TransferUtility transferUtility;
    private TransferObserver uploadObserver;
    /**
     * Set when an upload completes while the fragment has no context, so that onDestroy can clear
     * the project's preference flag later.
     */
    private Boolean calibrationsSent = false;
    /**
     * Shared by the send handler, the transfer listener and failedSendingCalibrations, which each
     * dismiss it when it is showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Caches the host MainActivity and its selected project, which onCreateView and the menu rely
     * on. The cast assumes the host is a MainActivity. The toolbar back arrow runs the same
     * navigation as executeBack.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(getString(R.string.portal_list));
        this.activity = ((MainActivity) getActivity());
        this.project = activity.getSelectedProject();

        Toolbar toolbar = activity.getToolbar();
        setHasOptionsMenu(true);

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

    /**
     * Builds the view and reloads calibrations from disk each time. Any missing file, empty file,
     * read error or malformed JSON leaves calibrationList empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View basicView = inflater.inflate(R.layout.portal_list_layout, container, false);
        TextView projectName = basicView.findViewById(R.id.projectName);
        projectName.setText(project.getName());

        File path = getActivity().getFilesDir();
        File file;

        calibrationList = new ArrayList<>();
        if (path.exists()) {
            // The path is the files directory, a slash, the project name and the file suffix.
            file = new File(path + "/" + project.getName() + PORTAL_CALIBRATION_FILE);
            if (file.exists()) {
                try (FileInputStream stream = new FileInputStream(file)) {
                    // available() is taken as the file size, and the whole file is read with a
                    // single read call into a buffer of that size.
                    int size = stream.available();
                    if (size > 0) {
                        byte[] buffer = new byte[size];
                        stream.read(buffer);
                        jsonString = new String(buffer, "UTF-8");

                        JSONArray array = new JSONArray(jsonString);
                        JSONObject object;
                        PortalCalibration portalCalibration;

                        // Counters are zeroed before counting so that rebuilding the view does not
                        // add to counts from an earlier pass.
                        for (Portal portal : project.getPortals()) {
                            portal.setCalibrationCounter(0);
                        }

                        // Each entry must have all five keys with the right types; a missing or
                        // mistyped key throws JSONException, which is caught below.
                        for (int i = 0; array.length() > i; i++) {
                            object = array.getJSONObject(i);
                            portalCalibration = new PortalCalibration();
                            portalCalibration.setProjectId(object.getLong("projectId"));
                            portalCalibration.setPortalId(object.getLong("portalId"));
                            portalCalibration.setEntering(object.getBoolean("entering"));
                            portalCalibration.setStartTimestamp(object.getLong("startTimestamp"));
                            portalCalibration.setEndTimestamp(object.getLong("endTimestamp"));
                            calibrationList.add(portalCalibration);

                            // Each calibration increments every portal with a matching id, e.g.
                            // portals 1 and 2 with entries for portals 1, 1 and 2 end with counts
                            // 2 and 1.
                            for (Portal portal : project.getPortals()) {
                                if (portal.getId().equals(portalCalibration.getPortalId())) {
                                    portal.setCalibrationCounter(portal.getCalibrationCounter() + 1);
                                }
                            }
                        }
                    }
                } catch (IOException | JSONException e) {
                    // Only the list is reset here; jsonString keeps whatever text was read.
                    calibrationList = new ArrayList<>();
                }
            }
        }

        portalListView = basicView.findViewById(R.id.portalList);
        // The adapter wraps the project's own portal list, so counter changes made on those
        // objects appear when the rows are redrawn.
        adapter = new PortalListAdapter(getContext(), android.R.id.text1, project.getPortals());
        portalListView.setAdapter(adapter);
        portalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                PortalCalibrationFragment portalCalibrationFragment = new PortalCalibrationFragment();
                Bundle bundle = new Bundle();

                // The tapped portal goes with the full calibration list, which covers all of the
                // project's portals. Replacing the content frame removes this fragment.
                bundle.putParcelable("portal", adapter.getItem(position));
                bundle.putParcelableArrayList("calibrationList", calibrationList);

                portalCalibrationFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, portalCalibrationFragment, "portalCalibrationTag")
                        .commit();
            }
        });

        return basicView;
    }

    /**
     * Used by the toolbar arrow and, once registered in onViewCreated, as the activity's back
     * listener.
     */
    @Override
    public void executeBack() {
        DeviceListFragment deviceListFragment = new DeviceListFragment();
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, deviceListFragment, "deviceListTag")
                .commit();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Prepared again each time the menu shows; its item is inflated the first time only.
        if (menu.findItem(R.id.sendCalibrations) == null)
            getActivity().getMenuInflater().inflate(R.menu.portal_list_toolbar_menu, menu);

        // The preference map is keyed by project name; any entry for this project, whatever its
        // Boolean value, shows the item and attaches the upload handler. With no entry, this
        // method leaves the item's visibility unchanged.
        final MenuItem sendCalibrationsItem = menu.findItem(R.id.sendCalibrations);
        Map<String, Boolean> calibrationsByProject = SharedPrefUtils.getNewPortalCalibrations(getContext());
        if (getContext() != null && calibrationsByProject.get(project.getName()) != null) {
            sendCalibrationsItem.setVisible(true);
            sendCalibrationsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // A new cancellable progress dialog is created on each click and held in the
                    // field so callbacks can dismiss it.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setTitle(getString(R.string.sending_calibrations));
                    progressDialog.setMessage(getString(R.string.sending_calibration_message));
                    progressDialog.setCancelable(true);
                    // Cancel stops the transfer, deletes its record and detaches the listener, so
                    // no completion or failure handling runs afterwards.
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    transferUtility.cancel(uploadObserver.getId());
                                    transferUtility.deleteTransferRecord(uploadObserver.getId());
                                    uploadObserver.cleanTransferListener();
                                }
                            });
                    progressDialog.show();

                    // The file is checked again here because it may have been deleted since the
                    // view was built, for example by an earlier successful upload.
                    if (jsonString != null) {
                        final File path = getActivity().getFilesDir();
                        File file;

                        if (path.exists()) {
                            file = new File(path + "/" + project.getName() + PORTAL_CALIBRATION_FILE);
                            if (file.exists()) {

                                /*
                                 * Create a AWSCredentials object using the basic constructor.
                                 */
                                AWSCredentials credentials = new BasicAWSCredentials(getString(R.string.s3AccessKey), getString(R.string.s3SecretKey));

                                /*
                                 * Create a AmazonS3Client object. No region is set.
                                 */
                                AmazonS3 s3 = new AmazonS3Client(credentials);
                                // When the system property "devtrack.s3" is set, its value
                                // replaces the client's endpoint.
                                if (System.getProperty("devtrack.s3") != null) s3.setEndpoint(System.getProperty("devtrack.s3"));

                                /*
                                 * Use TransferUtility to control the upload
                                 */
                                transferUtility = TransferUtility.builder().context(getContext()).s3Client(s3).build();

                                /*
                                 * Configure calibrationFileName before upload
                                 */
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US);
                                // The object key is the current time in yyyy-MM-dd_HH:mm:ss form,
                                // an underscore, the project name and ".json". Locale.US keeps the
                                // digits the same whatever the device locale.
                                final String calibrationFileName = dateFormat.format(new Date()) + "_" + project.getName() + ".json";

                                /*
                                 * Setup observer
                                 */
                                uploadObserver = transferUtility.upload(
                                        BUCKET_NAME,     /* The bucket to upload to */
                                        calibrationFileName,     /* The key for the uploaded object */
                                        file        /* The file where the data to upload exists */
                                );

                                /*
                                 * Attach a listener to the observer to get state update and progress notifications
                                 */
                                uploadObserver.setTransferListener(new TransferListener() {

                                    @Override
                                    public void onStateChanged(int id, TransferState state) {
                                        // Only COMPLETED and FAILED are handled; other states are
                                        // ignored.
                                        if (TransferState.COMPLETED == state) {
                                            try {
                                                // delete() reports failure by returning false; only
                                                // a SecurityException reaches the catch and is
                                                // logged.
                                                file.delete();
                                            } catch (SecurityException e) {
                                                Log.e("DELETE_FILE", "Failed to delete JSON file with portal calibrations");
                                            }

                                            // With a context the flag is cleared at once. Without
                                            // one, calibrationsSent defers this step to onDestroy.
                                            if (getContext() != null) {
                                                Map<String, Boolean> calibrationsByProject = SharedPrefUtils.getNewPortalCalibrations(getContext());
                                                if (calibrationsByProject.get(project.getName()) != null) {
                                                    calibrationsByProject.remove(project.getName());
                                                }
                                                SharedPrefUtils.saveNewPortalCalibration(getContext(), calibrationsByProject);
                                            } else {
                                                calibrationsSent = true;
                                            }

                                            // Hides the send item on the menu instance captured
                                            // when the listener was attached.
                                            sendCalibrationsItem.setVisible(false);

                                            // The in-memory list and counters are cleared to match
                                            // the deleted file, so a portal tapped next receives
                                            // an empty list.
                                            calibrationList = new ArrayList<>();
                                            for (Portal portal : project.getPortals()) {
                                                portal.setCalibrationCounter(0);
                                            }
                                            // A new adapter is set so the rows redraw with the
                                            // zeroed counters, while the list is still shown.
                                            if (getView() != null) {
                                                adapter = new PortalListAdapter(getContext(), android.R.id.text1, project.getPortals());
                                                portalListView.setAdapter(adapter);
                                            }

                                            // The dialog is dismissed only if it is still up,
                                            // since the user may have cancelled or dismissed it.
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            if (getContext() != null && getActivity() != null)
                                                Toast.makeText(getContext(), R.string.calibrations_upload_successful, Toast.LENGTH_SHORT).show();
                                        } else if (TransferState.FAILED == state) {
                                            // A failed transfer shows the connectivity alert.
                                            failedSendingCalibrations(R.string.no_connectivity_calibrations);
                                        }

                                    }

                                    // Progress is not reported because the dialog is
                                    // indeterminate.
                                    @Override
                                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                    }

                                    @Override
                                    public void onError(int id, Exception ex) {
                                        // Transfer errors show the same alert as a FAILED state.
                                        failedSendingCalibrations(R.string.no_connectivity_calibrations);
                                    }
                                });
                            } else {
                                // The text was read earlier, but the file no longer exists, so an
                                // internal-failure alert is shown.
                                failedSendingCalibrations(R.string.calibration_fail_internal);
                            }
                        }
                    } else {
                        // No file content was read when the view was built, so nothing is
                        // uploaded.
                        failedSendingCalibrations(R.string.calibration_fail_internal);
                    }

                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    /**
     * Clears this project's preference flag when an upload completed while no context was
     * available. It runs only if a context is available now.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (calibrationsSent && getContext() != null) {
            Map<String, Boolean> calibrationsByProject = SharedPrefUtils.getNewPortalCalibrations(getContext());
            if (calibrationsByProject.get(project.getName()) != null) {
                calibrationsByProject.remove(project.getName());
            }
            SharedPrefUtils.saveNewPortalCalibration(getContext(), calibrationsByProject);
        }
    }

    /**
     * Dismisses any open failure alert and drops the reference, so a later failure builds a new
     * one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Registers this fragment as the activity's back listener once the view exists.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setOnBackPressedListener(this);
    }

    /**
     * Called with a string resource for the alert text. It dismisses the progress dialog first,
     * then builds the alert through runOnUiThread so it is created on the main thread whichever
     * thread calls. The alert is kept in alertDialog so onPause can dismiss it.
     */
    private void failedSendingCalibrations(final int alertMessage) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A transfer can end after the fragment has left its activity; there is no alert then.
        if (getActivity() == null)
            return;

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.failed_calibrations_title)
                        .setMessage(alertMessage)
                        .setCancelable(true)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK only closes the alert; no further action follows.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
            }
        });
    }
}
