/*
 * Drives DbController.refreshAll against the mock server and checks when its listener hears
 * onReady or onFailed. A refresh has two halves: a date check that may lead to a station download,
 * and a top-list download. The tests expect a single report only after both halves end, with the
 * top list already stored at onReady. refresh installs a new Recorder before each refreshAll.
 * awaitApiCallsEnded runs before the counts are checked, so a late duplicate callback would still
 * be counted.
 */
package com.priveria.radiouk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.priveria.radiouk.database.DbController;
import com.priveria.radiouk.database.RefreshListener;
import com.priveria.radiouk.stations.Station;
import com.priveria.radiouk.stations.StationFav;
import com.priveria.radiouk.support.ApiUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DbControllerTest {
    private DbController db;

    /**
     * Counts the callbacks, and on onReady how many top stations (a join of both halves) were stored.
     */
    private class Recorder implements RefreshListener {
        final AtomicInteger ready = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();
        /**
         * -1 until onReady runs, so a value of 2 proves the read happened inside the callback.
         */
        final AtomicInteger topAtReady = new AtomicInteger(-1);

        @Override
        public void onReady() {
            // Read inside the callback, so the count shows what was stored at the moment of the
            // report, not afterwards.
            topAtReady.set(db.getTopStations().size());
            ready.incrementAndGet();
        }

        @Override
        public void onFailed() {
            failed.incrementAndGet();
        }
    }

    @Before
    public void setUp() throws Exception {
        ApiFixture.setUp();
        db = DbController.getInstance(RuntimeEnvironment.getApplication());
    }

    private Recorder refresh() {
        Recorder recorder = new Recorder();
        // Set before refreshAll, so no callback of this refresh can be missed.
        db.setListener(recorder);
        db.refreshAll();
        return recorder;
    }

    @Test
    public void freshDatabaseDownloadsBothListsAndReportsOnceBothAreStored() throws Exception {
        Recorder recorder = refresh();

        AndroidHost.await("onReady", () -> recorder.ready.get() > 0);
        ApiFixture.awaitApiCallsEnded();
        assertEquals(1, recorder.ready.get());
        assertEquals(2, recorder.topAtReady.get());
        assertEquals(0, recorder.failed.get());

        List<Station> stations = db.getStations();
        assertEquals(3, stations.size());
        // Stations are stored with url and url2 Base64-encoded, which is why the expectations
        // encode and decode them.
        assertEquals(ApiUtils.encodeBase64("http://localhost/thames.mp3"), stations.get(0).getUrl());
        assertEquals("http://localhost/thames2.mp3", ApiUtils.decodeBase64(stations.get(0).getUrl2()));
        List<StationFav> top = db.getTopStations();
        assertEquals(2, top.size());
        // The top list's order is not asserted, so the entry is picked by id. Station 1 should
        // carry rank 12345 plus the url and city of the stored station.
        StationFav first = top.get(0).getId() == 1 ? top.get(0) : top.get(1);
        assertEquals(12345, first.getRank());
        assertEquals(stations.get(0).getUrl(), first.getUrl());
        assertEquals("London", first.getCity());
    }

    /**
     * DbController's writes lock the database object: holding it lets both lists arrive before
     * either is stored, as when the top list comes in while a long station list is being written.
     */
    @Test
    public void topListArrivingWhileStationsAreStoredStillReportsOnce() throws Exception {
        SQLiteDatabase storage = db.getWritableDatabase();
        Recorder recorder;
        // While the test holds this lock, DbController's writes block, so both downloads arrive
        // and wait before either is stored.
        synchronized (storage) {
            recorder = refresh();
            // Counts blocked threads that have a DbController frame on their stack. At 2 both
            // halves are waiting, and leaving the block lets them store in turn.
            AndroidHost.await("both halves to wait for the storage", () -> Thread.getAllStackTraces().entrySet().stream()
                    .filter(thread -> thread.getKey().getState() == Thread.State.BLOCKED && Arrays.stream(thread.getValue())
                            .anyMatch(frame -> frame.getClassName().startsWith(DbController.class.getName())))
                    .count() == 2);
        }

        AndroidHost.await("onReady", () -> recorder.ready.get() > 0);
        ApiFixture.awaitApiCallsEnded();
        assertEquals(1, recorder.ready.get());
        assertEquals(2, recorder.topAtReady.get());
    }

    @Test
    public void unchangedServerDateSkipsTheStationDownload() throws Exception {
        db.replaceStations(ApiUtils.parseStations(ApiFixture.STATIONS, RuntimeEnvironment.getApplication()));
        // Equals LAST_UPDATE's date, so the date check finds nothing newer.
        db.setLastUpdate("2026-12-01 10:00:00");

        Recorder recorder = refresh();

        AndroidHost.await("onReady", () -> recorder.ready.get() > 0);
        assertEquals(2, recorder.topAtReady.get());
        // Only the top list is downloaded, yet onReady still comes with both top stations stored.
        assertNull(ApiFixture.find("GET", "/emisoras"));
    }

    @Test
    public void emptyStationListKeepsTheStoredStations() throws Exception {
        db.replaceStations(ApiUtils.parseStations(ApiFixture.STATIONS, RuntimeEnvironment.getApplication()));
        ApiFixture.answer("/emisoras", 200, "{\"code\":200,\"last_update\":\"2026-12-01 10:00:00\",\"data\":[]}")
                .setHeadersDelay(500, TimeUnit.MILLISECONDS);

        Recorder recorder = refresh();

        AndroidHost.await("onFailed from the half that arrives second", () -> recorder.failed.get() > 0);
        ApiFixture.awaitApiCallsEnded();
        assertEquals(0, recorder.ready.get());
        assertEquals(3, db.getStations().size());
        // replaceStations refuses an empty list and returns false, which is why the three stored
        // stations remain.
        assertFalse(db.replaceStations(new ArrayList<>()));
    }

    @Test
    public void stationListWithAnUnreadableDateIsStillStored() throws Exception {
        // Only the date text changes; the entries still parse, so the stations are stored.
        ApiFixture.answer("/emisoras", 200, ApiFixture.STATIONS.replace("2026-12-01 10:00:00", "soon"));

        Recorder recorder = refresh();

        AndroidHost.await("onReady", () -> recorder.ready.get() > 0);
        assertEquals(3, db.getStations().size());
    }

    @Test
    public void failedDateCheckAndTopListReportFailure() throws Exception {
        ApiFixture.answer("/last_update", 500, "");
        ApiFixture.answer("/favorita", 500, "");

        Recorder recorder = refresh();

        AndroidHost.await("onFailed", () -> recorder.failed.get() > 0);
        // With both requests failing, the refresh ends in onFailed and never in onReady.
        assertEquals(0, recorder.ready.get());
    }

    @Test
    public void splashFinishedStartsTheNextRefreshAfreshAndLetsTheSplashGo() throws Exception {
        // Only a WeakReference to the first Recorder is kept, so it can be collected once
        // DbController lets go of it.
        WeakReference<Recorder> splash = new WeakReference<>(refresh());
        AndroidHost.await("the splash's onReady", () -> splash.get().ready.get() > 0);
        ApiFixture.awaitApiCallsEnded();

        db.onSplashFinished();
        AndroidHost.await("the splash's listener to be let go", () -> {
            // gc is only a request, so it is repeated on each poll until the reference is cleared.
            System.gc();
            return splash.get() == null;
        });
        Recorder next = refresh();

        AndroidHost.await("the next onReady", () -> next.ready.get() > 0);
        ApiFixture.awaitApiCallsEnded();
        // Exactly one onReady for the new refresh, so nothing from the splash's refresh carries
        // over.
        assertEquals(1, next.ready.get());
    }

    @Test
    public void aSecondRefreshReportsOnlyWhenBothOfItsHalvesArrive() throws Exception {
        Recorder first = refresh();
        AndroidHost.await("the first onReady", () -> first.ready.get() > 0);
        ApiFixture.awaitApiCallsEnded();
        // The delayed failure makes the top list the second half of the second refresh. onFailed
        // with no onReady shows that the halves finished by the first refresh don't count toward
        // this one.
        ApiFixture.answer("/favorita", 500, "").setHeadersDelay(500, TimeUnit.MILLISECONDS);

        Recorder second = refresh();

        AndroidHost.await("onFailed", () -> second.failed.get() > 0);
        ApiFixture.awaitApiCallsEnded();
        assertEquals(0, second.ready.get());
    }
}
