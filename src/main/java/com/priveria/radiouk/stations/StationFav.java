/*
 * Station with an integer rank for ranked lists; the inherited Parcel code neither writes the rank
 * nor rebuilds a StationFav.
 */
package com.priveria.radiouk.stations;

public class StationFav extends Station {
    private int rank=0;

    public StationFav(int id, String name, String url, String category, String image, int rank) {
        super(id, name, url, category, image);
        this.setRank(rank);
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
