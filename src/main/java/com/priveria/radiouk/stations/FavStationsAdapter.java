/*
 * Shows the user's favourite stations, each with a logo, a description, a geoblock notice and a
 * highlight when it is the current station, and removes a favourite in two taps. The first tap on
 * the heart marks the station: it tints the heart, shows the cancel icon and adds the station to
 * selectedStations. A second tap removes the station from the preference store, reports it to the
 * server through StationApi, and drops it from the adapter and from stationPositions. The cancel
 * icon clears the mark. Item ids come from stationPositions, which the constructor builds once
 * from the starting order.
 */
package com.priveria.radiouk.stations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.equipme.radiouk.R;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.network.StationApi;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavStationsAdapter extends ArrayAdapter<Station> {

    private Context context;
    private PreferenceStore preferences;

    /**
     * Stations marked for deletion. getView reads this list through isSelected, so a mark stays on
     * the right station when its row view is recycled.
     */
    private ArrayList<Station> selectedStations = null;

    /**
     * Maps each station to its index in the starting list, so a station keeps its id after rows
     * above it are removed. If two stations are equal, HashMap keeps the later index.
     */
    private HashMap<Station, Integer> stationPositions = new HashMap<>();

    FavStationsAdapter(Context context, int textViewResourceId, List<Station> objects) {
        super(context, textViewResourceId, objects);

        // For example, [A, B, C] gives A→0, B→1, C→2. After B is removed, C still reports id 2.
        for (int i = 0; i < objects.size(); ++i) {
            stationPositions.put(objects.get(i), i);
        }

        preferences = new PreferenceStore();
        this.context = context;
        this.selectedStations = new ArrayList<>();
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids hold because getItemId returns the stored starting index, not the current
        // position.
        return true;
    }

    @Override
    public long getItemId(int position) {
        // The range check uses the map size, which shrinks together with the adapter's list
        // because each removal also deletes the station from stationPositions.
        if (position < 0 || position >= stationPositions.size()) {
            return -1L;
        }

        Station item = getItem(position);

        // Returns the starting index. With [A, B, C] and B removed, position 1 is C and the result
        // is 2.
        return stationPositions.get(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Station station = getItem(position);

        // A layout is inflated only when no recycled view is given. Every widget below is reset on
        // each call because a recycled row still shows its previous station.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.emi_rowlistview_fav, parent, false);
        }

        TextView textViewEmisoraName = convertView.findViewById(R.id.TextViewEmisorasList);
        TextView textViewDescriptionEmisora = convertView.findViewById(R.id.TextViewEmisorasListDescription);
        ImageView imageViewEmisora = convertView.findViewById(R.id.ImageEmisorasList);

        assert station != null;
        // The image URL is api_domain + "/images/stations/" + api_pais + "/" + the station's image
        // name. The placeholder shows until the image loads.
        Picasso.get()
                .load(context.getResources().getString(R.string.api_domain) + "/images/stations/" + context.getResources().getString(R.string.api_pais) + "/" + station.getImage())
                .placeholder(R.drawable.emi_noimage)
                .fit()
                .centerInside()
                .into(imageViewEmisora);

        Log.w("Picasso", context.getResources().getString(R.string.api_domain) + "/images/stations/" + context.getResources().getString(R.string.api_pais)  + "/" + station.getImage());

        final ImageView viewFavorite = convertView.findViewById(R.id.ImageEmisorasFavList);
        final ImageView cancelViewFavorite = convertView.findViewById(R.id.ImageCancelDelete);
        // The heart's tag and tint are rebuilt from selectedStations because a recycled view keeps
        // the tag of whatever row it showed before.
        if (isSelected(station)) {
            viewFavorite.setTag("red");
            viewFavorite.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDelete), PorterDuff.Mode.SRC_IN);
            cancelViewFavorite.setVisibility(View.VISIBLE);
        } else {
            viewFavorite.setTag("grey");
            viewFavorite.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
            cancelViewFavorite.setVisibility(View.GONE);
        }

        // The tag works as a two-step switch: "grey" means not marked, so a tap marks the station;
        // "red" means marked, so a tap deletes it.
        viewFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v.getTag().toString().equalsIgnoreCase("grey")) {
                    //mark station for removal
                    v.setTag("red");
                    viewFavorite.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDelete), PorterDuff.Mode.SRC_IN);
                    cancelViewFavorite.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
                    cancelViewFavorite.setVisibility(View.VISIBLE);
                    selectItem(station);
                    notifyDataSetChanged();
                } else {
                    //remove favorite
                    v.setTag("grey");
                    // Deletion order: the station is removed from the store and the selection
                    // list, the server is told, then the station leaves the adapter. A failed
                    // server call is only logged, and the local removal still goes ahead.
                    removeFavorite(station);
                    selectedStations.remove(station);

                    try {
                        (new StationApi(context)).putFavorite(context.getResources().getString(R.string.api_domain) + "/" +  context.getResources().getString(R.string.api_version) + "/pais/" + context.getResources().getString(R.string.api_pais) + "/favorita/" + Integer.toString(station.getId()), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("StationsFavAdapter", String.valueOf(e.getMessage()));
                    }

                    // Removing the station from stationPositions as well keeps the size used by
                    // getItemId's range check equal to the row count.
                    FavStationsAdapter.this.remove(station);

                    stationPositions.remove(station);
                    notifyDataSetChanged();
                }
            }
        });

        // Clears the mark only. The preference store and the list stay as they were.
        cancelViewFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelViewFavorite.setVisibility(View.GONE);
                viewFavorite.setTag("grey");
                deselectItem(station);
                viewFavorite.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
                notifyDataSetChanged();
            }
        });

        // The row whose id equals the stored current station id gets the activated colour. Every
        // other row is reset to normal so a recycled view loses an old highlight.
        if (preferences.getCurrentStationId(context) == station.getId()) {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.list_view_background_activated));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.list_view_background_normal));
        }

        textViewEmisoraName.setText(station.getName());

        // The description is "city, genre", whichever of the two is non-null, or hidden when both
        // are null.
        if (station.getCity() != null && station.getGenre() != null) {
            textViewDescriptionEmisora.setVisibility(View.VISIBLE);
            textViewDescriptionEmisora.setText(station.getCity() + ", " + station.getGenre());
        } else if (station.getCity() == null && station.getGenre() != null) {
            textViewDescriptionEmisora.setVisibility(View.VISIBLE);
            textViewDescriptionEmisora.setText(station.getGenre());
        } else if (station.getCity() != null && station.getGenre() == null) {
            textViewDescriptionEmisora.setVisibility(View.VISIBLE);
            textViewDescriptionEmisora.setText(station.getCity());
        } else {
            textViewDescriptionEmisora.setVisibility(View.GONE);
        }

        // When a station is flagged 1 and the stored country code, trimmed, differs from api_pais,
        // the description is replaced by the geoblock message with a block icon. Otherwise the
        // icon is cleared so a recycled row does not keep it.
        if (station.getGeoblocked() == 1 && !preferences.getCountryCode(getContext()).trim().equals(getContext().getResources().getString(R.string.api_pais).trim())) {
            Resources resources = getContext().getResources();
            textViewDescriptionEmisora.setText(resources.getString(R.string.geoblocked_desc, resources.getString(R.string.pais_name)));
            textViewDescriptionEmisora.setVisibility(View.VISIBLE);
            textViewDescriptionEmisora.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_block), null, null, null);
        } else {
            textViewDescriptionEmisora.setCompoundDrawablesWithIntrinsicBounds(null, null, null , null);
        }

        return convertView;
    }

    /**
     * Updates the station's flag and the preference store only. The adapter's list and the server
     * are left to the caller.
     */
    public void removeFavorite(Station station) {
        station.setFavorite(false);
        preferences.removeFavourite(context, station);
    }

    private void selectItem(Station station) {
        selectedStations.add(station);
    }

    /**
     * A linear scan using equals. An empty list returns false at once.
     */
    private boolean isSelected(Station station) {
        if (selectedStations.size() == 0) return false;

        for (int i = 0; i < selectedStations.size(); i++) {
            if (selectedStations.get(i).equals(station)) return true;
        }
        return false;
    }

    /**
     * ArrayList.remove(Object) drops the first equal element and does nothing if none is found.
     */
    private void deselectItem(Station station) {
        selectedStations.remove(station);
    }
}
