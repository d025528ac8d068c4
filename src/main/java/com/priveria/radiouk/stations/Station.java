/*
 * Holds one radio station, as parsed by Gson from JSON and passed between Android components as a
 * Parcelable. Several SerializedName keys differ from the field names, so the JSON keys, not the
 * Java names, drive parsing. writeToParcel and the Parcel constructor move the same eleven fields
 * in the same order; favorite is not among them. Two stations are equal when their ids match.
 */
package com.priveria.radiouk.stations;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Station implements Parcelable {
    @SerializedName("name")
    private String name = null;
    @SerializedName("url")
    private String url = null;
    @SerializedName("category")
    private String category = null;
    @SerializedName("imagen")
    private String image = null;
    @SerializedName("geoblocked")
    private int geoblocked = 0;
    @SerializedName("url2")
    private String url2 = null;
    @SerializedName("url3")
    private String url3 = null;
    @SerializedName("frecuencia")
    private String frequency = null;
    @SerializedName("ciudad")
    private String city = null;
    @SerializedName("www")
    private String website = null;

    /**
     * Sole basis of equals, and the number sent in the listen report.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("favorite")
    private boolean favorite;

    /**
     * Fields left out here keep their defaults: null strings, geoblocked 0, favorite false.
     */
    public Station(int id, String name, String url, String category, String image) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.category = category;
        this.image = image;
    }

    /**
     * Reads must follow writeToParcel field for field; a field added on one side only shifts every
     * later value.
     */
    protected Station(Parcel in) {
        id = in.readInt();
        name = in.readString();
        url = in.readString();
        category = in.readString();
        image = in.readString();
        geoblocked = in.readInt();
        url2 = in.readString();
        url3 = in.readString();
        frequency = in.readString();
        city = in.readString();
        website = in.readString();
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }


    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getGenre() {
        return category;
    }

    public String getImage() {
        return image;
    }

    public int getGeoblocked() {
        return geoblocked;
    }

    public void setGeoblocked(int geoblocked) {
        this.geoblocked = geoblocked;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    public String getUrl3() {
        return url3;
    }

    public void setUrl3(String url3) {
        this.url3 = url3;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }


    // Swaps the .png extension for .jpg, except for the placeholder image; a missing image stays
    // null
    public String getImageUrl() {
        // For "abc.png" the result is "abc.jpg"; the replace is case-sensitive, so "abc.PNG" stays
        // as it is, while the placeholder test ignores case.
        String imageUrl = "";
        if (image == null || image.equalsIgnoreCase("noimage.png")) {
            imageUrl = image;
        } else imageUrl = image.replace(".png", ".jpg");

        return imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        // A StationFav and a Station with the same id compare equal, since the class is not
        // checked.
        if (this == o) return true;
        if (o == null) return false;

        Station station = (Station) o;

        if (id != station.id) return false;

        return true;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(url);
        parcel.writeString(category);
        parcel.writeString(image);
        parcel.writeInt(geoblocked);
        parcel.writeString(url2);
        parcel.writeString(url3);
        parcel.writeString(frequency);
        parcel.writeString(city);
        parcel.writeString(website);
    }

}
