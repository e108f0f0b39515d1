package br.com.ixdato.devtrack.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.adapter.ScannerListAdapter;
import br.com.ixdato.devtrack.models.Scanner;
import br.com.ixdato.devtrack.utils.NestedScrollingList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Page 0 of the device list: the project's scanners with their MQTT status, and the entry into
 * the configuration wizard without a preselected scanner.
 */
public class ScannerListFragment extends Fragment {
    private ScannerListAdapter adapter;
    private TextView emptyList;
    private TextView connectionStatus;
    /**
     * Kept so onResume can show a status set before the view existed.
     */
    private String lastConnectedMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View basicView = inflater.inflate(R.layout.scanner_list_layout, container, false);
        DeviceListFragment deviceListFragment = (DeviceListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("deviceListTag");

        emptyList = basicView.findViewById(R.id.emptyList);
        emptyList.setText(R.string.no_scanners_in_project);
        connectionStatus = basicView.findViewById(R.id.scanning);

        adapter = new ScannerListAdapter(getContext(), android.R.id.text1, new ArrayList<Scanner>());
        NestedScrollingList scannerListView = basicView.findViewById(R.id.list);
        scannerListView.setNestedScrollingEnabled(true);
        scannerListView.setAdapter(adapter);
        scannerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScannerInfoFragment fragment = new ScannerInfoFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("scanner", adapter.getItem(position));
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "scannerInfoTag").commit();
            }
        });

        basicView.findViewById(R.id.wizardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wizard's dialogs find it by this tag.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ConfigWizardFragment(), "configWizardTag").commit();
            }
        });

        refresh(deviceListFragment.project.getScanners());
        return basicView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setConnected(lastConnectedMessage);
    }

    /**
     * The caller passes the project's own list, so the adapter gets a sorted copy: clearing the
     * adapter must not empty the project. Ignored until the view exists; onCreateView reads the
     * project again.
     */
    public void refresh(ArrayList<Scanner> scanners) {
        if (adapter != null) {
            ArrayList<Scanner> scannerList = new ArrayList<>(scanners);
            // Named scanners first, by name, then the others by id.
            Collections.sort(scannerList, new Comparator<Scanner>() {
                @Override
                public int compare(Scanner lhs, Scanner rhs) {
                    boolean lhsNamed = lhs.getFriendlyName() != null && !lhs.getFriendlyName().isEmpty();
                    boolean rhsNamed = rhs.getFriendlyName() != null && !rhs.getFriendlyName().isEmpty();
                    return lhsNamed && rhsNamed ? lhs.getFriendlyName().compareTo(rhs.getFriendlyName()) :
                            lhsNamed ? -1 : rhsNamed ? 1 : lhs.getId().compareTo(rhs.getId());
                }
            });
            emptyList.setVisibility(scannerList.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.clear();
            adapter.addAll(scannerList);
        }
    }

    /**
     * Shows the MQTT connection status; null hides it.
     */
    public void setConnected(String message) {
        lastConnectedMessage = message;
        if (connectionStatus != null) {
            connectionStatus.setVisibility(message != null ? View.VISIBLE : View.GONE);
            connectionStatus.setText(message);
        }
    }
}
