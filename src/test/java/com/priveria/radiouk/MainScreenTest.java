/*
 * Exercises the main activity's drawer navigation, screen titles, rate and share actions, top 20
 * count formatting, the settings screen, the sleep timer, back-button exit handling and
 * battery-saver behaviour under Robolectric. Each test launches the activity through ApiFixture
 * after setUp, then drives it through drawer clicks, dialogs found by fragment tag and system
 * broadcasts. AndroidHost.idle runs the main looper so fragment transactions and posted work
 * complete before each check. Started and stopped activities and services are read back from the
 * application shadow in the order they were recorded.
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
import android.os.PowerManager;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import com.equipme.radiouk.R;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.sleep.SleepDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ApiFixture.setUp();
    }

    /**
     * Finds the menu position of the id and clicks the navigation view's child at that same
     * position. Menu order and child order must therefore match, and the id must be in the menu
     * for the search to stop.
     */
    private void choose(int itemId) {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        int index = 0;
        while (navigation.getMenu().getItem(index).getItemId() != itemId) {
            index++;
        }
        navigation.getChildAt(index).performClick();
        AndroidHost.idle();
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getTitle().toString();
    }

    /**
     * The fragment under this tag must already be added; a missing tag gives null, and getDialog
     * is then called on it.
     */
    private Dialog dialog(String tag) {
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void drawerSwapsScreensSetsTitlesAndTheLastListScreenComesBack() {
        // A fresh launch opens on the stations screen.
        activity = ApiFixture.launchMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals("Stations", title());
        assertNotNull(activity.findViewById(R.id.emisorasListView));

        // Choosing an entry swaps the list screen, sets the toolbar title and closes the open
        // drawer.
        drawer.openDrawer(Gravity.START);
        choose(R.id.favorites_id);
        assertEquals("Favourites", title());
        assertNotNull(activity.findViewById(R.id.emisorasfavListView));
        assertNull(activity.findViewById(R.id.emisorasListView));
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        choose(R.id.top20_id);
        assertEquals("Top 20", title());
        // Settings is not a list screen, so the stored current screen stays at 2, the value left
        // by the top 20 choice.
        choose(R.id.settings_id);
        assertEquals("Settings", title());
        assertEquals("settings keep the last list screen", 2, new PreferenceStore().getCurrentScreen(app));

        // A second activity built from scratch reads that stored screen and opens on the top 20
        // list.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.idle();
        assertNotNull(next.findViewById(R.id.topemisorasListView));
    }

    @Test
    public void rateOpensTheStorePageAndShareOpensAChooser() {
        activity = ApiFixture.launchMain();
        // Rate and share each start one activity, read back in order. Neither changes the current
        // screen, so the title is still Stations afterwards.
        choose(R.id.rate_id);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.equipme.radiouk", store.getDataString());

        choose(R.id.share_id);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT, and that intent's text ends with
        // the app's package name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("com.equipme.radiouk"));
        assertEquals("Stations", title());
    }

    @Test
    public void top20ShowsCountsInThousandsAboveNineThousandNineHundredNinetyNine() {
        activity = ApiFixture.launchMain();
        choose(R.id.top20_id);
        // The adapter holds two stations, and getView with a null convertView inflates each row
        // fresh. A count above 9999 is shown in thousands with a K suffix, while 9999 itself is
        // shown in full.
        ListView list = activity.findViewById(R.id.topemisorasListView);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals("Thames FM", ((TextView) first.findViewById(R.id.TopTextViewEmisorasList)).getText().toString());
        assertEquals("12K", ((TextView) first.findViewById(R.id.TopemisorasNumFav)).getText().toString());
        assertEquals("9999", ((TextView) adapter.getView(1, null, list).findViewById(R.id.TopemisorasNumFav)).getText().toString());
    }

    @Test
    public void settingsShowsSettingsTab() {
        activity = ApiFixture.launchMain();
        choose(R.id.settings_id);
        // On the settings screen the preference list's second entry is the version, with summary
        // 1.0.
        ListView preferences = activity.findViewById(android.R.id.list);
        Preference version = (Preference) preferences.getAdapter().getItem(1);
        assertEquals("Version", version.getTitle().toString());
        assertEquals("1.0", version.getSummary().toString());
    }

    @Test
    public void sleepTimerFromTheDrawerSwitchAndTheActionBar() {
        activity = ApiFixture.launchMain();
        // Turning the drawer switch on opens the Sleep dialog with seven durations, the last being
        // 150 minutes. Its positive button is hidden while no timer runs.
        Switch sleepSwitch = activity.findViewById(R.id.drawer_switch);
        sleepSwitch.setChecked(true);
        AndroidHost.idle();
        ListView choices = dialog("Sleep").findViewById(R.id.list);
        assertEquals(7, choices.getAdapter().getCount());
        assertEquals("150 minutes", choices.getAdapter().getItem(6));
        assertEquals(View.GONE, dialog("Sleep").findViewById(R.id.positive_button).getVisibility());

        // Choosing the first entry starts a 900-second timer, which is 15 minutes. The switch
        // stays on and the sleep item appears in the toolbar.
        choices.performItemClick(null, 0, 0);
        AndroidHost.idle();
        assertTrue(ApiFixture.service.isSleepTimerActive());
        assertEquals(900, ApiFixture.service.getSleepTimerRemaining());
        assertTrue(sleepSwitch.isChecked());
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_sleep).isVisible());

        // The toolbar item reopens the Sleep dialog in its running form with a visible countdown.
        // The pattern accepts 00:14 or 00:15 because time may pass after the start. The positive
        // button then cancels the timer, turns the switch off and hides the toolbar item.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_sleep));
        AndroidHost.idle();
        Dialog running = dialog("Sleep");
        TextView countdown = running.findViewById(R.id.sleepTime);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(countdown.getText().toString().matches("00:1[45]:\\d\\d"));
        running.findViewById(R.id.positive_button).performClick();
        AndroidHost.idle();
        assertFalse(ApiFixture.service.isSleepTimerActive());
        assertFalse(sleepSwitch.isChecked());
        assertFalse(toolbar.getMenu().findItem(R.id.menu_sleep).isVisible());
    }

    @Test
    public void formatTimeShowsADurationInHoursMinutesSeconds() {
        // 3723000 ms is 3723 s: 3600 s make 1 hour, 120 s make 2 minutes and 3 s remain, giving
        // 01:02:03.
        assertEquals("01:02:03", SleepDialogFragment.formatTime(3723000));
    }

    @Test
    public void backClosesTheDrawerThenAsksAndExitStopsThePlayerAndService() {
        activity = ApiFixture.launchMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // With the drawer open, back only closes it and adds no Salir dialog.
        drawer.openDrawer(Gravity.START);
        activity.onBackPressed();
        AndroidHost.idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertNull(activity.getFragmentManager().findFragmentByTag("Salir"));

        // Each further back opens the Salir dialog. Negative dismisses it and keeps the activity,
        // neutral moves the task to the back without finishing, and positive finishes the activity
        // and stops the player service.
        activity.onBackPressed();
        AndroidHost.idle();
        dialog("Salir").findViewById(R.id.negative_button).performClick();
        AndroidHost.idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        AndroidHost.idle();
        dialog("Salir").findViewById(R.id.neutral_button).performClick();
        assertTrue("run in background", shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        AndroidHost.idle();
        dialog("Salir").findViewById(R.id.positive_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("com.priveria.radiouk.player.PlayerService", shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void exitDialogOpenWhileTheScreenRotatesIsClosed() {
        activity = ApiFixture.launchMain();
        activity.onBackPressed();
        AndroidHost.idle();

        // Recreating the activity as on rotation leaves no Salir dialog in the new activity's
        // fragment manager, even though one was showing before.
        MainActivity rotated = ApiFixture.main.recreate().get();
        AndroidHost.idle();

        assertNull(rotated.getFragmentManager().findFragmentByTag("Salir"));
    }

    @Test
    public void batterySaverHintBannerAndDozeScreenOff() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Power-save mode is set before launch, so the activity starts with the showcase hint over
        // its window and the ad view visible.
        shadowOf(power).setIsPowerSaveMode(true);
        activity = ApiFixture.launchMain();
        assertTrue(AndroidHost.shows(activity.getWindow().getDecorView(), ShowcaseView.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // A screen-off broadcast starts nothing while the device is not in idle mode. Once device
        // idle mode is set, the same broadcast starts an activity with the home category.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AndroidHost.idle();
        assertNull("awake: the screen going off changes nothing", shadowOf(app).getNextStartedActivity());

        shadowOf(power).setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AndroidHost.idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
