/*
 * Drives the favourites features of the main screen under Robolectric. Each result is checked
 * against the stored favourites, the list adapter and the PUT requests recorded for the favourite
 * API. Every test starts from ApiFixture.setUp, and the favourites-screen tests then seed the
 * catalogue, the stored favourites and the saved screen through openFavourites before the activity
 * launches. The star, delete-with-cancel, first-tap hint and drag-to-reorder paths are exercised
 * through view clicks and synthesised touch events. AndroidHost.idle runs between steps so queued
 * main-thread work finishes before each check.
 */
package com.priveria.radiouk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.equipme.radiouk.R;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.priveria.radiouk.database.DbController;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.stations.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Seeds favourites and the saved screen before launch, and reads the favourites back after
     * each action.
     */
    private final PreferenceStore store = new PreferenceStore();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ApiFixture.setUp();
    }

    /**
     * Station ids are one-based positions in the stored catalogue, so id 1 maps to stations.get(0)
     * and id 2 to stations.get(1), and an id past the catalogue size throws. All seeding,
     * including saved screen 1, happens before launchMain, so the activity starts on the
     * favourites list with these stations already stored.
     */
    private ListView openFavourites(int... stationIds) {
        ApiFixture.storeCatalogue();
        List<Station> stations = DbController.getInstance(app).getStations();
        for (int id : stationIds) {
            store.addFavourite(app, stations.get(id - 1));
        }
        store.saveCurrentScreen(app, 1);
        activity = ApiFixture.launchMain();
        return activity.findViewById(R.id.emisorasfavListView);
    }

    /**
     * Appends a semicolon after every name, so an empty list gives "" and two stations give
     * "A;B;". One string assertion then checks both the contents and the order.
     */
    private static String names(List<Station> stations) {
        StringBuilder names = new StringBuilder();
        for (Station station : stations) {
            names.append(station.getName()).append(';');
        }
        return names.toString();
    }

    /**
     * Dispatches one event straight to the list at the row's horizontal middle and vertical
     * centre, in list coordinates. For example, a row with top 100 and height 60 is hit at y 130.
     * The event is recycled after dispatch because obtain takes it from a shared pool.
     */
    private void touch(ListView list, int action, View row) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
        list.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void starAddsAndRemovesAFavouriteAndTellsTheApi() throws Exception {
        activity = ApiFixture.launchMain();
        ListView list = activity.findViewById(R.id.emisorasListView);
        View star = list.getChildAt(0).findViewById(R.id.ImageEmisorasFavList);

        // The first star click in the stations list adds the first station. The body is cloned
        // before reading because reading an okio buffer consumes it.
        star.performClick();
        assertEquals("Thames FM;", names(store.getFavourites(app)));
        assertEquals("favorita=true", ApiFixture.awaitRequest("PUT", "/v1/pais/gb/favorita/1").getBody().clone().readUtf8());

        // The second click removes the favourite again. The condition re-reads a cloned body on
        // every poll, so each check sees the full text.
        star.performClick();
        assertEquals("", names(store.getFavourites(app)));
        AndroidHost.await("favorita=false",
                () -> ApiFixture.find("PUT", "/favorita/1").getBody().clone().readUtf8().equals("favorita=false"));
    }

    @Test
    public void favouritesListAndTwoStepDeleteWithCancel() throws Exception {
        ListView list = openFavourites(1, 2);
        assertEquals(2, list.getAdapter().getCount());
        View star = list.getChildAt(0).findViewById(R.id.ImageEmisorasFavList);

        // In the favourites list a first star click only marks the row for deletion and reveals
        // the cancel icon, and the count stays at 2.
        star.performClick();
        AndroidHost.idle();
        View row = list.getChildAt(0);
        assertEquals("a first tap only marks the row", 2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ImageCancelDelete).getVisibility());
        row.findViewById(R.id.ImageCancelDelete).performClick();
        AndroidHost.idle();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ImageCancelDelete).getVisibility());

        // Rows are fetched again after each idle instead of being reused. Two star clicks on the
        // first row delete station 1, leaving only the second favourite and sending favorita=false
        // for id 1.
        list.getChildAt(0).findViewById(R.id.ImageEmisorasFavList).performClick();
        AndroidHost.idle();
        list.getChildAt(0).findViewById(R.id.ImageEmisorasFavList).performClick();
        AndroidHost.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Radio Café;", names(store.getFavourites(app)));
        assertEquals("favorita=false", ApiFixture.awaitRequest("PUT", "/v1/pais/gb/favorita/1").getBody().readUtf8());
    }

    @Test
    public void firstTapWithTwoFavouritesShowsTheDragHintOnceAndPlays() {
        ListView list = openFavourites(1, 2);
        // Clicking the second of two favourites shows the drag hint overlay and clears the
        // first-run flag so the hint is not shown again. It also starts playback of the tapped
        // station.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        AndroidHost.idle();
        assertTrue(AndroidHost.shows(activity.getWindow().getDecorView(), ShowcaseView.class));
        assertFalse(store.isFirstRun(app));
        assertEquals("Radio Café", ApiFixture.service.getStation().getName());
    }

    @Test
    public void draggingARowBelowAnotherKeepsTheNewOrder() {
        ListView list = openFavourites(1, 2);
        View first = list.getChildAt(0);
        // The long click starts dragging row 0, and moving over row 1 and lifting there drops it
        // below. The two stations therefore swap in both the adapter and the stored favourites.
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, list.getAdapter().getItemId(0));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(1));
        AndroidHost.idle();
        assertEquals("Radio Café", ((Station) list.getAdapter().getItem(0)).getName());
        assertEquals("Radio Café;Thames FM;", names(store.getFavourites(app)));

        // Going to stations and back rebuilds the favourites screen, so its first row must come
        // from the stored order. The stations list must also be gone from the view tree.
        activity.onNavigationItemSelected(((android.support.design.widget.NavigationView)
                activity.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.stations_id));
        activity.onNavigationItemSelected(((android.support.design.widget.NavigationView)
                activity.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.favorites_id));
        AndroidHost.idle();
        ListView reopened = activity.findViewById(R.id.emisorasfavListView);
        assertEquals("Radio Café", ((Station) reopened.getAdapter().getItem(0)).getName());
        assertNull(activity.findViewById(R.id.emisorasListView));
    }
}
