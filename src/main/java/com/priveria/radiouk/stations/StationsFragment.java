/*
 * Lists every station from the local database, passes a clicked, playable station to the
 * StationListener, then reports the listen to the server. The adapter is built on the first
 * onCreateView and kept in a field, so later view rebuilds reuse it without another database read.
 * A geoblocked station is refused with a toast when the stored country code differs from the
 * configured one. filterStations narrows the list through the adapter's filter and needs
 * onCreateView to have run first.
 */
package com.priveria.radiouk.stations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.equipme.radiouk.R;
import com.priveria.radiouk.database.DbController;
import com.priveria.radiouk.network.StationApi;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.ui.ToastHelper;

import java.util.ArrayList;

public class StationsFragment extends Fragment {
    /**
     * Kept for the fragment's lifetime; null means the database has not been read yet.
     */
    private StationsAdapter adapter;

    private StationListener listener;
    private PreferenceStore store = new PreferenceStore();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.emisoras_tab, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.emisorasListView);
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.emisoras_progress);

        if (getAdapter() == null) {
            // The read runs on the main thread before the list appears, and the progress bar is
            // hidden once it returns.
            DbController controller = DbController.getInstance(getActivity().getApplicationContext());
            ArrayList<Station> list = controller.getStations();
            adapter = new StationsAdapter(getActivity().getApplicationContext(), R.id.emisorasListView, list);
            listView.setAdapter(adapter);
            progress.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // Closed once the stations are in the adapter; later view rebuilds take the other
            // branch and do not reopen it.
            controller.closeDatabase();

        } else {
            rootView.findViewById(R.id.emisoras_progress).setVisibility(View.GONE);
            listView.setAdapter(getAdapter());
            listView.setVisibility(View.VISIBLE);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, final View arg1,
                                    int position, long id) {
                adapter.notifyDataSetChanged();
                // Same country test as the favourites tab: the trimmed stored code against the
                // trimmed configured api_pais.
                if (getAdapter().getStation(position).getGeoblocked() == 1 && !store.getCountryCode(getContext()).trim().equals(getContext().getResources().getString(R.string.api_pais).trim())) {
                    Log.d("Pais", store.getCountryCode(getContext()) + "-" + getContext().getResources().getString(R.string.api_pais));

                    new ToastHelper(getContext()).show(getResources().getString(R.string.geoblocked_toast), Gravity.CENTER, 1);

                } else {

                    Station station = adapter.getStation(position);
                    // Passed on before the listen report, so a reporting failure does not stop the
                    // selection.
                    listener.onStationSelected(station);

                    try {
                        StationApi stationApi = new StationApi(getActivity().getApplicationContext());
                        // The path is domain/version/pais/<country>/listen/<station id>.
                        stationApi.putListen(getActivity().getApplicationContext().getResources().getString(R.string.api_domain)+"/"+getActivity().getApplicationContext().getResources().getString(R.string.api_version)+"/pais/"+getActivity().getApplicationContext().getResources().getString(R.string.api_pais)+"/listen/" + Integer.toString(adapter.getStation(position).getId()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("StationsFragment", String.valueOf(e.getMessage()));
                    }
                }
            }
        });


        return rootView;
    }

    public void setListener(StationListener listener) {
        this.listener = listener;
    }

    private StationsAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Android's Filter works off the main thread and updates the adapter when done, so the list
     * changes after this returns.
     */
    public void filterStations(String query) {
        adapter.getFilter().filter(query);
    }


}
