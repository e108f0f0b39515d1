/*
 * Hosts the four-step portal calibration flow (direction, distance, duration, timer) in a
 * non-swipeable pager driven by bottom previous and next buttons and the back key. Child steps
 * find this fragment by PORTAL_CALIBRATION_TAG and call back through OnDirectionSelectedListener
 * and CalibrationStatusListener: a direction must be chosen before paging opens, and the timer
 * step locks navigation while it runs. When timing ends, the new calibration is appended to the
 * list received in the arguments, the whole list is written as a JSON array to a per-project file,
 * a per-project flag is set in shared preferences, and the portal list is shown again.
 */
package br.com.ixdato.devtrack.fragments.PortalCalibrationFragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.adapter.PagerAdapter;
import br.com.ixdato.devtrack.fragments.PortalListFragment;
import br.com.ixdato.devtrack.interfaces.CalibrationStatusListener;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;
import br.com.ixdato.devtrack.interfaces.OnDirectionSelectedListener;
import br.com.ixdato.devtrack.models.Portal;
import br.com.ixdato.devtrack.models.PortalCalibration;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.utils.CustomEventViewPager;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

public class PortalCalibrationFragment extends Fragment implements OnBackPressedListener, OnDirectionSelectedListener, CalibrationStatusListener {

    /**
     * Index of the page the pager shows, 0 to 3; kept in step by onPageSelected and read by the
     * previous, next and back handlers.
     */
    private int currentStep = 0;
    private MainActivity activity;
    private Project project;
    /**
     * True only when a calibration was saved while no context was available to set the preference
     * flag; onDestroy sets the flag then.
     */
    private Boolean hasNewCalibration = false;
    /**
     * Null until the user picks a direction, then true for entering and false for exiting; null
     * blocks the next button at step 0 and makes finishedCalibrating report failure.
     */
    private Boolean isEntering = null;
    /**
     * Set through isCalibrating while the timer runs; it makes executeBack ignore the back key and
     * the toolbar arrow.
     */
    private Boolean isCalibrating = false;
    private CustomEventViewPager viewPager;
    public Portal portal;
    private MenuItem previousButton;
    private MenuItem nextButton;
    /**
     * Calibrations handed in through the arguments; finishedCalibrating appends to this list and
     * writes all of its entries to the file.
     */
    private ArrayList<PortalCalibration> calibrationList;
    public static final String PORTAL_CALIBRATION_TAG = "portalCalibrationTag";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(getString(R.string.portal_calibration));
        activity = (MainActivity) getActivity();
        project = activity.getSelectedProject();
        Toolbar toolbar = activity.getToolbar();

        // With no arguments, neither portal nor calibrationList is assigned here, while the
        // direction step and finishedCalibrating read both.
        if (getArguments() != null && !getArguments().isEmpty()) {
            if (getArguments().containsKey("portal")) {
                portal = getArguments().getParcelable("portal");
            }
            if (getArguments().containsKey("calibrationList")) {
                calibrationList = getArguments().getParcelableArrayList("calibrationList");
            } else {
                calibrationList = new ArrayList<>();
            }
        }

        // Changes the toolbar button to a back arrow and sets its behavior to executeBack
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
            // The toolbar arrow goes through the same executeBack as the back key, so it is also
            // ignored while the timer runs.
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
        final View basicView = inflater.inflate(R.layout.portal_calibration_layout, container, false);

        // Easy way to access bottom menu buttons
        final BottomNavigationView bottomNavView = basicView.findViewById(R.id.bottomNavigation);
        Menu menu = bottomNavView.getMenu();
        // The first menu item is previous and the second is next; clicks are matched by id, but
        // enabling and disabling rely on these positions.
        previousButton = menu.getItem(0);
        nextButton = menu.getItem(1);

        // Initialize view pager and disable swiping
        viewPager = basicView.findViewById(R.id.view_pager);
        // Paging stays off until selectedDirection turns it on, so the user cannot leave the
        // direction step by swiping.
        viewPager.setPagingEnabled(false);

        // The order added here fixes the page indices the rest of the class relies on: 0
        // direction, 1 distance, 2 duration, 3 timer.
        List<Fragment> listFragments = new ArrayList<>();
        List<String> listFragmentNames = new ArrayList<>();

        // Creates the calibration fragments and adds them to the list of fragments

        Fragment directionFragment = new PortalCalibrationDirectionFragment();
        listFragments.add(directionFragment);
        listFragmentNames.add("DIRECTION");

        Fragment distanceFragment = new PortalCalibrationDistanceFragment();
        listFragments.add(distanceFragment);
        listFragmentNames.add("DISTANCE");

        Fragment durationFragment = new PortalCalibrationDurationFragment();
        listFragments.add(durationFragment);
        listFragmentNames.add("DURATION");

        Fragment timerFragment = new PortalCalibrationTimerFragment();
        listFragments.add(timerFragment);
        listFragmentNames.add("TIMER");

        // Sets adapters
        PagerAdapter pagerAdapter = new PagerAdapter(getActivity().getSupportFragmentManager(), listFragments, listFragmentNames);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentStep = position;

                // Disables next button if in the last step
                if (position == 3) {
                    nextButton.setEnabled(false);
                } else {
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // Sets up the circle indicator for the pager
        CircleIndicator progress = basicView.findViewById(R.id.progress);
        progress.setViewPager(viewPager);

        // Handles click events from the bottom button menu (next and previous only)
        bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.previousButton:

                        // Goes back up the hierarchy chain if is at the first step or just changes the current step
                        if (currentStep == 0) {
                            goToPreviousFragment();
                        } else {
                            viewPager.setCurrentItem(currentStep - 1);
                        }
                        break;
                    case R.id.nextButton:
                        // Moving past step 0 needs a direction; on the timer step next does
                        // nothing.
                        if (currentStep == 0 && isEntering == null) {
                            Toast.makeText(activity, R.string.choose_direction, Toast.LENGTH_SHORT).show();
                        } else {
                            if (currentStep != 3) {
                                viewPager.setCurrentItem(currentStep + 1);
                            }
                        }

                        break;
                }

                // Returning false keeps BottomNavigationView from marking either button as
                // selected, so both act like plain buttons.
                return false;
            }
        });
        return basicView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered once the view exists, so the activity routes back presses to executeBack,
        // which uses viewPager.
        activity.setOnBackPressedListener(this);
    }

    // Fragment specific implementation of back button behavior
    @Override
    public void executeBack() {
        if (!isCalibrating) {
            if (currentStep == 0) {
                goToPreviousFragment();
            } else {
                viewPager.setCurrentItem(currentStep - 1);
            }
        }
    }

    private void goToPreviousFragment() {
        // Replaces the calibration flow in content_frame with a new portal list under
        // portalListTag, without adding to the back stack.
        PortalListFragment fragment = new PortalListFragment();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment, "portalListTag").commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Sets the calibration flag to true if there was no context when the last calibration was processed
        if (hasNewCalibration && getContext() != null) {
            Map<String, Boolean> calibrationMap = SharedPrefUtils.getNewPortalCalibrations(getContext());
            calibrationMap.put(project.getName(), true);
            SharedPrefUtils.saveNewPortalCalibration(getContext(), calibrationMap);
        }
    }

    public Portal getPortal() {
        return portal;
    }

    public Boolean getPreviousDirection() {
        return isEntering;
    }

    // Set portal direction. Used in order to check throughout the fragments
    @Override
    public void selectedDirection(Boolean entering) {
        isEntering = entering;
        // Choosing a direction unlocks paging and jumps straight to the distance step at index 1.
        viewPager.setPagingEnabled(true);
        viewPager.setCurrentItem(1);
    }

    @Override
    public void isCalibrating(boolean isCalibrating) {
        this.isCalibrating = isCalibrating;

        // While timing, previous and paging are blocked; next is already disabled on the timer
        // page, so no navigation is left.
        if (isCalibrating) {
            previousButton.setEnabled(false);
            viewPager.setPagingEnabled(false);
        } else {
            previousButton.setEnabled(true);
            viewPager.setPagingEnabled(true);
        }
    }

    @Override
    public void finishedCalibrating(Date startTime) {
        Date endTime = new Date();
        // A calibration is saved only when a direction is set and the timer step supplied a start
        // time; otherwise the failure toast is shown.
        if (isEntering != null && startTime != null) {

            // If the app files directory is missing and cannot be created, nothing is saved and
            // the user is returned to the portal list.
            File path = getActivity().getFilesDir();
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    Toast.makeText(getContext(), R.string.failed_to_save_calibration, Toast.LENGTH_LONG).show();
                    goToPreviousFragment();
                    return;
                }
            }

            // One file per project name; opening the writer with append false replaces its content
            // with the full list on every save.
            File textFile = new File(path + "/" + project.getName() + "_calibrations.json");

            try (FileWriter writer = new FileWriter(textFile, false)) {
                PortalCalibration portalCalibration = new PortalCalibration();
                portalCalibration.setProjectId(project.getUrl());
                portalCalibration.setPortalId(portal.getId());
                portalCalibration.setEntering(isEntering);
                portalCalibration.setStartTimestamp(startTime);
                portalCalibration.setEndTimestamp(endTime);

                // The new entry joins the calibrations passed in, so the file holds the earlier
                // ones plus this one.
                calibrationList.add(portalCalibration);
                // Builds the JSON array text by hand: with entries A and B, counter 1 differs from
                // size 2 so a comma follows A, and counter 2 equals size so none follows B, giving
                // [A,B]. The list is never empty here because of the add above.
                String portalCalibrationArray = "[";
                int counter = 1;
                for (PortalCalibration calibration : calibrationList) {

                    ObjectMapper mapper = new ObjectMapper();
                    String serializedPortalCalibration = mapper.writeValueAsString(calibration);
                    portalCalibrationArray += serializedPortalCalibration;
                    if (counter != calibrationList.size()) {
                        portalCalibrationArray += ",";
                    }
                    counter += 1;
                }
                portalCalibrationArray += "]";
                writer.write(portalCalibrationArray);
                writer.flush();

            } catch (IOException e) {
                // Any write or serialization failure lands here; the preference flag is left unset
                // and the user returns to the portal list.
                Toast.makeText(getContext(), R.string.failed_to_save_calibration, Toast.LENGTH_LONG).show();
                goToPreviousFragment();
                return;
            }

            // Sets the calibration flag to true
            if (getContext() != null) {
                Map<String, Boolean> calibrationMap = SharedPrefUtils.getNewPortalCalibrations(getContext());
                calibrationMap.put(project.getName(), true);
                SharedPrefUtils.saveNewPortalCalibration(getContext(), calibrationMap);
            } else {
                hasNewCalibration = true;
            }
            Toast.makeText(getContext(), R.string.calibration_successful, Toast.LENGTH_SHORT).show();
            goToPreviousFragment();
        } else {
            Toast.makeText(getContext(), R.string.portal_calibration_failed, Toast.LENGTH_LONG).show();
            goToPreviousFragment();
        }
    }
}
