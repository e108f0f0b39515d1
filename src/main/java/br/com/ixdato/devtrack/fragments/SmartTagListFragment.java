/*
 * Lists the smart tags of the current project and lets the user narrow the list by a text search
 * and a minimum RSSI, and tapping an item opens its detail fragment. smartTagList keeps the
 * unfiltered tags; the search watcher, the seek bar listener and refresh() each derive a filtered
 * list from it and pass it to orderTagsByRanged, which clears and refills the adapter. refresh()
 * can be called from outside with new tags and does nothing until onCreateView has built the
 * adapter. setScanning caches its arguments so onResume can reapply them once the views exist.
 */
package br.com.ixdato.devtrack.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.adapter.SmartTagListAdapter;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.models.SmartTag;
import br.com.ixdato.devtrack.utils.NestedScrollingList;
import br.com.ixdato.devtrack.utils.ParserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Define uma lista de smartTags
 */
public class SmartTagListFragment extends Fragment {
    private TextView emptyList;
    private NestedScrollingList smartTagListView;
    private SmartTagListAdapter adapter;
    /**
     * Unfiltered copy of the tags; every filter reads from it, and refresh() replaces it with a
     * fresh copy of what it receives.
     */
    private ArrayList<SmartTag> smartTagList;
    private TextView scanning;
    private EditText searchView;
    private SeekBar rssiFilter;
    /**
     * Minimum RSSI in dBm a tag needs to be listed, or SmartTag.NO_RSSI when the threshold is off;
     * it is set from the seek bar progress.
     */
    private int rssi = SmartTag.NO_RSSI;
    /**
     * Cached with lastScanningMessage so that a setScanning call made before the view exists is
     * still shown when onResume runs.
     */
    private Boolean lastScanningState = false;
    private String lastScanningMessage = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View basicView = inflater.inflate(R.layout.device_list_layout, container, false);
        // The project comes from the fragment registered under "deviceListTag", so that fragment
        // must already be in the manager when this view is created.
        DeviceListFragment deviceListFragment = (DeviceListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("deviceListTag");
        Project currentProject = deviceListFragment.project;

        smartTagList = new ArrayList<>();
        smartTagList.addAll(currentProject.getSmartTags());

        emptyList = basicView.findViewById(R.id.emptyList);
        emptyList.setText(R.string.no_smart_tags_in_project);
        // Only turned visible here, for a project with no tags; refresh() later switches it either
        // way.
        if (smartTagList.size() == 0) {
            emptyList.setVisibility(View.VISIBLE);
        }

        // A second list goes to the adapter, so clearing and refilling the adapter never touches
        // smartTagList.
        ArrayList<SmartTag> smartTags = new ArrayList<>();
        smartTags.addAll(currentProject.getSmartTags());
        sortByName(smartTags);

        adapter = new SmartTagListAdapter(this.getContext(), android.R.id.text1, smartTags);
        smartTagListView = basicView.findViewById(R.id.list);
        smartTagListView.setNestedScrollingEnabled(true);
        smartTagListView.setAdapter(adapter);

        smartTagListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SmartTagInfoFragment smartTagInfoFragment = new SmartTagInfoFragment();
                        Bundle bundle = new Bundle();
                        // getItem reads the adapter's current filtered and sorted contents, so the
                        // position matches the row the user tapped.
                        bundle.putParcelable("smartTag", adapter.getItem(position));
                        smartTagInfoFragment.setArguments(bundle);
                        // The detail fragment replaces this one in content_frame, and refresh() on
                        // this instance then has no visible effect.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, smartTagInfoFragment, "smartTagInfoTag").commit();
                    }
                }
        );

        //Encontrado o textview para a mensagem de scanning
        scanning = basicView.findViewById(R.id.scanning);


        //Código para controlar a área de filtros
        final LinearLayout filterLayout = basicView.findViewById(R.id.specificFilterLayout);
        final ImageView dropDown = basicView.findViewById(R.id.dropDownFilter);

        //Controlando a exibição dos parâmetros de pesquisa
        LinearLayout parametersLayout = basicView.findViewById(R.id.parametersLayout);
        final ImageView clearAll = basicView.findViewById(R.id.clearAll);
        parametersLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap toggles the filter area and swaps the arrow icon to match its
                        // state.
                        if (filterLayout.getVisibility() == View.VISIBLE) {
                            dropDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_drop_down, null));
                            filterLayout.setVisibility(View.GONE);
                        } else {
                            dropDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_drop_up, null));
                            filterLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );

        //Encontrando o texto de parâmetro mantido
        final TextView searchParameters = basicView.findViewById(R.id.searchParameter);
        //Mostrando cada mudança no EditText ao usuário
        searchView = basicView.findViewById(R.id.searchView);
        searchView.addTextChangedListener(
                new TextWatcher() {
                    //Não vamos usar este método
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    //Não vamos usar este método
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        ArrayList<SmartTag> smartTags = new ArrayList<>();

                        // A non-empty query filters the full list; an empty one restores every tag
                        // and hides clearAll only when the RSSI threshold is also off.
                        if (s.length() > 0) {
                            searchParameters.setText("\"" + s.toString() + "\"");
                            smartTags = searchInTags(s.toString().toLowerCase(), smartTagList);
                            clearAll.setVisibility(View.VISIBLE);
                        } else {
                            searchParameters.setText("");
                            smartTags.addAll(smartTagList);
                            if (rssi == SmartTag.NO_RSSI) {
                                clearAll.setVisibility(View.GONE);
                            }
                        }

                        // The RSSI threshold and the ordering are applied after the text search,
                        // so both filters combine.
                        orderTagsByRanged(smartTags);
                    }
                }
        );

        //Configurando o filtro pelo rssi
        final TextView rssiParameter = basicView.findViewById(R.id.rssiParameter);
        final TextView rssiText = basicView.findViewById(R.id.rssiText);
        rssiFilter = basicView.findViewById(R.id.rssiFilter);
        // Progress runs from 0 to 60, and 60 is reserved for "any RSSI".
        rssiFilter.setMax(60);
        rssiFilter.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress p maps to a threshold of -40 - p dBm: for example, 0 gives -40,
                        // 30 gives -70 and 59 gives -99.
                        if (progress != 60) {
                            // The threshold and labels change here; the list is rebuilt with it
                            // below.
                            rssi = -40 - progress;
                            rssiText.setText(rssi + "dBm");
                            rssiParameter.setText(rssi + "dBm");
                            clearAll.setVisibility(View.VISIBLE);
                        } else {
                            rssi = SmartTag.NO_RSSI;
                            rssiParameter.setText("");
                            rssiText.setText(getString(R.string.any));

                            // clearAll stays visible while a text query remains.
                            if (searchView.getText().length() == 0) {
                                clearAll.setVisibility(View.GONE);
                            }
                        }
                        // refresh() reapplies the current text query as well, so moving the seek
                        // bar keeps the search result.
                        refresh(smartTagList);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );

        //Configurando o botão para limpar a pesquisa por texto
        ImageView clearSearch = basicView.findViewById(R.id.clearSearch);
        clearSearch.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting empty text fires afterTextChanged, which restores the list and
                        // clears the label.
                        searchView.setText("");
                    }
                }
        );

        //Configurando o botão para limpar a pesquisa por rssi
        ImageView clearRssi = basicView.findViewById(R.id.clearRssi);
        clearRssi.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moving to 60 fires onProgressChanged, which turns the threshold off;
                        // nothing fires if the progress is already 60.
                        rssiFilter.setProgress(60);
                    }
                }
        );

        //Configurando o botão para limpar todos os filtros
        clearAll.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both resets run through the same listeners as the individual clear
                        // buttons.
                        searchView.setText("");
                        rssiFilter.setProgress(60);
                    }
                }
        );


        return basicView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setScanning(lastScanningState, lastScanningMessage);
    }

    /**
     * Stores a copy of the given tags as the new unfiltered list, reapplies any text query and
     * then the RSSI ordering. The empty message depends on the unfiltered count, so a search that
     * matches nothing leaves it hidden.
     */
    public void refresh(ArrayList<SmartTag> smartTags) {
        if (adapter != null) {
            smartTagList = new ArrayList<>();
            smartTagList.addAll(smartTags);

            if (searchView.getText().length() > 0) {
                smartTags = searchInTags(searchView.getText().toString().toLowerCase(), smartTags);
            }

            if (smartTagList.size() == 0) {
                emptyList.setVisibility(View.VISIBLE);
            } else {
                emptyList.setVisibility(View.GONE);
            }

            orderTagsByRanged(smartTags);
        }
    }

    public void setScanning(boolean scanning, String message) {
        lastScanningState = scanning;
        lastScanningMessage = message;

        // The views are created in onCreateView, so a call that comes before it only updates the
        // cache.
        if (this.scanning != null) {
            if (scanning) {
                this.scanning.setVisibility(View.VISIBLE);
                this.scanning.setText(message);
            } else {
                this.scanning.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For each tag, builds a lowercase string from the cleaned MAC, the friendly name if present
     * and the id, joined by spaces, and keeps the tag if the query is a substring of it. The query
     * must already be lowercase, and because of the spaces a query such as "ab 12" can match
     * across two fields.
     */
    private ArrayList<SmartTag> searchInTags(String query, ArrayList<SmartTag> smartTags) {
        ArrayList<SmartTag> foundSmartTags = new ArrayList<>();

        if (smartTags.size() > 0) {
            for (SmartTag smartTag : smartTags) {
                //Buscando pelo MAC, pelo nome e pelo id
                String searchString = ParserUtils.cleanMacAddress(smartTag.getMacBle()).toLowerCase();

                if (smartTag.getFriendlyName() != null) {
                    searchString = searchString + " " + smartTag.getFriendlyName().toLowerCase();
                }

                searchString = searchString + " " + smartTag.getId().toLowerCase();
                if (searchString.contains(query)) {
                    foundSmartTags.add(smartTag);
                }
            }
        }

        return foundSmartTags;
    }

    /**
     * With a threshold, tags with an unknown RSSI or one below it are dropped: at -70, a tag at
     * -65 stays and one at -80 is dropped. The rest are sorted strongest first. Collections.sort
     * is stable, so tags with equal RSSI keep the name order from sortByName.
     */
    private void orderTagsByRanged(ArrayList<SmartTag> smartTags) {
        ArrayList<SmartTag> rangedSmartTags = new ArrayList<>();
        if (rssi != SmartTag.NO_RSSI) {
            for (SmartTag smartTag : smartTags) {
                if (smartTag.getRssi() != SmartTag.NO_RSSI) {
                    if (smartTag.getRssi() >= rssi) {
                        rangedSmartTags.add(smartTag);
                    }
                }
            }
            sortByName(rangedSmartTags);
            Collections.sort(rangedSmartTags, new Comparator<SmartTag>() {
                @Override
                public int compare(SmartTag lhs, SmartTag rhs) {
                    return lhs.getRssi() > rhs.getRssi() ? -1 : (rhs.getRssi() > lhs.getRssi()) ? 1 : 0;
                }
            });

            adapter.clear();
            adapter.addAll(rangedSmartTags);
        } else {
            // Without a threshold the passed list is sorted in place: tags with a positive time to
            // live come first, and within each group the name order is kept.
            sortByName(smartTags);
            Collections.sort(smartTags, new Comparator<SmartTag>() {
                @Override
                public int compare(SmartTag lhs, SmartTag rhs) {
                    return (lhs.getTimeToLive() > 0 && rhs.getTimeToLive() == 0) ? -1 :
                            (lhs.getTimeToLive() == 0 && rhs.getTimeToLive() > 0) ? 1 : 0;
                }
            });
            adapter.clear();
            adapter.addAll(smartTags);
        }
    }

    /**
     * Names are compared with String.compareTo, which is case-sensitive: "Zeta" sorts before
     * "alpha". An empty name counts as no name.
     */
    private void sortByName(ArrayList<SmartTag> smartTags) {
        //Coloca primeiro as SmartTags com nome, por ordem alfabética, e em seguida as sem nome, ordenadas pelo id
        Collections.sort(smartTags, new Comparator<SmartTag>() {
            @Override
            public int compare(SmartTag lhs, SmartTag rhs) {
                return ((lhs.getFriendlyName() != null && !lhs.getFriendlyName().isEmpty()) && (rhs.getFriendlyName() != null && !rhs.getFriendlyName().isEmpty())) ? lhs.getFriendlyName().compareTo(rhs.getFriendlyName()) :
                        ((lhs.getFriendlyName() != null && !lhs.getFriendlyName().isEmpty())) ? -1 :
                                ((rhs.getFriendlyName() != null && !rhs.getFriendlyName().isEmpty())) ? 1 : lhs.getId().compareTo(rhs.getId());
            }
        });
    }
}
