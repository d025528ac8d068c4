/*
 * Reads and writes app state in the "PriveRia" shared preferences file: a favourite-station list
 * stored as JSON, the current station id and screen, a first-run flag, a country code and a GDPR
 * answer. Every method opens the file from the given Context, so the instance holds no state.
 * Favourites use a read-modify-write cycle: getFavourites decodes the whole list, addFavourite or
 * removeFavourite changes it, and saveFavourites writes the whole list back.
 */
package com.priveria.radiouk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.equipme.radiouk.R;
import com.google.gson.Gson;
import com.priveria.radiouk.stations.Station;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps the "PriveRia" preferences file; every getter returns a fixed default when its key is
 * absent, so callers never see a missing value.
 */
public class PreferenceStore {

    public PreferenceStore() {}

    /**
     * The whole list is serialised with Gson into one string, replacing any earlier value; apply
     * makes it visible to the next read at once while writing to disk in the background.
     */
    public void saveFavourites(Context context, List<Station> favourites) {
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;
        sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(favourites);
        editor.putString("FavouriteStations", json);
        editor.apply();
    }

    public void addFavourite(Context context, Station station) {
        List<Station> favourites = getFavourites(context);
        // A null list means nothing was ever saved. Duplicates are not checked, so adding the same
        // station twice stores it twice.
        if (favourites == null) {
            favourites = new ArrayList<Station>();
        }
        favourites.add(station);
        saveFavourites(context, favourites);
    }

    public void removeFavourite(Context context, Station station) {
        List<Station> favourites = getFavourites(context);
        if (favourites != null) {
            // Removes only the first entry equal to station under Station's equals. With no match
            // the unchanged list is written back, and with no saved list nothing is written.
            favourites.remove(station);
            saveFavourites(context, favourites);
        }
    }

    /**
     * Returns null, not an empty list, when no favourites were ever saved, so callers must check
     * for it.
     */
    public List<Station> getFavourites(Context context) {
        SharedPreferences sharedPref;
        sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        if (sharedPref.contains("FavouriteStations")) {
            String jsonFavorites = sharedPref.getString("FavouriteStations", null);
            Gson gson = new Gson();
            Station[] favoriteItems = gson.fromJson(jsonFavorites,Station[].class);
            List<Station> favourites = Arrays.asList(favoriteItems);
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that
            // addFavourite and removeFavourite can change.
            return new ArrayList<Station>(favourites);
        } else {
            return null;
        }
    }

    public void saveCurrentStationId(Context context, int id) {
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;
        sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putInt("Current_Station_Id", id);
        editor.apply();
    }

    /**
     * Returns -1 when no station id has been saved.
     */
    public int getCurrentStationId(Context context) {
        SharedPreferences sharedPref;
        sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        if (sharedPref.contains("Current_Station_Id")) {
            return sharedPref.getInt("Current_Station_Id", -1);
        } else {
            return -1;
        }
    }

    public void saveCurrentScreen(Context context, int screen) {
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;
        sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putInt("CurrentScreen", screen);
        editor.apply();
    }

    /**
     * Returns screen 0 when none was saved.
     */
    public int getCurrentScreen(Context context) {
        SharedPreferences sharedPref;
        sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        if (sharedPref.contains("CurrentScreen")) {
            return sharedPref.getInt("CurrentScreen", 0);
        } else {
            return 0;
        }
    }

    /**
     * Stays true until markFirstRunDone stores false.
     */
    public boolean isFirstRun(Context context) {
        SharedPreferences sharedPref;
        sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        if (sharedPref.contains("FirstRun")) {
            return sharedPref.getBoolean("FirstRun", true);
        } else {
            return true;
        }
    }

    public void markFirstRunDone(Context context) {
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;
        sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putBoolean("FirstRun", false);
        editor.apply();
    }

    public String getCountryCode(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        // The country code falls back to the api_pais resource until saveCountryCode stores one.
        String defaultCountry = context.getResources().getString(R.string.api_pais);
        if (sharedPref.contains("CountryCode")) {
            return sharedPref.getString("CountryCode", context.getResources().getString(R.string.api_pais));
        } else {
            return defaultCountry;
        }
    }
    public void saveCountryCode(Context context, String countryCode) {
        SharedPreferences sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("CountryCode", countryCode);
        editor.apply();
    }

    /**
     * answer is unboxed for putBoolean, so it must not be null.
     */
    public void saveGdprAnswer(Context context, Boolean answer) {
        SharedPreferences sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("GdprAnswer", answer);
        editor.apply();
    }
    /**
     * Without a saved answer this returns false, the same as a stored refusal, so callers cannot
     * tell the two apart.
     */
    public boolean getGdprAnswer(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        if (sharedPref.contains("GdprAnswer")) {
            return sharedPref.getBoolean("GdprAnswer", false);
        } else {
            return false;
        }
    }
}
