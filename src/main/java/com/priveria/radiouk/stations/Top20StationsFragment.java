/*
 * Lists the top stations read from the local database as ranked StationFav entries and handles
 * clicks like the all-stations tab. The adapter is built once, on the first onCreateView, from the
 * activity context rather than the application context, and reused when the view is rebuilt. A
 * click refuses a geoblocked station when the stored country code differs from the configured one.
 * Otherwise it hands the StationFav to the StationListener and reports the listen to the server.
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

public class Top20StationsFragment extends Fragment {
    /**
     * Null until the first onCreateView reads the database; getAdapter exposes it publicly.
     */
    private Top20StationsAdapter adapter;

    private StationListener listener;
    private PreferenceStore store = new PreferenceStore();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.top20emisoras_tab, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.topemisorasListView);
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.topemisoras_progress);


        if (getAdapter() == null) {
            DbController controller = DbController.getInstance(getActivity().getApplicationContext());
            // getTopStations yields StationFav items, which carry a rank besides the station
            // fields.
            ArrayList<StationFav> list = controller.getTopStations();
            adapter = new Top20StationsAdapter(getActivity(), R.id.topemisorasListView, list);
            listView.setAdapter(adapter);
            progress.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // Closed once the list is held by the adapter.
            controller.closeDatabase();

        } else {
            rootView.findViewById(R.id.topemisoras_progress).setVisibility(View.GONE);
            listView.setAdapter(getAdapter());
            listView.setVisibility(View.VISIBLE);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, final View arg1,
                                    int position, long id) {
                adapter.notifyDataSetChanged();
                // Only a flag of 1 triggers the test, which compares the trimmed stored code with
                // the trimmed configured api_pais.
                if (getAdapter().getFavorite(position).getGeoblocked() == 1 && !store.getCountryCode(getContext()).trim().equals(getContext().getResources().getString(R.string.api_pais).trim())) {
                    Log.d("Pais", store.getCountryCode(getContext()) + "-" + getContext().getResources().getString(R.string.api_pais));
                    new ToastHelper(getContext()).show(getResources().getString(R.string.geoblocked_toast), Gravity.CENTER, 1);

                } else {
                    // The listener receives the StationFav itself, which is a Station subclass.
                    listener.onStationSelected(adapter.getFavorite(position));
                    try {
                        StationApi stationApi = new StationApi(getActivity().getApplicationContext());
                        // For id 7 the path ends in /listen/7, after domain, version and /pais/
                        // with the configured country.
                        stationApi.putListen(getActivity().getApplicationContext().getResources().getString(R.string.api_domain)+"/"+getActivity().getApplicationContext().getResources().getString(R.string.api_version)+"/pais/"+getActivity().getApplicationContext().getResources().getString(R.string.api_pais)+"/listen/" + Integer.toString(adapter.getFavorite(position).getId()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Top20StationsFragment", String.valueOf(e.getMessage()));
                    }

                }
            }
        });


        return rootView;
    }

    /**
     * Must be set before a playable row is clicked.
     */
    public void setListener(StationListener listener) {
        this.listener = listener;
    }

    public Top20StationsAdapter getAdapter() {
        return adapter;
    }


}
