/*
 * Shows the full station list with a search filter that matches name, genre or city regardless of
 * case and accents. Each row shows a logo, a favourite heart, a highlight for the current station,
 * a description and a geoblock notice. Favourite state is read from PreferenceStore for every row.
 * A tap on the heart writes the change to the store and then sends putFavorite to the server with
 * true or false. Count, items, ids and views all read filteredStations, while stations keeps the
 * unfiltered list captured the first time the filter runs.
 */
package com.priveria.radiouk.stations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.equipme.radiouk.R;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.network.StationApi;
import com.squareup.picasso.Picasso;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

class StationsAdapter extends ArrayAdapter implements Filterable {

    /**
     * Null until the first filtering, then the full list that every later search filters from.
     */
    private ArrayList<Station> stations;
    /**
     * The list currently on screen. It starts as the list given to the constructor and is replaced
     * by each filter result.
     */
    private ArrayList<Station> filteredStations;
    private PreferenceStore preferences;

    @Override
    public Object getItem(int position) {
        // Returns the station at the filtered position, so items match the rows getView draws.
        return getStation(position);
    }

    StationsAdapter(Context context, int textViewResourceId, ArrayList<Station> objects) {
        super(context, textViewResourceId, objects);
        this.filteredStations = objects;
        preferences = new PreferenceStore();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reads the filtered list so each row matches the current search.
        final Station station = filteredStations.get(position);

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.emi_rowlistview, parent, false);
        }

        TextView textViewEmisoraName = convertView.findViewById(R.id.TextViewEmisorasList);
        TextView textViewDescriptionEmisora = convertView.findViewById(R.id.TextViewEmisorasListDescription);
        ImageView imageViewEmisora = convertView.findViewById(R.id.ImageEmisorasList);

        Picasso.get()
                .load(getContext().getResources().getString(R.string.api_domain) + "/images/stations/" + getContext().getResources().getString(R.string.api_pais) + "/" + station.getImage())
                .placeholder(R.drawable.emi_noimage)
                .fit()
                .centerInside()
                .into(imageViewEmisora);

        Log.i("Picasso", getContext().getResources().getString(R.string.api_domain) + "/images/stations/" + getContext().getResources().getString(R.string.api_pais) + "/" + station.getImage());

        // isFavorite also writes the result onto the station's favourite flag.
        boolean isFavorite = isFavorite(station);
        final ImageView viewFavorite = convertView.findViewById(R.id.ImageEmisorasFavList);

        if (isFavorite) {
            viewFavorite.setImageResource(R.drawable.ic_action_favorite_ok);
            viewFavorite.setTag("red");
            viewFavorite.setColorFilter( ContextCompat.getColor(getContext(), R.color.list_view_favorite_ok), PorterDuff.Mode.SRC_IN);
        } else {
            viewFavorite.setImageResource(R.drawable.ic_action_favorite);
            viewFavorite.setTag("grey");
            viewFavorite.setColorFilter( ContextCompat.getColor(getContext(), R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
        }

        viewFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The local store and the icon are updated before the network call. If
                // putFavorite throws, the exception is only logged and the local change stays.
                if (v.getTag().toString().equalsIgnoreCase("grey")) {
                    addFavorite(station);
                    v.setTag("red");
                    viewFavorite.setColorFilter( ContextCompat.getColor(getContext(), R.color.list_view_favorite_ok), PorterDuff.Mode.SRC_IN);
                    viewFavorite.setImageResource(R.drawable.ic_action_favorite_ok);
                    try {
                        (new StationApi(getContext())).putFavorite(getContext().getResources().getString(R.string.api_domain) + "/" +  getContext().getResources().getString(R.string.api_version) + "/pais/" + getContext().getResources().getString(R.string.api_pais) + "/favorita/" + Integer.toString(station.getId()), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("StationsAdapter", String.valueOf(e.getMessage()));
                    }
                } else {
                    // Tag "red" means the station is currently a favourite, so this tap removes
                    // it.
                    removeFavorite(station);
                    v.setTag("grey");
                    viewFavorite.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
                    viewFavorite.setImageResource(R.drawable.ic_action_favorite);
                    try {
                        (new StationApi(getContext())).putFavorite(getContext().getResources().getString(R.string.api_domain) + "/" +  getContext().getResources().getString(R.string.api_version) + "/pais/" + getContext().getResources().getString(R.string.api_pais) + "/favorita/" + Integer.toString(station.getId()), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("StationsAdapter", String.valueOf(e.getMessage()));
                    }
                }
            }
        });

        // The current station gets the activated colour. Other rows get the selector drawable
        // again because a recycled view may still carry the activated colour.
        if (preferences.getCurrentStationId(getContext()) == station.getId()) {
            Log.i("StationsAdapter", "sharedPreference.getCurrentStationId." + station.getId());
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.list_view_background_activated));
        } else {
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.list_view_selector);
            convertView.setBackground(drawable);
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

        // A station flagged 1, shown to a user whose stored country code differs from api_pais,
        // gets the geoblock message and block icon. The else branch clears the icon for recycled
        // rows.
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

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. By Android's Filter contract, performFiltering runs
        // on a worker thread and publishResults runs on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Station> filterStationList = new ArrayList<>();
                // The first run saves the unfiltered list. Later searches then start from the
                // whole list, not from the last narrowed result.
                if (stations == null) stations = filteredStations;
                // A null constraint, as when the filter is cleared, keeps the whole list.
                if (constraint != null) {
                    // A station matches if its name, else its genre, else its city contains the
                    // query after both are lowercased and stripped of accents. Each continue stops
                    // a station from being added twice. For example, "Cafe" matches the name
                    // "Radio Café" because both become "...cafe".
                    if (stations != null && stations.size() > 0) {
                        for (Station station : stations) {
                            if (station.getName() != null && station.getName().length() > 0) {
                                if (removeAccents(station.getName().toLowerCase()).contains(removeAccents(constraint.toString().toLowerCase()))) {
                                    filterStationList.add(station);
                                    continue;
                                }
                            }
                            if (station.getGenre() != null && station.getGenre().length() > 0) {
                                if (removeAccents(station.getGenre().toLowerCase()).contains(removeAccents(constraint.toString().toLowerCase()))) {
                                    filterStationList.add(station);
                                    continue;
                                }
                            }
                            if (station.getCity() != null && station.getCity().length() > 0) {
                                if (removeAccents(station.getCity().toLowerCase()).contains(removeAccents(constraint.toString().toLowerCase()))) {
                                    filterStationList.add(station);
                                    continue;
                                }
                            }
                        }
                    }

                    // An empty query matches every station with a non-empty name, genre or city,
                    // since contains("") is true. Stations where all three are null or empty are
                    // left out.
                    results.values = filterStationList;
                    results.count = filterStationList.size();
                } else {
                    results.values = stations;
                    results.count = stations.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Both branches of performFiltering store an ArrayList<Station>, so this cast
                // holds.
                filteredStations = (ArrayList<Station>) results.values;
                // With results the list is refreshed. With none it is invalidated.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

            }
        };

    }

    /**
     * Scans the stored favourites with equals, treating a null store result as no favourites. It
     * writes the answer onto the station before returning it.
     */
    public boolean isFavorite(Station station) {
        List<Station> stations = preferences.getFavourites(getContext());
        boolean same = false;
        if (stations != null) {
            for (Station listStation : stations) {
                if (listStation.equals(station)) {
                    same = true;
                    break;
                }
            }
        }

        station.setFavorite(same);

        return same;
    }

    // Strips diacritical marks so that searches ignore accents
    public static String removeAccents(String text) {
        // NFD splits an accented letter into its base letter and a combining mark, and the regex
        // then removes the marks. For example, "é" becomes "e".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    @Override
    public int getCount() {
        return filteredStations.size();
    }

    public Station getStation(int position) {
        return filteredStations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the station's own id, not its position, so it follows the station through
        // filtering.
        return filteredStations.get(position).getId();
    }

    /**
     * Changes only the station's flag and the local store. The click handler makes the server
     * call.
     */
    public void addFavorite(Station station) {
        station.setFavorite(true);

        preferences.addFavourite(getContext(), station);
    }

    /**
     * Changes only the station's flag and the local store. The click handler makes the server
     * call.
     */
    public void removeFavorite(Station station) {
        station.setFavorite(false);

        preferences.removeFavourite(getContext(), station);
    }
}
