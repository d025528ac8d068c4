/*
 * Checks MainActivity's station list and its StationsAdapter: rows built from ApiFixture's
 * catalogue, the geoblock notice that depends on the stored country code, the toolbar search
 * filter, and the JPEG logo name. The list tests go through ApiFixture.launchMain, while the
 * filter and logo tests build StationsAdapter and Station directly. Filtering runs off the calling
 * thread, so each check first idles or awaits the main looper.
 */
package com.priveria.radiouk.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.equipme.radiouk.R;
import com.priveria.radiouk.AndroidHost;
import com.priveria.radiouk.ApiFixture;
import com.priveria.radiouk.MainActivity;
import com.priveria.radiouk.prefs.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ApiFixture.setUp();
    }

    /**
     * Passing no convertView builds a fresh row on each call, so the row reflects the country code
     * stored at that moment.
     */
    private static TextView description(ListAdapter adapter, int position, ListView list) {
        return adapter.getView(position, null, list).findViewById(R.id.TextViewEmisorasListDescription);
    }

    @Test
    public void listShowsTheCatalogueWithLogosAndTheGeoblockNoticeAbroad() throws Exception {
        MainActivity activity = ApiFixture.launchMain();
        ListView list = activity.findViewById(R.id.emisorasListView);
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Thames FM", ((TextView) row.findViewById(R.id.TextViewEmisorasList)).getText().toString());
        assertEquals("London", description(adapter, 0, list).getText().toString());
        assertEquals("Southampton", description(adapter, 2, list).getText().toString());
        // Before the test saves a country code, the geoblocked Southampton row shows its city and
        // no left drawable.
        assertNull(description(adapter, 2, list).getCompoundDrawables()[0]);
        // The logo is requested as gb/thames.jpg, although the catalogue names thames.png.
        ApiFixture.awaitRequest("GET", "/images/stations/gb/thames.jpg");

        // Once the stored country is outside the UK, only the geoblocked row switches to the
        // notice with a left icon.
        new PreferenceStore().saveCountryCode(app, "fr");
        TextView geoblocked = description(adapter, 2, list);
        assertEquals("Only available in the United Kingdom", geoblocked.getText().toString());
        assertNotNull(geoblocked.getCompoundDrawables()[0]);
        assertEquals("London", description(adapter, 0, list).getText().toString());
    }

    @Test
    public void searchFiltersByNameOrCityIgnoringCaseAndAccents() throws Exception {
        MainActivity activity = ApiFixture.launchMain();
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        ListView list = activity.findViewById(R.id.emisorasListView);

        // "CAFE" matches "Radio Café" only if case and accents are both ignored; setQuery with
        // false filters without submitting.
        search.setQuery("CAFE", false);
        AndroidHost.await("the filter", () -> list.getAdapter().getCount() == 1);
        assertEquals("Radio Café", ((Station) list.getAdapter().getItem(0)).getName());

        // "ynys mon" matches the city Ynys Môn, so the one row left is station 2.
        search.setQuery("ynys mon", false);
        AndroidHost.await("the filter", () -> list.getAdapter().getCount() == 1);
        assertEquals(2, list.getAdapter().getItemId(0));

        search.setQuery("", false);
        AndroidHost.await("the whole list back", () -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void filterMatchesGenreAndListsEachStationOnce() throws Exception {
        Station jazz = new Station(1, "Jazz Jazz", "u", "Jazz", "j.png");
        Station news = new Station(2, "Talk", "u", "Néws", "t.png");
        news.setCity("Jazzington");
        StationsAdapter adapter = new StationsAdapter(app, 0, new ArrayList<>(Arrays.asList(jazz, news)));

        // "news" matches only the second station's "Néws", passed as the fourth constructor
        // argument.
        adapter.getFilter().filter("news");
        AndroidHost.idle();
        assertEquals(1, adapter.getCount());
        assertEquals(news, adapter.getStation(0));

        adapter.getFilter().filter(null);
        AndroidHost.await("a cleared filter to bring the whole list back", () -> adapter.getCount() == 2);

        // "jazz" matches the first station by its name and its fourth field, and the second by
        // city; a count of 2 shows the first is listed once.
        adapter.getFilter().filter("jazz");
        AndroidHost.idle();
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void imageUrlAsksForJpegLogosButKeepsThePlaceholder() {
        // Logo names ending in .png ask for .jpg, except noimage.png.
        assertEquals("thames.jpg", new Station(1, "n", "u", null, "thames.png").getImageUrl());
        assertEquals("noimage.png", new Station(1, "n", "u", null, "noimage.png").getImageUrl());
    }
}
