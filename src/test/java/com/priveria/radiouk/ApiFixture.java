package com.priveria.radiouk;

import android.content.Context;

import com.priveria.radiouk.database.DbController;
import com.priveria.radiouk.player.PlayerService;
import com.priveria.radiouk.support.ApiUtils;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The app's API in the tests: a MockWebServer on api_domain's port (the country lookup reaches it
 * through the http.proxyHost that the build sets) that serves a small catalogue and records every
 * request, so a test sees what the app sent.
 */
public final class ApiFixture {
    public static final String LAST_UPDATE = "{\"code\":200,\"last_update\":\"2026-12-01 10:00:00\"}";
    public static final String STATIONS = "{\"code\":200,\"last_update\":\"2026-12-01 10:00:00\",\"data\":["
            + "{\"id\":1,\"nombre\":\"Thames FM\",\"url\":\"http://localhost/thames.mp3\",\"imagen\":\"thames.png\",\"geoblocked\":0,"
            + "\"url2\":\"http://localhost/thames2.mp3\",\"url3\":\"http://localhost/thames3.mp3\",\"ciudad\":\"London\",\"frecuencia\":\"98.8\"},"
            + "{\"id\":2,\"nombre\":\"Radio Café\",\"url\":\"http://localhost/cafe.m3u8\",\"imagen\":\"cafe.png\",\"geoblocked\":0,"
            + "\"ciudad\":\"Ynys Môn\",\"frecuencia\":null},"
            + "{\"id\":3,\"nombre\":\"Solent Waves\",\"url\":\"http://localhost/solent.mp3\",\"imagen\":\"solent.png\",\"geoblocked\":1,"
            + "\"ciudad\":\"Southampton\",\"frecuencia\":\"107.6\"}]}";
    public static final String TOP = "{\"code\":200,\"data\":["
            + "{\"idEmiFavorita\":1,\"nombre\":\"Thames FM\",\"url\":\"u\",\"imagen\":\"thames.png\",\"favorita\":12345},"
            + "{\"idEmiFavorita\":3,\"nombre\":\"Solent Waves\",\"url\":\"u\",\"imagen\":\"solent.png\",\"favorita\":9999}]}";

    private static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private static MockWebServer server;
    /**
     * The player service that launchMain started and bound.
     */
    public static PlayerService service;
    /**
     * The main screen that launchMain opened, to recreate it as a rotation does.
     */
    public static ActivityController<MainActivity> main;

    private ApiFixture() {
    }

    /**
     * Starts the server once and the app afresh for each test: no recorded requests, the default
     * answers, no DbController or Picasso (with its image cache) left from an earlier test, and
     * Android's part started.
     */
    public static void setUp() throws Exception {
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    requests.add(request);
                    String path = target(request);
                    for (Map.Entry<String, MockResponse> answer : answers.entrySet()) {
                        if (path.endsWith(answer.getKey())) {
                            return answer.getValue();
                        }
                    }
                    if (path.endsWith("/last_update")) {
                        return new MockResponse().setBody(LAST_UPDATE);
                    } else if (path.endsWith("/emisoras")) {
                        return new MockResponse().setBody(STATIONS);
                    } else if (path.endsWith("/favorita") && request.getMethod().equals("GET")) {
                        return new MockResponse().setBody(TOP);
                    } else if (path.endsWith("/redirect/gb.json")) {
                        return new MockResponse().setBody("{\"active\":false,\"tittle\":\"\",\"message\":\"\",\"url\":\"https://example.com\"}");
                    } else if (path.endsWith("/json")) {
                        return new MockResponse().setBody("{\"status\":\"success\",\"countryCode\":\"GB\"}");
                    }
                    return new MockResponse().setBody("{\"code\":200}");
                }
            });
            server.start(InetAddress.getByName("localhost"), Integer.getInteger("api.port", 8080));
        }
        requests.clear();
        answers.clear();
        Field instance = DbController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DbController) instance.get(null)).close();
            instance.set(null, null);
        }
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        AndroidHost.start();
    }

    /**
     * Stores the catalogue as a finished refresh does.
     */
    public static void storeCatalogue() {
        Context app = RuntimeEnvironment.getApplication();
        DbController db = DbController.getInstance(app);
        db.replaceStations(ApiUtils.parseStations(STATIONS, app));
        db.replaceTopStations(ApiUtils.parseFavStations(TOP, app));
    }

    /**
     * Stores the catalogue and opens the main screen, bound to a running
     * player service.
     */
    public static MainActivity launchMain() {
        storeCatalogue();
        service = AndroidHost.startPlayerService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AndroidHost.idle();
        return main.get();
    }

    /**
     * Answers requests whose path ends with the given one with this code and body; the answer
     * can still be delayed.
     */
    public static MockResponse answer(String pathEnd, int code, String body) {
        MockResponse response = new MockResponse().setResponseCode(code).setBody(body);
        answers.put(pathEnd, response);
        return response;
    }

    /**
     * Waits for the app to send a request with this method and a path that ends as given.
     */
    public static RecordedRequest awaitRequest(String method, String pathEnd) throws Exception {
        return AndroidHost.await(method + " " + pathEnd, () -> find(method, pathEnd));
    }

    /**
     * Waits for the app to send a form with this method and a path that ends as given, and reads
     * one field of it.
     */
    public static String awaitFormField(String method, String pathEnd, String name) throws Exception {
        String form = awaitRequest(method, pathEnd).getBody().readUtf8();
        return HttpUrl.get("http://form/?" + form).queryParameter(name);
    }

    /**
     * Waits until no call to the API is running: OkHttp names the thread of a call after its URL
     * while the call and its callback run.
     */
    public static void awaitApiCallsEnded() throws Exception {
        AndroidHost.await("the API calls to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("OkHttp http://localhost")));
    }

    /**
     * The request target as sent: a proxied request (the country lookup) carries the whole URL.
     */
    private static String target(RecordedRequest request) {
        return request.getRequestLine().split(" ")[1];
    }

    /**
     * The latest request with this method and a path that ends as given, or null.
     */
    public static RecordedRequest find(String method, String pathEnd) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            RecordedRequest request = requests.get(i);
            if (request.getMethod().equals(method) && target(request).endsWith(pathEnd)) {
                return request;
            }
        }
        return null;
    }
}
