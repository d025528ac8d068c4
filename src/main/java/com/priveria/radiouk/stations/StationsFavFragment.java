/*
 * Shows the stored favourites from PreferenceStore in a DynamicListView and turns a row click into
 * playback. A click may first show a one-time drag-and-drop hint. It then refuses geoblocked
 * stations when the stored country code differs from the configured one, and otherwise hands the
 * station to the StationListener and reports the listen to the server. setListener must be called
 * before a playable row is clicked.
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

import com.equipme.radiouk.R;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.priveria.radiouk.listview.DynamicListView;
import com.priveria.radiouk.network.StationApi;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.support.ShowcaseOverlay;
import com.priveria.radiouk.ui.ToastHelper;

import java.util.List;

public class StationsFavFragment extends Fragment {
    private FavStationsAdapter favAdapter;
    DynamicListView listView;

    private StationListener listener;
    /**
     * Source of the favourites, the first-run flag and the stored country code.
     */
    private PreferenceStore favStore = new PreferenceStore();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.emisorasfav_tab, container, false);
        listView = (DynamicListView) rootView.findViewById(R.id.emisorasfavListView);

        // When this is null, no adapter is attached and the list shows nothing.
        List<Station> favStoreList = favStore.getFavourites(getActivity().getApplicationContext());
        listView.setStationList(favStoreList);
        if (favStoreList != null) {
            favAdapter = new FavStationsAdapter(getActivity().getApplicationContext(), R.layout.emi_rowlistview, favStoreList);
            listView.setAdapter(favAdapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long rowid) {
                // Shows the drag and drop hint once, when there are at least two favourites
                if (favAdapter.getCount()>=2 && favStore.isFirstRun(getActivity().getApplicationContext())) {
                    // The overlay highlights the clicked row.
                    new ShowcaseView.Builder(getActivity())
                            .setContentTitle(getActivity().getApplicationContext().getResources().getString(R.string.draganddrop_title))
                            .setContentText(getActivity().getApplicationContext().getResources().getString(R.string.draganddrop_description))
                            .setShowcaseDrawer(new ShowcaseOverlay(getActivity().getApplicationContext().getResources(),view))
                            .hideOnTouchOutside().build();
                    // Marked right after showing, so isFirstRun can report false on later clicks.
                    favStore.markFirstRunDone(getActivity().getApplicationContext());
                }
                favAdapter.notifyDataSetChanged();
                // Both codes are trimmed first, so a stored "FR " matches a configured "FR"; a
                // station whose flag is not 1 skips the country test.
                if (favAdapter.getItem(position).getGeoblocked()==1 && !favStore.getCountryCode(getContext()).trim().equals(getContext().getResources().getString(R.string.api_pais).trim()) ){
                    Log.d("Pais",favStore.getCountryCode(getContext())+"-"+getContext().getResources().getString(R.string.api_pais));
                    new ToastHelper(getContext()).show(getResources().getString(R.string.geoblocked_toast), Gravity.CENTER, 1);

                } else {
                    Station station = favAdapter.getItem(position);
                    // The selection is passed on before the listen report, so a failure while
                    // reporting does not undo it.
                    listener.onStationSelected(station);
                    try {
                        StationApi stationApi = new StationApi(getActivity().getApplicationContext());
                        // For id 42 the path ends in /pais/ plus the configured country, then
                        // /listen/42, after the domain and version strings.
                        stationApi.putListen(getActivity().getApplicationContext().getResources().getString(R.string.api_domain)+"/"+getActivity().getApplicationContext().getResources().getString(R.string.api_version)+"/pais/"+getActivity().getApplicationContext().getResources().getString(R.string.api_pais)+"/listen/" + Integer.toString(favAdapter.getItem(position).getId()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // getMessage can return null, so it is logged through String.valueOf.
                        Log.e("StationsFavFragment", String.valueOf(e.getMessage()));
                    }
                }
            }
        });

        return rootView;
    }

    public void setListener(StationListener listener) {
        this.listener = listener;
    }

}
