/*
 * Checks ApiUtils' parsers, its URL-safe Base64 and its null-aware comparison against the
 * fixture's catalogue, and how a failed HTTP call surfaces. Parse failures are expected to be
 * reported through a PUT form to the inframail path, which reportedError waits for and reads. The
 * fixture clears the recorded requests before each test, so a report left by an earlier test
 * cannot satisfy it. Calls that answer on other threads are awaited by polling while the main
 * looper runs.
 */
package com.priveria.radiouk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.priveria.radiouk.network.StationApi;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.stations.Station;
import com.priveria.radiouk.stations.StationFav;
import com.priveria.radiouk.support.ApiUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ApiFixture.setUp();
    }

    private static String reportedError() throws Exception {
        // Waits up to 20 seconds and returns the decoded error field. awaitRequest takes the
        // latest matching request, so within one test it reads the most recent report.
        return ApiFixture.awaitFormField("PUT", "/v1/inframail/gb", "error");
    }

    private static Date date(String text) throws Exception {
        // Builds the expected Date with the same pattern as the JSON's last_update, in the JVM's
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
    }

    @Test
    public void parseStationsReadsEntriesAndLeavesMissingOptionalFieldsNull() {
        List<Station> stations = ApiUtils.parseStations(ApiFixture.STATIONS, app);

        assertEquals(3, stations.size());
        Station full = stations.get(0);
        assertEquals(1, full.getId());
        assertEquals("Thames FM", full.getName());
        assertEquals("http://localhost/thames.mp3", full.getUrl());
        assertEquals("thames.png", full.getImage());
        assertEquals("http://localhost/thames2.mp3", full.getUrl2());
        assertEquals("http://localhost/thames3.mp3", full.getUrl3());
        assertEquals("London", full.getCity());
        assertEquals("98.8", full.getFrequency());
        Station sparse = stations.get(1);
        assertEquals("Radio Café", sparse.getName());
        assertEquals("Ynys Môn", sparse.getCity());
        // Keys missing from the JSON (url2, url3) and an explicit null frecuencia both come back
        // as null.
        assertNull(sparse.getUrl2());
        assertNull(sparse.getUrl3());
        assertNull(sparse.getFrequency());
        assertEquals(0, sparse.getGeoblocked());
        assertEquals(1, stations.get(2).getGeoblocked());
    }

    @Test
    public void parseStationsGivesNoStationsForABadAnswerAndReportsABadCode() throws Exception {
        assertTrue(ApiUtils.parseStations("{\"code\":404,\"data\":[]}", app).isEmpty());
        String error = reportedError();
        // The report ends with the rejected code, here 404.
        assertTrue(error, error.contains("Invalid code in json") && error.endsWith("404"));

        assertTrue(ApiUtils.parseStations("{\"code\":200,\"data\":[", app).isEmpty());
        // Only the third entry has "geoblocked":1, so this removes the field from that entry
        // alone. The whole result is then empty: one bad entry discards all of them, not just that
        // station.
        String lastWithoutGeoblocked = ApiFixture.STATIONS.replace("\"geoblocked\":1,", "");
        assertTrue(ApiUtils.parseStations(lastWithoutGeoblocked, app).isEmpty());
    }

    @Test
    public void parseFavStationsReadsIdAndRank() {
        List<StationFav> top = ApiUtils.parseFavStations(ApiFixture.TOP, app);

        assertEquals(2, top.size());
        assertEquals(1, top.get(0).getId());
        assertEquals(12345, top.get(0).getRank());
        assertEquals(3, top.get(1).getId());
        assertEquals(9999, top.get(1).getRank());
    }

    @Test
    public void parseLastUpdateFallsBackTo1900OnlyForABadCodeOrNoData() throws Exception {
        assertEquals(date("2026-12-01 10:00:00"), ApiUtils.parseLastUpdate(ApiFixture.LAST_UPDATE, app));
        // A date in another format gives null, unlike a bad code or null text, which give the 1900
        // fallback; text that isn't JSON also gives null.
        assertNull(ApiUtils.parseLastUpdate("{\"code\":200,\"last_update\":\"01/12/2026\"}", app));
        assertEquals(date("1900-01-01 00:00:00"), ApiUtils.parseLastUpdate("{\"code\":500}", app));
        assertEquals(date("1900-01-01 00:00:00"), ApiUtils.parseLastUpdate(null, app));
        assertNull(ApiUtils.parseLastUpdate("<html>", app));
    }

    @Test
    public void parseCountryCodeFallsBackToTheResourceCountryAndReports() throws Exception {
        assertEquals("FR", ApiUtils.parseCountryCode("{\"status\":\"success\",\"countryCode\":\"FR\"}", app));

        // A failed lookup returns gb and reports the answer, so its status text fail shows up in
        // the error field.
        assertEquals("gb", ApiUtils.parseCountryCode("{\"status\":\"fail\",\"message\":\"reserved range\"}", app));
        assertTrue(reportedError().contains("fail"));
        assertEquals("gb", ApiUtils.parseCountryCode("not json", app));
    }

    @Test
    public void fetchCountryCodeStoresTheLookupTrimmedAndLowerCased() throws Exception {
        // Overrides the default GB answer; the padding shows that the stored code is trimmed as
        // well as lower-cased.
        ApiFixture.answer("/json", 200, "{\"status\":\"success\",\"countryCode\":\" FR \"}");

        ApiUtils.fetchCountryCode(app);

        // fetchCountryCode returns before the answer comes, so the test polls the preference store
        // until it holds fr.
        AndroidHost.await("the stored country", () -> "fr".equals(new PreferenceStore().getCountryCode(app)));
        // The lookup goes through the proxy, so its recorded target is the whole URL rather than a
        // path.
        assertNotNull(ApiFixture.find("GET", "http://ip-api.com/json"));
    }

    @Test
    public void base64IsUrlSafeAndRoundTrips() {
        String url = "http://localhost/a?b=~~~&c=???";

        String encoded = ApiUtils.encodeBase64(url);

        assertFalse(encoded, encoded.contains("+") || encoded.contains("/"));
        assertEquals(url, ApiUtils.decodeBase64(encoded));
        // "~~~" is 7E7E7E, which splits into 6-bit groups 31, 39, 57, 62 (f n 5 -). "???" is
        // 3F3F3F, which gives 15, 51, 60, 63 (P z 8 _). Standard Base64 would write + and / for 62
        // and 63.
        assertEquals("~~~???", ApiUtils.decodeBase64("fn5-Pz8_"));
    }

    @Test
    public void equalsSafeTreatsTwoNullsAsEqual() {
        assertTrue(ApiUtils.equalsSafe(null, null));
        assertFalse(ApiUtils.equalsSafe(null, "gb"));
        assertFalse(ApiUtils.equalsSafe("gb", null));
        assertTrue(ApiUtils.equalsSafe("gb", new String("gb")));
        assertFalse(ApiUtils.equalsSafe("gb", "fr"));
    }

    @Test
    public void httpFailureIsReportedAndEndsInOnError() throws Exception {
        ApiFixture.answer("/emisoras", 500, "");
        // Atomic so that a flag set in the callback is seen by the polling test, whichever thread
        // runs onError.
        AtomicBoolean failed = new AtomicBoolean();
        StationApi api = new StationApi(app);
        api.setStationsListener(new StationApi.StationsListener() {
            @Override
            public void onSuccess(Response response) {
            }

            @Override
            public void onError() {
                failed.set(true);
            }
        });

        api.fetchStations();

        AndroidHost.await("onError", failed::get);
        String error = reportedError();
        // The report names the failing method and carries the HTTP status.
        assertTrue(error, error.contains("runGetEmisoras") && error.contains("500"));
    }
}
