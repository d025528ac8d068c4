/*
 * Static helpers that check connectivity, read the app's version code and name, and convert
 * strings to and from URL-safe Base64. They also turn JSON responses from the station web API into
 * stations, favourite stations, a country code and a last-update date. The parsers share one
 * pattern: they accept a response only when its status or code field matches. On a rejected value
 * or malformed JSON they log, call sendErrorReport and return a fallback instead of throwing.
 * fetchCountryCode requests the code through StationApi, runs the body through parseCountryCode
 * and saves the result in PreferenceStore. No state is kept between calls; fetchCountryCode and
 * sendErrorReport each build their own StationApi.
 */
package com.priveria.radiouk.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.equipme.radiouk.R;
import com.priveria.radiouk.network.StationApi;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.stations.Station;
import com.priveria.radiouk.stations.StationFav;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiUtils.
 *
 * The methods defined in ApiUtils class are used to simplify
 * the calls to the web api and retrieve information such as
 * version code and name, country code...
 */

public class ApiUtils {


    /**
     * Check if there is network connection or not.
     * 
     * @param context the context.
     * @return true if there is network connection, false otherwise.
     */
    public static boolean isNetworkConnected(Context context) {
        // A missing connectivity service or network list falls through to false, so callers get
        // false rather than an exception when the platform gives nothing back.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] networkInfo = cm.getAllNetworkInfo();

            if (networkInfo != null) {
                // One network in the CONNECTED state is enough; the loop returns on the first
                // match, and a list of only connecting or disconnected networks ends in false.
                for (int i = 0; i < networkInfo.length; i++)
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Get current version code of the application.
     *
     * @param context the context.
     * @return the version code of the application.
     */
    public static Integer getVersionCode(Context context) {
        // 0 is the fallback returned for a null context, a missing package manager or package
        // info, or a NameNotFoundException, so callers cannot tell these cases apart from a real
        // code of 0.
        Integer versionCode = 0;

        if (context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();

                if (packageManager != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

                    if (packageInfo != null) {
                        versionCode = packageInfo.versionCode;
                    }
                }
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e("Utildata.class", "Unable to get application version code");
            }
        }

        return versionCode;
    }

    /**
     * Get current version name of the application.
     *
     * @param context the context.
     * @return the version name of the application.
     */
    public static String getVersionName(Context context) {
        // The empty string plays the same fallback role as 0 in getVersionCode for a null context
        // or a failed lookup.
        String versionName = "";

        if (context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();

                if (packageManager != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

                    if (packageInfo != null) {
                        versionName = packageInfo.versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e("Utildata.class", "Unable to get application version name");
            }
        }

        return versionName;
    }

    /**
     * Encode the string data at base 64.
     *
     * @param value the string data to encode.
     * @return the encoded string.
     */
    public static String encodeBase64(String value) {
        byte[] bytes = null;

        try {
            // UTF-8 is used so that non-ASCII characters survive the round trip through
            // decodeBase64, which decodes with the same charset.
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // URL_SAFE swaps '+' and '/' for '-' and '_'; padding and line breaks are kept because
        // NO_PADDING and NO_WRAP are not set, so for example "hi" encodes to "aGk=" followed by a
        // newline.
        return Base64.encodeToString(bytes, Base64.URL_SAFE);
    }

    /**
     * Decode the string data that is at base 64.
     *
     * @param value the string data to decode.
     * @return the decoded string.
     */
    public static String decodeBase64(String value) {
        // Decoding uses the same URL_SAFE flag as encodeBase64, so its output decodes back to the
        // original text; input that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException, which is not caught here.
        byte[] bytes = Base64.decode(value, Base64.URL_SAFE);
        String decoded = null;

        try {
            decoded = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return decoded;
    }

    /**
     * Fetch user's country information.
     * 
     * @param context the context.
     */
    public static void fetchCountryCode(final Context context) {
        StationApi stationApi = new StationApi(context);
        final PreferenceStore preferences = new PreferenceStore();

        stationApi.fetchCountryCode();

        stationApi.setCountryCodeListener(new StationApi.CountryCodeListener() {
            @Override
            public void onSuccess(Response response) {
                try {
                    // The body is read once with string(), then the parsed code is trimmed and
                    // lower-cased before saving, so a response code of " GB" is stored as "gb";
                    // the fallback resource from parseCountryCode goes through the same
                    // normalisation.
                    String codigoPais = ApiUtils.parseCountryCode(response.body().string(),context).trim().toLowerCase();
                    preferences.saveCountryCode(context, codigoPais);

                    Log.d("Utildata.class","El c\u00f3digo de pais :"+codigoPais);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("Utildata.class","onGetCountryCodeResponse.IOException" + e.getMessage());
                }
            }

            @Override
            public void onError() {
                // A failed request only logs; nothing is saved to PreferenceStore on this path.
                Log.d("Utildata.class","onGetCountryCodeFailure");
            }
        });
    }

    /**
     * Parse a json string to get the user's country information.
     * 
     * @param data the data to parse.
     * @param context the context.
     * @return the user's country information.
     */
    public static String parseCountryCode(String data, Context context) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String code = jsonObject.getString("status");

            // Only a status containing "success" reads countryCode; if that field is absent,
            // getString throws JSONException and the catch below supplies the fallback.
            if(code.contains("success") )
            {
                return jsonObject.getString("countryCode");
            }
            else
            {
                final Resources resources = context.getResources();
                Log.w("Utildata.class", "UtilData.jsonToCountryCode.Invalid code in json" + code);

                ApiUtils.sendErrorReport(context,
                        "UtilData.jsonToCountryCode.Invalid code in json", code);

                // Any other status is reported and answered with the R.string.api_pais resource,
                // so callers get a string back rather than null.
                return resources.getString(R.string.api_pais);
            }

        } catch (JSONException ex) {
            // Malformed JSON, a missing status or a missing countryCode all end here; the raw data
            // is appended to the report to show what the server sent.
            final String err = ex.getMessage();
            final Resources resources = context.getResources();
            Log.w("Utildata.class", "UtilData.jsonToCountryCode.JSONException.Exception:" + err + ".Data:" + data);

            ApiUtils.sendErrorReport(context,
                    "UtilData.jsonToCountryCode.JSONException.Exception:", err + ".Data:" + data);

            return resources.getString(R.string.api_pais);
        }
    }

    /**
     * Parse the json string and get the list of stations.
     *
     * @param data the json string to parse.
     * @param context the context.
     * @return the list of stations.
     */
    public static ArrayList<Station> parseStations(String data, Context context) {
        ArrayList<Station> stations = new ArrayList<>();

        // A null body yields an empty list without sending any error report, unlike the
        // rejected-code and parse-failure branches.
        if (data != null) {
            try {
                JSONObject jsonStation = new JSONObject(data);
                int codigo = jsonStation.getInt("code");
                // Only code 200 is accepted; the station objects are read from the data array in
                // order and added in that order.
                if (codigo == 200) {
                    JSONArray listaEmisoras = jsonStation.getJSONArray("data");

                    Station station;
                    for (int i = 0; i < listaEmisoras.length(); i++) {
                        JSONObject oEmisora = listaEmisoras.getJSONObject(i);
                        int id = oEmisora.getInt("id");
                        // Each text field is encoded to UTF-8 bytes and rebuilt with the platform
                        // default charset, which on Android is UTF-8, so the value is unchanged;
                        // this round trip is the only source of the UnsupportedEncodingException
                        // caught below.
                        String nombre = new String(oEmisora.getString("nombre").getBytes("UTF-8"));
                        String url = new String(oEmisora.getString("url").getBytes("UTF-8"));
                        String imagen = new String(oEmisora.getString("imagen").getBytes("UTF-8"));
                        station = new Station(id, nombre, url, null, imagen);

                        // url2, url3, ciudad and frecuencia may be absent or JSON null and then
                        // become null, while id, nombre, url, imagen and geoblocked are required:
                        // a missing one throws JSONException and empties the whole result.
                        station.setUrl2(oEmisora.isNull("url2") ? null : oEmisora.getString("url2"));
                        station.setUrl3(oEmisora.isNull("url3") ? null : oEmisora.getString("url3"));
                        station.setCity(oEmisora.isNull("ciudad") ? null : oEmisora.getString("ciudad"));
                        station.setFrequency(oEmisora.isNull("frecuencia") ? null : oEmisora.getString("frecuencia"));
                        station.setGeoblocked(oEmisora.getInt("geoblocked"));

                        stations.add(station);
                    }
                } else {
                    Log.w("Utildata.class", "UtilData.jsonToStationList.Invalid code in json" + codigo);

                    ApiUtils.sendErrorReport(context,
                            "UtilData.jsonToStationList.Invalid code in json",
                            Integer.toString(codigo));
                    stations = new ArrayList<>();
                }
            } catch (JSONException ex) {
                final String err = ex.getMessage();

                Log.w("Utildata.class", "UtilData.jsonToStationList.JSONException.Exception:" + err + ".Data:" + data);

                ApiUtils.sendErrorReport(context,
                        "UtilData.jsonToStationList.JSONException.Exception:", err + ".Data:" + data);
                // Replacing the list here drops any stations already added before the failing
                // entry, so one bad entry among ten yields an empty list rather than nine
                // stations.
                stations = new ArrayList<>();
            } catch (UnsupportedEncodingException e) {
                final String err = e.getMessage();

                Log.w("Utildata.class",
                        "UtilData.jsonToStationList.UnsupportedEncodingException" + err);

                ApiUtils.sendErrorReport(context,
                        "UtilData.jsonToStationList.UnsupportedEncodingException", err);
                stations = new ArrayList<>();
            }
        }

        return stations;
    }

    /**
     * Parse the json string and get the list of favorite stations.
     *
     * @param data the json string to parse.
     * @param context the context.
     * @return the list of favorite stations.
     */
    public static ArrayList<StationFav> parseFavStations(String data, Context context) {
        ArrayList<StationFav> stations = new ArrayList<>();

        if (data != null) {
            try {
                JSONObject jsonStation = new JSONObject(data);
                int codigo = jsonStation.getInt("code");
                if (codigo == 200) {
                    JSONArray listaEmisoras = jsonStation.getJSONArray("data");

                    StationFav station;
                    for (int i = 0; i < listaEmisoras.length(); i++) {
                        JSONObject oEmisora = listaEmisoras.getJSONObject(i);
                        // Favourite entries carry their id under idEmiFavorita rather than id, and
                        // the favorita flag is read as an int and passed to StationFav; all five
                        // fields are required, and a missing one empties the result as in
                        // parseStations.
                        int id = oEmisora.getInt("idEmiFavorita");
                        String nombre = new String(oEmisora.getString("nombre").getBytes("UTF-8"));
                        String url = new String(oEmisora.getString("url").getBytes("UTF-8"));
                        String imagen = new String(oEmisora.getString("imagen").getBytes("UTF-8"));
                        int favorito = oEmisora.getInt("favorita");

                        station = new StationFav(id, nombre, url, null, imagen, favorito);

                        stations.add(station);
                    }
                } else {
                    Log.w("Utildata.class", "UtilData.jsonToStationList.Invalid code in json" + codigo);

                    ApiUtils.sendErrorReport(context,
                            "UtilData.jsonToStationList.Invalid code in json",
                            Integer.toString(codigo));
                    stations = new ArrayList<>();
                }
            } catch (JSONException ex) {
                final String err = ex.getMessage();

                Log.w("Utildata.class", "UtilData.jsonToStationFavList.JSONException.Exception:" + err + ".Data:" + data);

                ApiUtils.sendErrorReport(context,
                        "UtilData.jsonToStationFavList.JSONException.Exception:", err + ".Data:" + data);
                stations = new ArrayList<>();
            } catch (UnsupportedEncodingException e) {
                final String err = e.getMessage();

                Log.w("Utildata.class",
                        "UtilData.jsonToStationList.UnsupportedEncodingException" + err);

                ApiUtils.sendErrorReport(context,
                        "UtilData.jsonToStationList.UnsupportedEncodingException", err);
                stations = new ArrayList<>();
            }
        }

        return stations;
    }

    /**
     * Parse the json object and get the date of the last update.
     *
     * @param data the json object data to parse.
     * @param context the context.
     * @return the date of the last update.
     */
    public static Date parseLastUpdate(String data, Context context) {
        // new Date() is returned only if parsing the fixed sentinel below fails; otherwise every
        // path overwrites it with a parsed date, the sentinel or null.
        Date date = new Date();
        if (data != null) {
            try {
                JSONObject jObjproyecto_fecha = new JSONObject(data);
                int codigo = jObjproyecto_fecha.getInt("code");
                if (codigo == 200) {
                    String fecha_proyecto = new String(jObjproyecto_fecha.getString("last_update").getBytes("UTF-8"));
                    try {
                        // The pattern with Locale.US is parsed in the device's default time zone;
                        // text it cannot parse gives ParseException, and the method then returns
                        // null without sending a report.
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(fecha_proyecto);
                        Log.i("Utildata.class", "jsonToDate-" + date);
                    } catch (ParseException ex1) {
                        Log.e("Utildata.class", "UtilData.jsonToDate.ParseException" + ex1.getMessage());
                        date = null;
                    }
                } else {
                    Log.w("Utildata.class", "UtilData.jsonToDate.Invalid code in json" + codigo);

                    ApiUtils.sendErrorReport(context,
                            "UtilData.jsonToDate.Invalid code in json",
                            Integer.toString(codigo));

                    try {
                        // A rejected code is reported and mapped to a fixed early sentinel date,
                        // the same value used for a null body, so both cases give one result that
                        // differs from the null returned for unparsable data.
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("1900-01-01 00:00:00");
                        Log.i("Utildata.class", "jsonToDate-" + date);
                    } catch (ParseException ex1) {
                        Log.e("Utildata.class", "UtilData.jsonToDate.ParseException" + ex1.getMessage());
                    }
                }
            } catch (JSONException ex) {
                final String err = ex.getMessage();

                Log.w("Utildata.class", "UtilData.jsonToDate.JSONException.Exception:" + err + ".Data:" + data);

                ApiUtils.sendErrorReport(context,
                        "UtilData.jsonToDate.JSONException.Exception:", err + ".Data:" + data);
                // Malformed JSON or a missing code or last_update field gives null, so callers
                // must handle three outcomes: a parsed date, the sentinel or null.
                date = null;
            } catch (UnsupportedEncodingException e) {
                final String err = e.getMessage();
                Log.w("Utildata.class",
                        "UtilData.jsonToDate.UnsupportedEncodingException" + err);

                ApiUtils.sendErrorReport(context,
                        "UtilData.jsonToDate.UnsupportedEncodingException", err);
                date = null;
            }
        } else {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("1900-01-01 00:00:00");
                Log.i("Utildata.class", "jsonToDate-" + date);
            } catch (ParseException ex1) {
                Log.e("Utildata.class", "UtilData.jsonToDate.ParseException" + ex1.getMessage());
            }
        }

        return date;
    }

    /**
     * Send an error report with the app version and device information to the web api.
     *
     * @param context the context.
     * @param errorLog the error location.
     * @param errorDescription the error details.
     */
    public static void sendErrorReport(final Context context, String errorLog, String errorDescription) {
        try {
            final Resources resources = context.getResources();
            StationApi downloadApi = new StationApi(context);
            // The report goes to domain/version/inframail/ plus the api_pais value, all taken from
            // string resources. The body joins the version name, manufacturer, model and SDK level
            // with " - ", then appends errorLog and errorDescription with no separator. For
            // example, a rejected station code of 500 on API level 29 ends in "API LEVEL -
            // 29UtilData.jsonToStationList.Invalid code in json500".
            downloadApi.putErrorReport(resources.getString(R.string.api_domain) + "/" +
                    resources.getString(R.string.api_version) + "/inframail/" +
                    resources.getString(R.string.api_pais),
                    resources.getString(R.string.versionName)
                            + " - " + Build.MANUFACTURER
                            + " - " + Build.MODEL
                            + " - API LEVEL - " + Build.VERSION.SDK_INT
                            + errorLog + errorDescription);
        } catch (Exception e) {
            // Every exception, including a failed resource lookup, is caught and logged, so the
            // parsers that call this never fail because reporting failed.
            e.printStackTrace();
            Log.e("Utildata.class", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Check if two string objects are equals or not.
     *
     * @param a the first string object to compare.
     * @param b the second string object to compare.
     * @return true if both string objects contain the same sequence of characters, false otherwise.
     */
    public static boolean equalsSafe(String a, String b) {
        // Two nulls count as equal and a null never equals a non-null value: (null, null) gives
        // true, while (null, "a") and ("a", null) give false.
        if (a == null) {
            return (b == null);
        }

        return a.equals(b);
    }
}
