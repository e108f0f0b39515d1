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
import br.com.ixdato.devtrack.adapter.BeaconListAdapter;
import br.com.ixdato.devtrack.models.Beacon;
import br.com.ixdato.devtrack.models.Project;
import br.com.ixdato.devtrack.models.SmartTag;
import br.com.ixdato.devtrack.utils.NestedScrollingList;
import br.com.ixdato.devtrack.utils.ParserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BeaconListFragment extends Fragment {

    private NestedScrollingList beaconListView;

    private TextView emptyList;

    private TextView scanning;

    private SeekBar rssiFilter;

    private EditText searchView;

    private BeaconListAdapter adapter;

    private ArrayList<Beacon> beaconList;

    /**
     * Sentinel for "no RSSI filter". Seek bar position 60 sets it, and both clear-button checks
     * compare against it.
     */
    private int rssi = SmartTag.NO_RSSI;

    private Boolean lastScanningState = false;

    private String lastScanningMessage = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View basicView = inflater.inflate(R.layout.device_list_layout, container, false);
        // The host must already hold a DeviceListFragment tagged "deviceListTag", because its
        // project is read directly here.
        final DeviceListFragment deviceListFragment = (DeviceListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("deviceListTag");
        Project currentProject = deviceListFragment.project;
        //instancio a lista de beacons
        beaconList = new ArrayList<>();
        // Unfiltered source list. Every search runs against this list, never against what the
        // adapter currently shows.
        beaconList.addAll(currentProject.getBeacons());
        //preencho o texto do empty list
        emptyList = basicView.findViewById(R.id.emptyList);
        emptyList.setText(R.string.no_beacons_in_project);
        //se a lista de beacons for vazia, mudo a visibilidade do empty list
        if (beaconList.size() == 0) {
            emptyList.setVisibility(View.VISIBLE);
        }
        //faço a ordenação pelo nome
        ArrayList<Beacon> beacons = new ArrayList<>();
        // A second copy, so sorting the adapter's list never reorders beaconList.
        beacons.addAll(currentProject.getBeacons());
        sortByName(beacons);
        //inicializo o adapter e preencho com os beacons
        adapter = new BeaconListAdapter(getContext(), android.R.id.text1, beacons);
        beaconListView = basicView.findViewById(R.id.list);
        beaconListView.setNestedScrollingEnabled(true);
        beaconListView.setAdapter(adapter);
        /** define o clique da lista de beacons*/
        beaconListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BeaconInfoFragment fragment = new BeaconInfoFragment();
                Bundle bundle = new Bundle();
                // Reads from the adapter, not beaconList, so the position matches the filtered,
                // sorted order on screen.
                bundle.putParcelable("beacon", adapter.getItem(position));
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "beaconInfoTag").commit();
            }
        });
        //pega o TextView do cabeçalho que diz que esta escaneando
        scanning = basicView.findViewById(R.id.scanning);
        final LinearLayout filterLayout = basicView.findViewById(R.id.specificFilterLayout);
        final ImageView dropDown = basicView.findViewById(R.id.dropDownFilter);
        final LinearLayout parametersLayout = basicView.findViewById(R.id.parametersLayout);
        final ImageView clearAll = basicView.findViewById(R.id.clearAll);
        //define o clique da linha dos parametros, ou seja, ao clicar veremos a barra de filtragem especifica e a search view
        parametersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterLayout.getVisibility() == View.VISIBLE) {
                    dropDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_drop_down, null));
                    filterLayout.setVisibility(View.GONE);
                } else {
                    dropDown.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_drop_up, null));
                    filterLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        //pega o TextView da linha dos parametros que vai mostrar os parametros de busca de cada filtro
        final TextView searchParameters = basicView.findViewById(R.id.searchParameter);
        //pega o EditText e atribui o TextWatcher
        searchView = basicView.findViewById(R.id.searchView);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ArrayList<Beacon> beacons = new ArrayList<>();
                //verifico se o texto tem algo, se tiver atribuo este valor ao filtro entre aspas e chamo a função de procurar o valor
                //nos beacons da lista original
                if (s.length() > 0) {
                    searchParameters.setText("\"" + s.toString() + "\"");
                    // Lowercasing the query here is required because searchInBeacons lowercases
                    // only the beacon fields.
                    beacons = searchInBeacons(s.toString().toLowerCase(), beaconList);
                    clearAll.setVisibility(View.VISIBLE);
                } else {
                    //senão eu removo o texto do filtro e uso todos os beacons da lista
                    searchParameters.setText("");
                    // Copy rather than reuse, so the sorting in orderBeaconsByRanged does not
                    // reorder beaconList.
                    beacons.addAll(beaconList);
                    // The clear-all icon stays visible while the RSSI filter is still active.
                    if (rssi == SmartTag.NO_RSSI) {
                        clearAll.setVisibility(View.GONE);
                    }
                }
                //após a filtragem, eu ordeno os beacons, removo todos os itens do adapter e atribuo os filtrados
                orderBeaconsByRanged(beacons);
            }
        });
        //pega o TextView da linha dos parametros que vai mostrar os parametros de filtro de rssi
        final TextView rssiParameter = basicView.findViewById(R.id.rssiParameter);
        //pega o TextView que vai mostrar os valores de rssi
        final TextView rssiText = basicView.findViewById(R.id.rssiText);
        //pega o SeekBar e atribui o OnSeekBarChangeListener para objetos de SeekBar
        rssiFilter = basicView.findViewById(R.id.rssiFilter);
        // Progress 0..59 maps to -40..-99 dBm (e.g. 20 gives -60 dBm). The extra step at 60 means
        // "any".
        rssiFilter.setMax(60);
        rssiFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //se o progresso for diferente de 60, eu removo 40 do valor de progresso para ficar na escala correta de -40
                //até -100
                if (progress != 60) {
                    // Example: progress 0 gives -40 dBm, the strictest setting; 59 gives -99 dBm.
                    rssi = -40 - progress;
                    rssiText.setText(rssi + "dBm");
                    rssiParameter.setText(rssi + "dBm");
                    clearAll.setVisibility(View.VISIBLE);
                } else {
                    //senão eu defino um valor fora de escala para o rssi como -1000, removo o parametro do filtro e mostro que qualquer valor é aceito
                    rssi = SmartTag.NO_RSSI;
                    rssiParameter.setText("");
                    rssiText.setText(getString(R.string.any));
                    // Hide clear-all only when the text search is also empty, mirroring the check
                    // in afterTextChanged.
                    if (searchView.getText().length() == 0) {
                        clearAll.setVisibility(View.GONE);
                    }
                }
                refresh(beaconList);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //pega a imagem de limpar a searchView
        ImageView clearSearch = basicView.findViewById(R.id.clearSearch);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setText("");
            }
        });
        //pega a imagem de limpar o filtro de rssi
        ImageView clearRssi = basicView.findViewById(R.id.clearRssi);
        clearRssi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 60 fires onProgressChanged, which resets rssi to the sentinel.
                rssiFilter.setProgress(60);
            }
        });
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both resets go through the listeners, so the labels and clear-all visibility
                // update there.
                searchView.setText("");
                rssiFilter.setProgress(60);
            }
        });
        return basicView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setScanning may be called before the view exists. The stored state is reapplied once the
        // views are available.
        setScanning(lastScanningState, lastScanningMessage);
    }

    /**
     * Função que faz a atualização da listView.
     */
    public void refresh(ArrayList<Beacon> beacons) {
        // Calls made before onCreateView are dropped entirely; beaconList is not updated either.
        if (adapter != null) {
            beaconList = new ArrayList<>();
            beaconList.addAll(beacons);
            // The current search text is reapplied, so new data respects the active filter.
            if (searchView.getText().length() > 0) {
                //filtro a lista com o valor definido
                beacons = searchInBeacons(searchView.getText().toString().toLowerCase(), beacons);
            }
            //Se o tamanho da lista original for zero/vazia, torna o elemento empty list visivel
            if (beaconList.size() == 0) {
                //Mostra o empty list
                emptyList.setVisibility(View.VISIBLE);
            } else {
                //Esconde o empty list
                emptyList.setVisibility(View.GONE);
            }
            orderBeaconsByRanged(beacons);
        }
    }

    /**
     * Função que define se está escaneando
     *
     * @param isScanning    boolean que indica se esta escaneando
     * @param scanningString string que mostra onde o app esta procurando
     */
    public void setScanning(boolean isScanning, String scanningString) {
        lastScanningState = isScanning;
        lastScanningMessage = scanningString;
        // Before onCreateView this is null, so only the state is stored.
        if (scanning != null) {
            if (isScanning) {
                scanning.setVisibility(View.VISIBLE);
                scanning.setText(scanningString);
            } else {
                scanning.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Função que faz a filtragem pelo nome, id ou macAddress
     *
     * @param query   string para pesquisar nos beacons
     * @param beacons lista que será usada para pesquisar
     * @return ArrayList<Beacon> filtrada pelo valor especificado na barra de pesquisa
     */
    private ArrayList<Beacon> searchInBeacons(String query, ArrayList<Beacon> beacons) {
        // An empty input list returns an empty list, never null.
        ArrayList<Beacon> foundBeacons = new ArrayList<>();
        if (beacons.size() > 0) {
            for (Beacon beacon : beacons) {
                String friendlyName = beacon.getFriendlyName() != null ? beacon.getFriendlyName() : "";
                // Fields are joined with spaces, so a query containing a space can match across
                // two fields. getId() must be non-null here.
                String searchString = ParserUtils.cleanMacAddress(beacon.getMacBle()).toLowerCase() + " " + friendlyName.toLowerCase() + " " + beacon.getId().toLowerCase();
                if (searchString.contains(query)) {
                    foundBeacons.add(beacon);
                }
            }
        }
        return foundBeacons;
    }

    /**
     * Função que filtra pelo rssi selecionado, ordena a lista e atualiza o adapter
     *
     * @param originalBeacons lista de beacons a ser ordenada
     */
    private void orderBeaconsByRanged(ArrayList<Beacon> originalBeacons) {
        ArrayList<Beacon> rangedBeacons = new ArrayList<>();
        // With the sentinel set, no RSSI filtering happens and unread beacons stay in the list.
        if (rssi != SmartTag.NO_RSSI) {
            for (Beacon beacon : originalBeacons) {
                //verifico se o valor do rssi é diferente do valor default e se o rssi é maior / igual ao selecionado pelo usuário
                if (beacon.getRssi() != SmartTag.NO_RSSI && beacon.getRssi() >= rssi) {
                    rangedBeacons.add(beacon);
                }
            }
            //na lista de beacons onde os beacons estão a uma distencia maior / igual ao usuário, faço a ordenação destes beacons por nome
            sortByName(rangedBeacons);
            //depois faço a ordenação pela proximidade
            Collections.sort(rangedBeacons, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon p1, Beacon p2) {
                    // Strongest signal first (-50 before -70). Collections.sort is stable, so
                    // equal RSSI keeps the name order from the previous sort.
                    return p1.getRssi() > p2.getRssi() ? -1 : (p2.getRssi() > p1.getRssi() ? 1 : 0);
                }
            });
            //removo todos os itens do adapter e atribuo o resultado da filtragem
            adapter.clear();
            adapter.addAll(rangedBeacons);
        } else {
            // Sorting by name first relies on the stable sort below to keep name order within each
            // group.
            sortByName(originalBeacons);
            //coloco primeiro os beacons com timeToLive maior que zero
            Collections.sort(originalBeacons, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon p1, Beacon p2) {
                    // Only zero versus positive TTL is distinguished. Every other pair compares
                    // equal and keeps its name order.
                    return p1.getTimeToLive() > 0 && p2.getTimeToLive() == 0 ? -1 : (p1.getTimeToLive() == 0 && p2.getTimeToLive() > 0 ? 1 : 0);
                }
            });
            // The adapter is cleared and refilled in place rather than replaced.
            adapter.clear();
            adapter.addAll(originalBeacons);
        }
    }

    /**
     * Non-empty friendly names come first, ordered by case-sensitive String.compareTo ("Zed"
     * before "alpha"). Beacons without a name follow, ordered by id.
     */
    private void sortByName(ArrayList<Beacon> originalBeacons) {
        Collections.sort(originalBeacons, new Comparator<Beacon>() {
            @Override
            public int compare(Beacon p1, Beacon p2) {
                return p1.getFriendlyName() != null && !p1.getFriendlyName().isEmpty() && p2.getFriendlyName() != null && !p2.getFriendlyName().isEmpty() ? p1.getFriendlyName().compareTo(p2.getFriendlyName())
                        : (p1.getFriendlyName() != null && !p1.getFriendlyName().isEmpty() ? -1
                        : (p2.getFriendlyName() != null && !p2.getFriendlyName().isEmpty() ? 1 : p1.getId().compareTo(p2.getId())));
            }
        });
    }
}
