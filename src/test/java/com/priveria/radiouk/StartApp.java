/*
 * Runs the real startup path from end to end and records it. It builds SplashActivity from the
 * launcher intent, accepts consent, and hands the intent the splash started to a new MainActivity
 * bound to the player service. It then walks through playback, the drawer and its screens, the
 * sleep-timer dialog and the exit dialog. It calls AndroidHost.start but not ApiFixture.setUp, so
 * no fixture server, reset or canned answers are involved and every screen depends on the API
 * answers actually received. Each step waits with AndroidHost.await or idles the main looper
 * before its screenshot.
 */
package com.priveria.radiouk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.equipme.radiouk.R;
import com.priveria.radiouk.stations.Station;
import com.priveria.radiouk.support.ApiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Starts the app as the phone would, against the API at api_domain (the stand-in in stubs/api):
 * the launcher intent opens the splash, the consent dialog is accepted as a new user would, and the
 * app is followed into MainActivity. It prints the stations shown and saves a screenshot of each
 * screen under target/screens/. Run it with the command in the README; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Relative to the working directory; AndroidHost.screenshot creates it if it is missing.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        AndroidHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // The intent the manifest declares for launching, so the splash opens with the action and
        // category the launcher would use.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Dialog consent = AndroidHost.await("the consent dialog", ShadowDialog::getLatestDialog);
        AndroidHost.screenshot(splash.get(), consent, new File(screens, "1-splash-consent.png"));
        consent.findViewById(R.id.gdpr_dialog_btn).performClick();

        // The intent taken here is the one the splash started, and it is reused to build
        // MainActivity.
        Intent main = AndroidHost.await("MainActivity to be started", () -> shadowOf(app).getNextStartedActivity());
        assertTrue("the splash opens MainActivity", main.getComponent().getClassName().endsWith("MainActivity"));
        System.out.println("Country code stored: " + new com.priveria.radiouk.prefs.PreferenceStore().getCountryCode(app));

        // Started before MainActivity is built, so the activity's bindService gets the service's
        // binder.
        AndroidHost.startPlayerService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ListView list = AndroidHost.await("the station list", () -> (ListView) activity.findViewById(R.id.emisorasListView));
        System.out.println("Stations shown:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Station station = (Station) list.getAdapter().getItem(i);
            System.out.println("  " + station.getName() + " (" + station.getCity() + ", " + station.getFrequency() + ") "
                    + ApiUtils.decodeBase64(station.getUrl()));
        }
        AndroidHost.screenshot(activity, null, new File(screens, "2-stations.png"));

        // Clicking the first row plays that station; the visible pause button shows that playback
        // started.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        AndroidHost.await("the pause button", () -> activity.findViewById(R.id.ac_botonpause).getVisibility() == View.VISIBLE);
        AndroidHost.screenshot(activity, null, new File(screens, "3-playing.png"));

        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        AndroidHost.idle();
        AndroidHost.screenshot(activity, null, new File(screens, "4-drawer.png"));

        showScreen(activity, R.id.top20_id, "5-top20.png");
        showScreen(activity, R.id.favorites_id, "6-favourites.png");
        showScreen(activity, R.id.settings_id, "7-settings.png");

        ((android.widget.Switch) activity.findViewById(R.id.drawer_switch)).setChecked(true);
        AndroidHost.idle();
        AndroidHost.screenshot(activity, ShadowDialog.getLatestDialog(), new File(screens, "8-sleep-timer.png"));
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        activity.onBackPressed();
        AndroidHost.idle();
        AndroidHost.screenshot(activity, ShadowDialog.getLatestDialog(), new File(screens, "9-exit.png"));
        System.out.println("Screenshots saved in " + screens.getAbsolutePath());
    }

    /**
     * Selects a drawer item by calling the activity's listener with the NavigationView's menu
     * item, as a tap would, then idles before the screenshot.
     */
    private void showScreen(MainActivity activity, int itemId, String file) throws Exception {
        activity.onNavigationItemSelected(((android.support.design.widget.NavigationView)
                activity.findViewById(R.id.navigation_view)).getMenu().findItem(itemId));
        AndroidHost.idle();
        AndroidHost.screenshot(activity, null, new File(screens, file));
    }
}
