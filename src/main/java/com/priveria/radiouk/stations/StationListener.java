/*
 * Callback for a station the user picked from any station list.
 */
package com.priveria.radiouk.stations;

public interface StationListener {
    void onStationSelected(Station station);
}
