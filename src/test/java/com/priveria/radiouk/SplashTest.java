/*
 * Drives SplashActivity under Robolectric against ApiFixture's server and checks each way the
 * first screen can end: the consent dialog, the catalogue load, the redirect notice, offline and
 * failed loads, and the timer. Each test starts from ApiFixture.setUp and sets preferences or
 * per-path answers before it builds the activity. It then waits with AndroidHost.await while the
 * HTTP calls answer on their own threads. Results are read from the application shadow's queue of
 * started activities, the stored preferences and DbController.
 */
package com.priveria.radiouk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.equipme.radiouk.R;
import com.priveria.radiouk.database.DbController;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.stations.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same preferences the splash uses, so a test can preset consent and
     * favourites or check what the splash stored.
     */
    private final PreferenceStore store = new PreferenceStore();

    @Before
    public void setUp() throws Exception {
        ApiFixture.setUp();
    }

    /**
     * getNextStartedActivity returns null until the splash starts something, so await keeps
     * running the looper until an intent is there; the call also takes that intent off the queue.
     */
    private Intent awaitStarted() throws Exception {
        return AndroidHost.await("an activity to start", () -> shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firstStartAsksConsentLoadsCatalogueAndOpensMain() throws Exception {
        // Only the country lookup gets FR: the redirect path ends in gb.json, whose last five
        // characters are ".json" and not "/json", so it keeps the default answer.
        ApiFixture.answer("/json", 200, "{\"status\":\"success\",\"countryCode\":\"FR\"}");
        // A favourite with an outdated name; the last assertion expects the loaded catalogue to
        // rename it to station 1's current name.
        store.addFavourite(app, new Station(1, "Thames Old Name", "x", null, "thames.png"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertFalse("only the button closes the consent dialog", shadowOf(consent).isCancelable());

        consent.findViewById(R.id.gdpr_dialog_btn).performClick();

        assertTrue(store.getGdprAnswer(app));
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertNotNull(ApiFixture.find("GET", "/json/redirect/gb.json"));
        // The lookup's FR is expected to be stored in lower case.
        assertEquals("fr", store.getCountryCode(app));
        // Three stations and two top stations, as in ApiFixture's STATIONS and TOP.
        assertEquals(3, DbController.getInstance(app).getStations().size());
        assertEquals(2, DbController.getInstance(app).getTopStations().size());
        assertEquals("a changed favourite is refreshed", "Thames FM", store.getFavourites(app).get(0).getName());
    }

    @Test
    public void consentGivenLastOpensMainAtOnce() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        // Both catalogue requests are sent while the consent dialog is still up; waiting for the
        // OkHttp threads to end, then one idle, lets their callbacks store the results.
        ApiFixture.awaitRequest("GET", "/favorita");
        ApiFixture.awaitRequest("GET", "/emisoras");
        ApiFixture.awaitApiCallsEnded();
        AndroidHost.idle();
        assertEquals(2, DbController.getInstance(app).getTopStations().size());
        assertNull("nothing opens before consent", shadowOf(app).getNextStartedActivity());

        // With the load already done, one idle after the click must be enough to start
        // MainActivity, so no await is used here.
        consent.findViewById(R.id.gdpr_dialog_btn).performClick();
        AndroidHost.idle();

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Consent is stored first, so no consent dialog shows and the redirect notice is the only
     * dialog; await returns once the fragment tagged Update exists.
     */
    private Dialog openRedirectNotice() throws Exception {
        store.saveGdprAnswer(app, true);
        ApiFixture.answer("/redirect/gb.json", 200,
                "{\"active\":true,\"tittle\":\"New app\",\"message\":\"Please update\",\"url\":\"https://example.com/new\"}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return AndroidHost.await("the redirect notice",
                () -> (DialogFragment) splash.getFragmentManager().findFragmentByTag("Update")).getDialog();
    }

    @Test
    public void activeRedirectShowsNoticeAndContinueGoesOn() throws Exception {
        Dialog dialog = openRedirectNotice();
        assertEquals("New app", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Please update", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Even with the catalogue stored, nothing may start while the notice is open.
        AndroidHost.await("the catalogue", () -> DbController.getInstance(app).getTopStations().size() == 2);
        assertNull(shadowOf(app).getNextStartedActivity());

        dialog.findViewById(R.id.negative_button).performClick();

        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void redirectUpdateOpensItsLink() throws Exception {
        // The positive button leaves the splash for the redirect's url through an ACTION_VIEW
        // intent.
        openRedirectNotice().findViewById(R.id.positive_button).performClick();

        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/new", link.getDataString());
    }

    @Test
    public void offlineShowsRetryAndRetryStartsOver() {
        store.saveGdprAnswer(app, true);
        // Every network the ConnectivityManager reports is marked disconnected, so the splash sees
        // no connection at all.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Offline, the splash is expected to swap its progress indicator for the retry text and
        // button.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.SplashButton).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.SplashTextView).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.SplashProgress).getVisibility());

        splash.findViewById(R.id.SplashButton).performClick();

        // Retry starts over by finishing this splash and starting a new SplashActivity.
        assertTrue(splash.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashLeftAndResumedStillEndsByItsTimer() throws Exception {
        store.saveGdprAnswer(app, true);
        ApiFixture.answer("/favorita", 200, "{\"code\":200,\"data\":[]}");
        // The catalogue answer is held back one second, so the load is still running when the
        // splash is paused and resumed.
        ApiFixture.answer("/emisoras", 200, ApiFixture.STATIONS).setHeadersDelay(1, TimeUnit.SECONDS);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is left and resumed while the load runs; its timer is still expected to end
        // it.
        splash.pause().resume();

        // Empty favourites leave only the 20 s timer to end the splash.
        Thread.sleep(20000);
        // await idles the main looper so the timer's due work runs, and it allows up to 20 more
        // seconds.
        AndroidHost.await("the timer's retry button", () -> splash.get().findViewById(R.id.SplashButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedLoadShowsRetry() throws Exception {
        store.saveGdprAnswer(app, true);
        // With both of these failing, the test expects the retry button and no started activity.
        ApiFixture.answer("/last_update", 500, "");
        ApiFixture.answer("/favorita", 500, "");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        AndroidHost.await("the retry button", () -> splash.findViewById(R.id.SplashButton).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
