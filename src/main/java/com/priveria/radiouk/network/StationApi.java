/*
 * Wraps the app's HTTP calls with OkHttp, all sent asynchronously through enqueue so callers never
 * block. The fetch methods build a URL, mostly from string resources, and add basic credentials
 * through addAuthorization, except the country-code and redirect lookups. Results go to a listener
 * interface that the caller sets first through the matching setter, and the redirect lookup parses
 * its own JSON into a StreamItem. For the four status-checked fetches, failed or non-200 replies
 * are logged and, except pure network failures, sent through ApiUtils.sendErrorReport before the
 * listener's onError runs. The put and post methods only log their outcome.
 */
package com.priveria.radiouk.network;

import android.content.Context;
import android.util.Log;

import com.equipme.radiouk.R;
import com.priveria.radiouk.support.ApiUtils;
import com.priveria.radiouk.support.StreamItem;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StationApi {

    /**
     * Shared client for the put and post calls and for fetchRedirect. It is static so the static
     * putErrorReport can use it too; the fetches that set timeouts build their own client per call
     * instead.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Receivers for each fetch's outcome. Each stays null until its setter runs, and the callbacks
     * call them without a null check, so the matching listener must be set before a fetch starts.
     */
    private StationsListener stationsListener;
    private LastUpdateListener lastUpdateListener;
    private TopStationsListener topStationsListener;
    private CountryCodeListener countryCodeListener;
    private RedirectListener redirectListener;
    /**
     * Used to read URL parts from string resources and passed to ApiUtils.sendErrorReport; the
     * constructor assigns it once.
     */
    private Context context = null;

    public StationApi(Context context) {
        this.context = context;
    }


    /**
     * Requests the station list for the configured country; with resources domain D, version V and
     * country P, the URL is D/V/pais/P/emisoras. The result arrives on an OkHttp background thread
     * through stationsListener, so UI work in the listener must switch threads.
     */
    public void fetchStations() {

        String baseUrl = context.getResources().getString(R.string.api_domain) + "/" + context.getResources().getString(R.string.api_version) + "/pais/" + context.getResources().getString(R.string.api_pais) + "/emisoras";

        // A new client per call, with a 5 s connect and 10 s read timeout, separate from the
        // shared httpClient.
        OkHttpClient clientOkHttp = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .build();


        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl);
        builder.get();
        // Credentials are added after build because addAuthorization works on a finished request
        // and returns a copy.
        Request request = addAuthorization(builder.build());

        Log.d("HttpRequestOK.class", "MS connect " + clientOkHttp.connectTimeoutMillis() + " Ms Read " + clientOkHttp.readTimeoutMillis());
        Call call = clientOkHttp.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("HttpRequestOK.class", "IOException try call.runGetEmisoras " + e.getMessage());
                // Network-level failures such as no connection or a timeout go straight to
                // onError, without an error report.
                stationsListener.onError();

            }

            @Override
            public void onResponse(Call call, Response response) {

                if (!response.isSuccessful()) {
                    // Unsuccessful responses are reported but still handled below
                    try {
                        // Thrown and caught at once only to build a message from the Response's
                        // toString; execution then continues to the header logging and the status
                        // check below.
                        throw new IOException("Unexpected code.runGetEmisoras" + response);
                    } catch (IOException e) {
                        String errorMsg = e.getMessage();
                        if (errorMsg != null) {
                            Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetEmisoras" + errorMsg);
                            // The report holds the status code, the headers and the body object's
                            // toString, not its content, so the body stays unread for the
                            // listener.
                            ApiUtils.sendErrorReport(context, "HttpRequestOK.class : IOException Unexpected code :.runGetEmisoras", "Exception-" + errorMsg + "Response - \n" + response.code() + response.headers() + response.body());
                        } else {
                            Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetEmisoras" + e.toString());
                            ApiUtils.sendErrorReport(context, "HttpRequestOK.class : IOException Unexpected code :.runGetEmisoras", "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                        }
                    }
                }
                // Headers are logged for every response that arrives, successful or not.
                Headers responseHeaders = response.headers();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    Log.i("HttpRequestOK.class", responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                // Only exactly 200 counts as success, stricter than isSuccessful. A 204 skips the
                // block above yet lands here as an error, while a 404 is reported twice, once
                // above and once here, and then ends in onError.
                if (response.code() == 200) {
                    // On success the open Response is handed over unread and unclosed; the
                    // listener owns it and must read or close its body.
                    stationsListener.onSuccess(response);
                } else {
                    Log.w("HttpRequestOK.class", "Invalid code in json.runGetEmisoras" + response.code());
                    ApiUtils.sendErrorReport(context, "HttpRequestOK.class.runGetEmisoras: Invalid code in json", "Code in json - " + response.code() + response.headers() + response.body());
                    // Closed here because the listener gets only onError and never sees this
                    // response.
                    response.close();
                    stationsListener.onError();
                }
            }
        });

    }

    /**
     * Same flow as fetchStations for the D/V/pais/P/favorita path, reporting to
     * topStationsListener. Context.getString reads the same resources as getResources().getString.
     */
    public void fetchTopStations() {


        String baseUrl = context.getString(R.string.api_domain) + "/" + context.getString(R.string.api_version) + "/pais/" + context.getString(R.string.api_pais) + "/favorita";

        OkHttpClient clientOkHttp = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .build();

        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl);
        builder.get();
        Request request = addAuthorization(builder.build());

        Log.d("HttpRequestOK.class", "MS connect " + clientOkHttp.connectTimeoutMillis() + " Ms Read " + clientOkHttp.readTimeoutMillis());
        Call call = clientOkHttp.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("HttpRequestOK.class", "IOException try call.runGetTopEmisoras " + e.getMessage());
                topStationsListener.onError();

            }

            @Override
            public void onResponse(Call call, Response response) {


                // As in fetchStations, a non-2xx reply is reported here and then still passes
                // through the header logging and the 200 check.
                if (!response.isSuccessful()) {
                    try {
                        throw new IOException("Unexpected code.runGetTopEmisoras" + response);
                    } catch (IOException e) {
                        String errorMsg = e.getMessage();
                        if (errorMsg != null) {
                            Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetEmisoras" + errorMsg);
                            ApiUtils.sendErrorReport(context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" + errorMsg + "Response - \n" + response.code() + response.headers() + response.body());
                        } else {
                            Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetEmisoras" + e.toString());
                            ApiUtils.sendErrorReport(context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                        }
                    }
                }
                Headers responseHeaders = response.headers();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    Log.i("HttpRequestOK.class", responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                if (response.code() == 200) {
                    topStationsListener.onSuccess(response);
                } else {
                    Log.w("HttpRequestOK.class", "Invalid code in json.runGetTopEmisoras" + response.code());
                    ApiUtils.sendErrorReport(context, "HttpRequestOK.class.runGetTopEmisoras: Invalid code in json", "Code in json - " + response.code() + response.headers() + response.body());
                    response.close();
                    topStationsListener.onError();
                }
            }
        });
    }

    /**
     * Same flow as fetchStations for the D/V/pais/P/last_update path, reporting to
     * lastUpdateListener.
     */
    public void fetchLastUpdate() {


        String baseUrl = context.getResources().getString(R.string.api_domain) + "/" + context.getResources().getString(R.string.api_version) + "/pais/" + context.getResources().getString(R.string.api_pais) + "/last_update";

        // The same 5 s to connect and 10 s to read as the other fetches.
        final OkHttpClient clientOkHttp = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .build();


        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl);
        // There is no get() call here, but a Request.Builder defaults to GET, so the method
        // matches the other fetches.
        Request request = addAuthorization(builder.build());

        Log.d("HttpRequestOK.class", "MS connect " + clientOkHttp.connectTimeoutMillis() + " Ms Read " + clientOkHttp.readTimeoutMillis());
        Call call = clientOkHttp.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("HttpRequestOK.class", "IOException try call.runGetLastUpdate " + e.getMessage());
                lastUpdateListener.onError();

            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    try {
                        throw new IOException("Unexpected code.runGetLastUpdate" + response);
                    } catch (IOException e) {
                        String errorMsg = e.getMessage();
                        if (errorMsg != null) {
                            Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetLastUpdate" + errorMsg);
                            ApiUtils.sendErrorReport(context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" + errorMsg + "Response - \n" + response.code() + response.headers() + response.body());
                        } else {
                            Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetLastUpdate" + e.toString());
                            ApiUtils.sendErrorReport(context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                        }
                    }
                }
                Headers responseHeaders = response.headers();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    Log.i("HttpRequestOK.class", responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                if (response.code() == 200) {
                    lastUpdateListener.onSuccess(response);
                } else {
                    Log.w("HttpRequestOK.class", "Invalid code in json.runGetLastUpdate" + response.code());
                    ApiUtils.sendErrorReport(context, "HttpRequestOK.class.runGetLastUpdate : Invalid code in json", "Code in json - " + response.code() + response.headers() + response.body());
                    response.close();
                    lastUpdateListener.onError();
                }
            }
        });
    }

    /**
     * Posts a caller-built body to any URL with credentials, on the shared client. The outcome is
     * only logged; nothing is reported back to the caller.
     */
    public void postErrorRequest(RequestBody formBody, String url) {

        Request.Builder builder = new Request.Builder();
        builder.url(url).post(formBody);
        Request request = addAuthorization(builder.build());

        Call call = httpClient.newCall(request);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On a non-2xx reply the response is closed and an IOException is thrown from the
                // callback, so the headers and body below are logged only for successful replies.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code.runPostErrorRequest" + response);
                }
                Headers responseHeaders = response.headers();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    Log.i("HttpRequestOK.class", responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                // string() reads the whole body into memory and closes the response.
                Log.i("HttpRequestOK.class", response.body().string());
            }
        });

    }


    /**
     * Sends a PUT with one form field, favorita, holding "true" or "false". Boolean.toString
     * unboxes dataSend, so a null value throws NullPointerException before any request is built.
     */
    public void putFavorite(String url, Boolean dataSend) {

        RequestBody formBody = new FormBody.Builder().add("favorita", Boolean.toString(dataSend)).build();

        Request.Builder builder = new Request.Builder();
        builder.url(url).put(formBody);
        Request request = addAuthorization(builder.build());

        Call call = httpClient.newCall(request);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code. runPutFavoritaRequest" + response);
                }
                Headers responseHeaders = response.headers();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    Log.i("HttpRequestOK.class", responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                Log.i("HttpRequestOK.class", response.body().string());
            }
        });
    }

    /**
     * Static so it can run without a StationApi instance; it relies only on the static httpClient
     * and addAuthorization. It sends the text as the form field error in a PUT.
     */
    public static void putErrorReport(String url, String dataSend) {

        RequestBody formBody = new FormBody.Builder().add("error", dataSend).build();

        Request.Builder builder = new Request.Builder();
        builder.url(url).put(formBody);
        Request request = addAuthorization(builder.build());

        Call call = httpClient.newCall(request);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code.runPutSendEmailInfra " + response);
                }
                Headers responseHeaders = response.headers();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    Log.i("HttpRequestOK.class", responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                Log.i("HttpRequestOK.class", response.body().string());
            }
        });

    }

    /**
     * Sends a PUT with an empty form body, because OkHttp rejects PUT requests that have no body.
     */
    public void putListen(String url) {


        Request.Builder builder = new Request.Builder();
        builder.put(new FormBody.Builder().build()).url(url);
        Request request = addAuthorization(builder.build());

        Call call = httpClient.newCall(request);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code. runPutListenRequest" + response);
                }
                Headers responseHeaders = response.headers();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    Log.i("HttpRequestOK.class", responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                Log.i("HttpRequestOK.class", response.body().string());
            }
        });
    }

    /**
     * Works like postErrorRequest: it posts the given body with credentials and only logs the
     * outcome.
     */
    public void postRequest(RequestBody formBody, String url) {


        Request.Builder builder = new Request.Builder();
        builder.url(url).post(formBody);
        Request request = addAuthorization(builder.build());

        Call call = httpClient.newCall(request);

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code.runPostRequest" + response);
                }
                Headers responseHeaders = response.headers();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    Log.i("HttpRequestOK.class", responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                Log.i("HttpRequestOK.class", response.body().string());
            }
        });
    }

    // Adds the API's basic auth credentials to the request
    private static Request addAuthorization(Request request) {
        // Request is immutable, so the header is set on a copy via newBuilder. header() replaces
        // any existing Authorization value rather than adding a second one.
        String credentials = Credentials.basic("API_USER", "API_PASSWORD");
        return request.newBuilder()
                .header("Authorization", credentials)
                .build();
    }


    /**
     * Looks up the country from a fixed external JSON endpoint instead of the app's API, so no
     * credentials are added. Otherwise it follows fetchStations' flow, timeouts and status rules,
     * reporting to countryCodeListener.
     */
    public void fetchCountryCode() {

        OkHttpClient clientOkHttp = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .build();


        Request.Builder builder = new Request.Builder();
        builder.url("http://ip-api.com/json");
        builder.get();
        Request request = builder.build();

        Log.d("HttpRequestOK.class", "runGetCountryCode.MS connect " + clientOkHttp.connectTimeoutMillis() + "runGetCountryCode.Ms Read " + clientOkHttp.readTimeoutMillis());
        // As with the other fetches, the listener gets the unclosed 200 Response and must parse
        // and close it.
        Call call = clientOkHttp.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("HttpRequestOK.class", "IOException try call.runGetCountryCode " + e.getMessage());
                countryCodeListener.onError();

            }

            @Override
            public void onResponse(Call call, Response response) {

                if (!response.isSuccessful()) {
                    try {
                        throw new IOException("Unexpected code.runGetCountryCode" + response);
                    } catch (IOException e) {
                        String errorMsg = e.getMessage();
                        if (errorMsg != null) {
                            Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetCountryCode" + errorMsg);
                            ApiUtils.sendErrorReport(context, "HttpRequestOK.class : IOException Unexpected code :.runGetCountryCode", "Exception-" + errorMsg + "Response - \n" + response.code() + response.headers() + response.body());
                        } else {
                            Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetEmisoras" + e.toString());
                            ApiUtils.sendErrorReport(context, "HttpRequestOK.class : IOException Unexpected code :.runGetCountryCode", "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                        }
                    }
                }
                Headers responseHeaders = response.headers();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    Log.i("HttpRequestOK.class", responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                if (response.code() == 200) {
                    countryCodeListener.onSuccess(response);
                } else {
                    Log.w("HttpRequestOK.class", "Invalid code in json.runGetCountryCode" + response.code());
                    ApiUtils.sendErrorReport(context, "HttpRequestOK.class.runGetCountryCode: Invalid code in json", "Code in json - " + response.code() + response.headers() + response.body());
                    response.close();
                    countryCodeListener.onError();
                }
            }
        });
    }

    /**
     * Each setter replaces the previous listener. The callbacks read the field when they run, so a
     * fetch already in flight reports to whichever listener is set at that moment.
     */
    public void setStationsListener(StationsListener listener) {
        stationsListener = listener;
    }

    public void setLastUpdateListener(LastUpdateListener listener) {
        lastUpdateListener = listener;
    }

    public void setTopStationsListener(TopStationsListener listener) {
        topStationsListener = listener;
    }

    public void setCountryCodeListener(CountryCodeListener listener) {
        countryCodeListener = listener;
    }

    public void setRedirectListener(RedirectListener listener) {
        redirectListener = listener;
    }


    /**
     * Checks the redirect document at D/json/redirect/P.json on the shared client, without
     * credentials. Only a parsed active flag of true leads to onRedirect; every other outcome,
     * including network failure, ends in onNoRedirect.
     */
    public void fetchRedirect() {

        String baseUrl = context.getString(R.string.api_domain) + "/json/redirect/" + context.getString(R.string.api_pais) + ".json";

        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl).addHeader("Content-Type", "application/json");
        Request request = builder.build();

        String TAG = "HttpRequestOK.class";
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                redirectListener.onNoRedirect();
                Log.e(TAG, "runGetRedirect.Failure." + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    // The body is parsed whatever the status code, so an error page that is not
                    // JSON throws JSONException and ends in onNoRedirect.
                    JSONObject responseJsonObject = new JSONObject(response.body().string());
                    Boolean active = responseJsonObject.getBoolean("active");
                    String msgTitle = new String(responseJsonObject.getString("tittle").getBytes("UTF-8"));
                    String msgMessage = new String(responseJsonObject.getString("message").getBytes("UTF-8"));
                    // All four keys, tittle included as spelled, must be present, and url must be
                    // a valid URL, even when active is false. A missing key raises JSONException
                    // and a bad URL raises MalformedURLException, which the general catch handles,
                    // so both end in onNoRedirect.
                    URL link = new URL(responseJsonObject.getString("url"));
                    if (active) {
                        // The StreamItem is built with true as its first argument, then the title,
                        // message and link read above.
                        redirectListener.onRedirect(new StreamItem(true, msgTitle, msgMessage, link));
                    } else {
                        redirectListener.onNoRedirect();
                    }
                } catch (JSONException e) {
                    redirectListener.onNoRedirect();
                    Log.w(TAG, "runGetRedirect.JSONException.Exception:" + e.getMessage());
                } catch (Exception e) {
                    // Any other failure, such as an IOException while reading the body, is also
                    // treated as no redirect.
                    redirectListener.onNoRedirect();
                    Log.w(TAG, "runGetRedirect.JSONException.Exception:" + e.getMessage());
                }
            }
        });


    }

    /**
     * Receives the result of fetchRedirect on an OkHttp background thread: onRedirect with the
     * parsed item, onNoRedirect in every other case.
     */
    public interface RedirectListener {
        void onRedirect(StreamItem streamItem);

        void onNoRedirect();
    }

    /**
     * Callbacks for fetchTopStations. onSuccess receives an open Response with status 200 that the
     * implementation must close.
     */
    public interface TopStationsListener {
        void onSuccess(Response response);

        void onError();
    }

    /**
     * Callbacks for fetchCountryCode, with the same contract: onSuccess gets an unclosed 200
     * Response, and onError covers network failures and every other status.
     */
    public interface CountryCodeListener {
        void onSuccess(Response response);

        void onError();
    }

    /**
     * Callbacks for fetchLastUpdate, called on a background thread, with the same ownership rule
     * for the Response.
     */
    public interface LastUpdateListener {
        void onSuccess(Response response);

        void onError();
    }

    /**
     * Callbacks for fetchStations. onError has no argument, so the cause is visible only in the
     * log and in the error report.
     */
    public interface StationsListener {
        void onSuccess(Response response);

        void onError();
    }
}
