/*
 * Keeps a local SQLite cache of radio stations, a ranked top list and the time the station list
 * was last downloaded, and refreshes that cache from the network. refreshAll asks the server for
 * its last-update time and downloads the full station list only when that time is later than the
 * stored one, while the top list is always fetched. A download replaces the stored rows only when
 * it parsed into a non-empty list. The two halves share the topLoaded and emisorasLoaded flags
 * under this object's lock, and the listener set through setListener hears onReady or onFailed
 * from whichever half completes second.
 */
package com.priveria.radiouk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.priveria.radiouk.network.StationApi;
import com.priveria.radiouk.stations.Station;
import com.priveria.radiouk.stations.StationFav;
import com.priveria.radiouk.support.ApiUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Response;

/**
 * Readers rebuild Station and StationFav objects from the emisora table and the topemisoras view,
 * which joins each ranked id to its station row.
 */
public class DbController extends SQLiteOpenHelper {
    /**
     * Shared instance handed out by getInstance; it is built on the application context.
     */
    private static DbController instance;
    /**
     * Called directly by the refresh handlers with no null check, so it must be set before a
     * refresh's responses arrive.
     */
    private RefreshListener listener;
    private Context context;
    /**
     * Both flags are read and written by the response handlers inside synchronized
     * (DbController.this), so one thread at a time sees a consistent pair.
     */
    private boolean topLoaded = false;
    private boolean emisorasLoaded = false;

    public DbController(Context context) {
        // Schema version 2: an existing database at a lower version is rebuilt through onUpgrade.
        super(context, "2131558439.db", null, 2);
        this.context = context;
        // File.length gives 0 when the database file does not yet exist, so a fresh install logs
        // SIZE:0.
        Log.i("DBController.class", "SIZE:" + context.getDatabasePath("2131558439.db").length());
    }

    /**
     * Synchronized so that two first calls racing on different threads still create one instance.
     */
    public static synchronized DbController getInstance(Context context) {
        if (instance == null)
            instance = new DbController(context.getApplicationContext());

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here fixes the cursor indexes used by getStations: 0 id, 1 nombre, 2 url, 3
        // imagen, 4 geoblocked, then url2, url3, frecuencia, ciudad, www at 5 to 9.
        String emisora = "CREATE TABLE emisora ( id INTEGER, nombre TEXT , url TEXT, imagen TEXT ,geoblocked " +
                "INTEGER, url2 TEXT, url3 TEXT, frecuencia TEXT, ciudad TEXT, www TEXT)";
        String last_update = "CREATE TABLE last_update (updated_at TEXT)";
        String emi_favorita = "CREATE TABLE emi_favorita (idEmiFavorita INTEGER, favorita INTEGER)";
        // Inner join, so a ranked id with no matching emisora row never appears in the view; its
        // column order fixes the indexes used by getTopStations, with favorita at 4 between imagen
        // and geoblocked.
        String topemisoras = "CREATE VIEW topemisoras " +
                "AS select " +
                "emi_favorita.idEmiFavorita AS idEmiFavorita, " +
                "emisora.nombre AS nombre , " +
                "emisora.url AS url," +
                "emisora.imagen AS imagen ," +
                "emi_favorita.favorita AS favorita, " +
                "emisora.geoblocked AS geoblocked, " +
                "emisora.url2 AS url2, " +
                "emisora.url3 AS url3, " +
                "emisora.frecuencia AS frecuencia, " +
                "emisora.ciudad AS ciudad, " +
                "emisora.www AS www " +
                "from " +
                "(emi_favorita join emisora) " +
                "where (emi_favorita.idEmiFavorita = emisora.id)";
        db.execSQL(emisora);
        db.execSQL(last_update);
        ContentValues values = new ContentValues();
        // Seeding a very old timestamp makes any date the server reports compare as later in
        // refreshAll, so the first refresh after install downloads the full list.
        values.put("updated_at", "1900-01-01 00:00:00");
        db.insert("last_update", null, values);
        db.execSQL(emi_favorita);
        db.execSQL(topemisoras);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every cached station, rank and timestamp; onCreate then reseeds the
        // old timestamp so the next refresh downloads everything again.
        db.execSQL("DROP TABLE IF EXISTS emisora");
        db.execSQL("DROP TABLE IF EXISTS last_update");
        db.execSQL("DROP TABLE IF EXISTS emi_favorita");
        db.execSQL("DROP VIEW IF EXISTS topemisoras");
        onCreate(db);
    }

    public ArrayList<Station> getStations() {
        ArrayList<Station> stations = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String SELECT_EMISORAS = "SELECT * FROM emisora";
        Cursor cursor = null;
        try {
            // No ORDER BY, so stations come back in whatever order SQLite returns them.
            cursor = db.rawQuery(SELECT_EMISORAS, null);
            if (cursor.moveToFirst()) {
                do {
                    // The url columns are returned exactly as stored, in the form
                    // ApiUtils.encodeBase64 produced in insertStation.
                    Station station = new Station(cursor.getInt(0), cursor.getString(1),
                            cursor.getString(2), null, cursor.getString(3));
                    station.setGeoblocked(cursor.getInt(4));
                    station.setUrl2(cursor.getString(5));
                    station.setUrl3(cursor.getString(6));
                    station.setFrequency(cursor.getString(7));
                    station.setCity(cursor.getString(8));
                    station.setWebsite(cursor.getString(9));
                    stations.add(station);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return stations;
    }

    public ArrayList<StationFav> getTopStations() {
        ArrayList<StationFav> favstations = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String SELECT_TOP_EMISORAS = "SELECT * FROM topemisoras";
        // Same pattern as getStations, but over the joined view; rows whose station is absent from
        // emisora are not returned.
        Cursor cursor = db.rawQuery(SELECT_TOP_EMISORAS, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    StationFav station = new StationFav(cursor.getInt(0), cursor.getString(1),
                            cursor.getString(2), null, cursor.getString(3), cursor.getInt(4));
                    station.setGeoblocked(cursor.getInt(5));
                    station.setUrl2(cursor.getString(6));
                    station.setUrl3(cursor.getString(7));
                    station.setFrequency(cursor.getString(8));
                    station.setCity(cursor.getString(9));
                    station.setWebsite(cursor.getString(10));
                    favstations.add(station);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return favstations;
    }

    public Date getLastUpdate() {
        SQLiteDatabase db = this.getWritableDatabase();
        // setLastUpdate keeps a single row, so MAX normally just reads it; because the stored text
        // uses fixed-width zero-padded fields, text order matches time order.
        String LAST_UPDATED_EMISORAS = "SELECT MAX(updated_at) FROM last_update";
        Cursor c = db.rawQuery(LAST_UPDATED_EMISORAS, null);
        String last = null;
        try {
            if (c.moveToFirst()) {
                last = new String(c.getString(0).getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            String msg = e.getMessage();
            Log.w("DBController.class", "DBController.getLastUpdate.UnsupportedEncodingException" + msg);
            ApiUtils.sendErrorReport(context, "DBController.getLastUpdate.UnsupportedEncodingException", msg);
            // Each failure path returns null, so callers get null both for a missing value and for
            // an unreadable one.
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        if (last != null) {
            try {
                // Uses the same pattern and locale as formatDate, so strings written through
                // setLastUpdate(formatDate(...)) parse back to the same second.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(last);
            } catch (ParseException e) {
                String msg = e.getMessage();
                Log.w("DBController.class", "DBController.getLastUpdate.ParseException" + msg);
                ApiUtils.sendErrorReport(context, "DBController.getLastUpdate.ParseException", msg);
                return null;
            }
        } else {
            return null;
        }
    }

    public void setLastUpdate(String newDate) {
        SQLiteDatabase db = this.getWritableDatabase();
        synchronized (db) {
            // A where clause of "1" is always true, so every row is deleted before the single new
            // one is inserted.
            db.delete("last_update", "1", null);
            ContentValues values = new ContentValues();
            values.put("updated_at", newDate);
            db.insert("last_update", null, values);
        }
    }

    public void clearStations() {
        SQLiteDatabase db = this.getWritableDatabase();
        synchronized (db) {
            // Removes every station row; replaceStations calls this only when a non-empty
            // replacement list is ready.
            db.delete("emisora", "1", null);
        }
    }

    public void clearTopStations() {
        SQLiteDatabase db = this.getWritableDatabase();
        synchronized (db) {
            db.delete("emi_favorita", "1", null);
        }
    }

    public void insertStation(Station station) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The lock is the shared database object, so this insert cannot interleave with another
        // locked write made through the same helper.
        synchronized (db) {
            ContentValues values = new ContentValues();
            values.put("id", station.getId());
            values.put("nombre", station.getName());
            // All three stream urls are stored through ApiUtils.encodeBase64; getStations and
            // getTopStations return that stored form unchanged.
            values.put("url", ApiUtils.encodeBase64(station.getUrl()));
            values.put("imagen", station.getImageUrl());
            values.put("geoblocked", station.getGeoblocked());
            // Optional fields that are null are left out, so those columns stay NULL rather than
            // holding an empty string.
            if (station.getUrl2() != null) {
                values.put("url2", ApiUtils.encodeBase64(station.getUrl2()));
            }
            if (station.getUrl3() != null) {
                values.put("url3", ApiUtils.encodeBase64(station.getUrl3()));
            }
            if (station.getFrequency() != null) {
                values.put("frecuencia", station.getFrequency());
            }
            if (station.getCity() != null) {
                values.put("ciudad", station.getCity());
            }
            if (station.getWebsite() != null) {
                values.put("www", station.getWebsite());
            }
            db.insert("emisora", null, values);
        }
    }

    public void insertTopStation(StationFav favstation) {
        SQLiteDatabase db = this.getWritableDatabase();
        synchronized (db) {
            ContentValues values = new ContentValues();
            values.put("idEmiFavorita", favstation.getId());
            // The favorita column holds the station's rank; the view exposes it to getTopStations
            // as favorita.
            values.put("favorita", favstation.getRank());
            db.insert("emi_favorita", null, values);
        }
    }

    // The listener is notified once both the station list and the top list have finished loading.
    // The responses arrive on OkHttp's threads; each is handled whole under this object's lock, so
    // the half that finishes second reports, once.
    public void refreshAll() {
        // Each call creates its own StationApi and installs all three listeners; the top-list
        // fetch starts independently of the last-update check. Neither half of this refresh has
        // arrived yet, whatever an earlier refresh left.
        topLoaded = false;
        emisorasLoaded = false;
        // The api object is captured by the handlers below, which is how the last-update handler
        // can start fetchStations on the same instance.
        StationApi api = new StationApi(context);
        // Read once, before any request, so the comparison in the last-update handler uses the
        // timestamp stored at the start of this refresh.
        Date current = getLastUpdate();
        api.setLastUpdateListener(new StationApi.LastUpdateListener() {
            @Override
            public void onSuccess(Response response) {
                synchronized (DbController.this) {
                    String lastUpdate = null;
                    try {
                        lastUpdate = response.body().string();
                    } catch (IOException e) {
                        String msg = e.getMessage();
                        if (msg != null) {
                            Log.w("DBController.class", "DbController.onLastUpdateReponse.IOException" + msg);
                            ApiUtils.sendErrorReport(context, "DbController.onLastUpdateReponse.IOException", msg);
                        } else {
                            Log.w("DBController.class", "DbController.onLastUpdateReponse.IOException" + e.toString());
                            ApiUtils.sendErrorReport(context, "DbController.onLastUpdateReponse.IOException",
                                    "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                        }
                    }
                    Date fromAPI = ApiUtils.parseLastUpdate(lastUpdate, context);
                    // With the seeded value stored, any parsed server date is later and the list
                    // is downloaded; with an equal stored date, nothing is downloaded and the
                    // station half counts as done.
                    if (fromAPI != null && fromAPI.after(current)) {
                        // emisorasLoaded stays false here; the station handler below sets it once
                        // the list response arrives.
                        api.fetchStations();
                    } else {
                        emisorasLoaded = true;
                        if (topLoaded) listener.onReady();
                    }
                }
            }

            @Override
            public void onError() {
                synchronized (DbController.this) {
                    // An error still completes the station half, so a top list that already
                    // arrived is not left waiting; the outcome reported is decided by the half
                    // that finishes second.
                    emisorasLoaded = true;
                    if (topLoaded)
                        listener.onFailed();
                }
            }
        });
        api.fetchLastUpdate();
        api.setStationsListener(new StationApi.StationsListener() {
            @Override
            public void onSuccess(Response response) {
                synchronized (DbController.this) {
                    // Marked done before the body is read, so a read failure still completes this
                    // half.
                    emisorasLoaded = true;
                    String emisoras_json = null;
                    try {
                        emisoras_json = response.body().string();
                    } catch (IOException e) {
                        String msg = e.getMessage();
                        if (msg != null) {
                            Log.w("DBController.class", "DbController.onGetEmisorasResponse.IOException" + msg);
                            ApiUtils.sendErrorReport(context, "DbController.onGetEmisorasResponse.IOException", msg);
                        } else {
                            Log.w("DBController.class", "DbController.onGetEmisorasResponse.IOException" + e.toString());
                            ApiUtils.sendErrorReport(context, "DbController.onGetEmisorasResponse.IOException",
                                    "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                        }
                    }
                    // The same body is parsed twice: once for its timestamp and once for the
                    // station list.
                    Date newDate = ApiUtils.parseLastUpdate(emisoras_json, context);
                    ArrayList<Station> emisorasList = ApiUtils.parseStations(emisoras_json, context);
                    boolean replaced = replaceStations(emisorasList);
                    // The stored timestamp advances only with a stored list and a readable date, so an
                    // empty list is downloaded again on the next refresh.
                    if (replaced && newDate != null) setLastUpdate(formatDate(newDate));
                    // The listener only fires once both halves are done, so whichever response arrives
                    // second reports. An empty parsed list leaves the old rows in place and, arriving
                    // second, reports a failure.
                    if (topLoaded) {
                        if (replaced) listener.onReady();
                        else listener.onFailed();
                    }

                }
            }

            @Override
            public void onError() {
                synchronized (DbController.this) {
                    emisorasLoaded = true;
                    if (topLoaded) listener.onFailed();
                }
            }
        });
        api.setTopStationsListener(new StationApi.TopStationsListener() {
            @Override
            public void onSuccess(Response response) {
                synchronized (DbController.this) {
                    String topJson = null;
                    try {
                        topJson = response.body().string();
                    } catch (IOException e) {
                        String msg = e.getMessage();
                        if (msg != null) {
                            Log.w("DBController.class", "DbController.onGetTopEmisorasResponse.IOException" + msg);
                            ApiUtils.sendErrorReport(context, "DbController.onGetTopEmisorasResponse.IOException", msg);
                        } else {
                            Log.w("DBController.class", "DbController.onGetTopEmisorasResponse.IOException" + e.toString());
                            ApiUtils.sendErrorReport(context, "DbController.onGetTopEmisorasResponse.IOException",
                                    "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                        }
                    }
                    // Set before parsing, so even an unreadable body completes this half of the
                    // refresh.
                    topLoaded = true;
                    ArrayList<StationFav> topList = ApiUtils.parseFavStations(topJson, context);
                    boolean replaced = replaceTopStations(topList);
                    // Same pairing rule as the station response: onReady fires only if the station
                    // half has already set emisorasLoaded and the top list actually replaced the
                    // stored rows; an empty list arriving second reports a failure.
                    if (emisorasLoaded) {
                        if (replaced) listener.onReady();
                        else listener.onFailed();
                    }
                }
            }

            @Override
            public void onError() {
                synchronized (DbController.this) {
                    // Mirrors the station error handler: this half is done, and it reports a
                    // failure only if the station half has already finished.
                    topLoaded = true;
                    if (emisorasLoaded)
                        listener.onFailed();
                }
            }
        });
        // Started regardless of the last-update result, so the top list is refreshed on every
        // call.
        api.fetchTopStations();
    }

    public boolean replaceStations(ArrayList<Station> emisorasList) {
        // An empty list leaves the stored stations untouched and returns false, which the caller
        // treats as a failed download.
        if (emisorasList.size() > 0) {
            clearStations();
            // Rows are cleared and then inserted one call at a time, each taking the database lock
            // separately rather than sharing one transaction.
            for (int i = 0; i < emisorasList.size(); i++) {
                insertStation(emisorasList.get(i));
                Log.i("DBController.class", "Inserting" + emisorasList.get(i).getName());
            }
            return true;
        } else {
            Log.i("DBController.class", "La lista de emisoras estaba vacía");
            return false;
        }
    }

    public boolean replaceTopStations(ArrayList<StationFav> emisorasList) {
        // Same rule as replaceStations: only a non-empty list clears and replaces the stored
        // ranks.
        if (emisorasList.size() > 0) {
            clearTopStations();
            for (int i = 0; i < emisorasList.size(); i++) {
                insertTopStation(emisorasList.get(i));
                Log.i("DBController.class", "Inserting emifav" + emisorasList.get(i).getName());
            }
            return true;
        } else {
            Log.i("DBController.class", "La lista de emisoras estaba vacía");
            return false;
        }
    }

    /**
     * Replaces any earlier listener; the handlers in refreshAll read this field when they finish,
     * not when the refresh starts.
     */
    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    /**
     * The splash has finished with this refresh: its state ends here, so the next refresh reports
     * only when both of its halves arrive, and the splash is no longer held.
     */
    public void onSplashFinished() {
        topLoaded = false;
        emisorasLoaded = false;
        listener = null;
    }

    public static String formatDate(Date currentDate) {
        // HH is the 24-hour field, so 2:05:09 pm formats its time part as 14:05:09, the same form
        // getLastUpdate parses back.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(currentDate);
    }

    public void closeDatabase() {
        // getWritableDatabase opens the database if it is closed, so this call may open it only to
        // close it; a later get call on the helper opens it again.
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
}
