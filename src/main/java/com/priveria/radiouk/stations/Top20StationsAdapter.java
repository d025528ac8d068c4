/*
 * Shows a ranked list of StationFav entries, each with a logo, a number taken from getRank, a
 * favourite heart, a highlight for the current station, a description and a geoblock notice.
 * StationFav entries are passed to methods that take a Station, so StationFav is a Station
 * subtype, and the favourite helpers work on both types. A tap on the heart switches on the view's
 * tag. It updates the preference store and the icon first, then sends putFavorite to the server.
 * Count, items and ids all read the favorites list.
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
import java.util.List;

public class Top20StationsAdapter extends ArrayAdapter {

    /**
     * The same list object passed to super. getCount, getItem, getItemId and getView all read from
     * it.
     */
    private ArrayList<StationFav> favorites;
    private PreferenceStore preferences;

    @Override
    public Object getItem(int position) {
        // Returns the StationFav at that position.
        return getFavorite(position);
    }

    Top20StationsAdapter(Context context, int resource, ArrayList<StationFav> fav) {
        super(context, resource, fav);
        favorites = fav;
        preferences = new PreferenceStore();
    }

    @Override
    public int getCount() {
        return favorites.size();
    }

    public StationFav getFavorite(int position) {
        return favorites.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The entry's own id, not its position.
        return favorites.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final StationFav favorite = favorites.get(position);
        Context context = getContext();

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.top20_rowlistview, parent, false);
        }

        TextView textViewEmisoraName = convertView.findViewById(R.id.TopTextViewEmisorasList);
        TextView textViewDescriptionEmisora = convertView.findViewById(R.id.TopTextViewEmisorasListDescription);
        ImageView imageViewEmisora = convertView.findViewById(R.id.TopImageEmisorasList);

        Picasso.get()
                .load(context.getResources().getString(R.string.api_domain) + "/images/stations/" + context.getResources().getString(R.string.api_pais) + "/" + favorite.getImage())
                .placeholder(R.drawable.emi_noimage)
                .fit()
                .centerInside()
                .into(imageViewEmisora);

        Log.w("Picasso", context.getResources().getString(R.string.api_domain) + "/images/stations/" + context.getResources().getString(R.string.api_pais) + "/" + favorite.getImage());

        // isFavorite also stores the result on the entry's favourite flag. The heart's tag and
        // tint are then reset from it for this row.
        boolean isFavorite = isFavorite(favorite);
        final ImageView viewFavorite = convertView.findViewById(R.id.ImageEmisorasFavList);

        if (isFavorite) {
            viewFavorite.setImageResource(R.drawable.ic_action_favorite_ok);
            viewFavorite.setTag("red");
            viewFavorite.setColorFilter(ContextCompat.getColor(context, R.color.list_view_favorite_ok), PorterDuff.Mode.SRC_IN);
        } else {
            viewFavorite.setImageResource(R.drawable.ic_action_favorite);
            viewFavorite.setTag("grey");
            viewFavorite.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
        }

        viewFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag "grey" means the station is not a favourite, so the tap adds it and sends
                // true. "red" removes it and sends false. A failed server call is only logged, and
                // the local change stays.
                String tag = v.getTag().toString();
                Context context = getContext();

                if (tag.equalsIgnoreCase("grey")) { //si no esta en favoritos, añadir a preferencias
                    addFavorite(favorite);
                    v.setTag("red");
                    viewFavorite.setColorFilter(ContextCompat.getColor(context, R.color.list_view_favorite_ok), PorterDuff.Mode.SRC_IN);
                    viewFavorite.setImageResource(R.drawable.ic_action_favorite_ok);

                    try {
                        (new StationApi(context)).putFavorite(context.getResources().getString(R.string.api_domain) + "/" +  context.getResources().getString(R.string.api_version) + "/pais/" + context.getResources().getString(R.string.api_pais) + "/favorita/" + Integer.toString(favorite.getId()), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Top20StationsAdapter", String.valueOf(e.getMessage()));
                    }


                } else { //retirar de preferencias, si ya no esta en emisoras favoritas
                    removeFavorite(favorite);
                    v.setTag("grey");
                    viewFavorite.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
                    viewFavorite.setImageResource(R.drawable.ic_action_favorite);

                    try {
                        (new StationApi(context)).putFavorite(context.getResources().getString(R.string.api_domain) + "/" +  context.getResources().getString(R.string.api_version) + "/pais/" + context.getResources().getString(R.string.api_pais) + "/favorita/" + Integer.toString(favorite.getId()), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Top20StationsAdapter", String.valueOf(e.getMessage()));
                    }
                }
            }
        });

        TextView textViewNumFav =  convertView.findViewById(R.id.TopemisorasNumFav);

        // Values above 9999 are shown in thousands using integer division. For example, 12,345
        // gives "12K" and 9,999 shows as "9999".
        int numFav = favorite.getRank();

        if (numFav > 9999) {
            String numFavInK = Integer.toString(numFav / 1000) + "K";
            textViewNumFav.setText(numFavInK);
        } else {
            textViewNumFav.setText(Integer.toString(numFav));
        }

        // The current station gets the activated colour. Others are reset to normal so recycled
        // rows lose an old highlight.
        if (new PreferenceStore().getCurrentStationId(context) == favorite.getId()) {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.list_view_background_activated));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.list_view_background_normal));
        }

        textViewEmisoraName.setText(favorite.getName());

        // The description is "city, genre", whichever of the two is non-null, or hidden when both
        // are null.
        if (favorite.getCity() != null && favorite.getGenre() != null) {
            textViewDescriptionEmisora.setVisibility(View.VISIBLE);
            textViewDescriptionEmisora.setText(favorite.getCity() + ", " + favorite.getGenre());
        } else if (favorite.getCity() == null && favorite.getGenre() != null) {
            textViewDescriptionEmisora.setVisibility(View.VISIBLE);
            textViewDescriptionEmisora.setText(favorite.getGenre());
        } else if (favorite.getCity() != null && favorite.getGenre() == null) {
            textViewDescriptionEmisora.setVisibility(View.VISIBLE);
            textViewDescriptionEmisora.setText(favorite.getCity());
        } else {
            textViewDescriptionEmisora.setVisibility(View.GONE);
        }

        // An entry flagged 1 shows the geoblock message and block icon when the stored country
        // code, trimmed, differs from api_pais. Otherwise the icon is cleared.
        if (favorite.getGeoblocked() == 1 && !preferences.getCountryCode(context).trim().equals(context.getResources().getString(R.string.api_pais).trim())) {
            Resources resources = context.getResources();
            textViewDescriptionEmisora.setText(resources.getString(R.string.geoblocked_desc, resources.getString(R.string.pais_name)));
            textViewDescriptionEmisora.setVisibility(View.VISIBLE);
            textViewDescriptionEmisora.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_block), null, null, null);
        } else {
            textViewDescriptionEmisora.setCompoundDrawablesWithIntrinsicBounds(null, null, null , null);
        }

        return convertView;
    }

    /**
     * A linear scan of the stored favourites using equals. A null result counts as not a
     * favourite, and the answer is also written onto the station.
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


    /**
     * Changes only the flag and the local store. The click handler makes the server call.
     */
    public void addFavorite(Station station) {
        station.setFavorite(true);

        preferences.addFavourite(getContext(), station);
    }

    /**
     * Changes only the flag and the local store. The click handler makes the server call.
     */
    public void removeFavorite(Station station) {
        station.setFavorite(false);

        preferences.removeFavourite(getContext(), station);
    }

}
