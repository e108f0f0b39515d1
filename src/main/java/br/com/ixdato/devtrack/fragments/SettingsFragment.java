/*
 * Settings screen that shows the app version. When it is created it sets the activity's title,
 * checks the drawer item and resets the navigation icon. Once its view exists it registers itself
 * as the activity's back handler, so Back swaps in the project list.
 */
package br.com.ixdato.devtrack.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.activities.MainActivity;
import br.com.ixdato.devtrack.interfaces.OnBackPressedListener;

/**
 * Shows the app version, taken from the "version" argument or, when opened without arguments,
 * from the package info. Back goes to the project list.
 */
public class SettingsFragment extends Fragment implements OnBackPressedListener {

    private MainActivity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, since the fields and methods used below belong to it.
        activity = (MainActivity) getActivity();
        activity.setTitle(R.string.settings);
        activity.navigationView.getMenu().findItem(R.id.settings).setChecked(true);
        activity.resetNavigationIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View basicView = inflater.inflate(R.layout.settings_layout, container, false);
        String version = null;
        // If arguments exist but lack "version", version stays null and there is no fallback to
        // the package info, so the label keeps its layout text.
        if (getArguments() != null) {
            version = getArguments().getString("version");
        } else {
            try {
                // Reads versionName from this app's own package. If the lookup throws
                // NameNotFoundException, version stays null and the label is left unset.
                version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (version != null) {
            ((TextView) basicView.findViewById(R.id.version)).setText(getString(R.string.labelVersion) + version);
        }
        return basicView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here rather than in onCreate, so Back is handled only once the screen's view
        // is in place.
        activity.setOnBackPressedListener(this);
    }

    @Override
    public void executeBack() {
        // Once the fragment is detached, getActivity is null and Back does nothing here.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new ProjectListFragment(), "projectListTag").commit();
        }
    }
}
