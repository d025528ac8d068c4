/*
 * Checks the player service end to end: a station tap, the playback bar and notification, and
 * pause, resume and stop from both. It also covers phone calls, headphone unplugging, fallback
 * stream URLs, error reporting, activity recreation, a late station image and the sleep timer.
 * setUp launches the main activity once per test and keeps the service ApiFixture exposes. It also
 * records every ShadowMediaPlayer the app creates, so stream attempts can be inspected in creation
 * order. Checks made before AndroidHost.idle or idleFor see the state right after an action, and
 * checks made after it see the settled state.
 */
package com.priveria.radiouk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.equipme.radiouk.R;
import com.priveria.radiouk.player.PlayerService;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so index 0 is the first stream attempt and,
     * after two fallbacks, index 2 is the third.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    private PlayerService service;

    @Before
    public void setUp() throws Exception {
        ApiFixture.setUp();
        // Registered before launchMain so every player created from launch onward is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = ApiFixture.launchMain();
        service = ApiFixture.service;
    }

    private void tapStation(int position) {
        ListView list = activity.findViewById(R.id.emisorasListView);
        // Clicks a stations row by position without a view. The adapter's id for that position is
        // passed, so the click handler receives the same id a real tap would.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Notification notification() {
        // Reads the notification posted under this id from the notification manager's shadow. It
        // yields null when nothing is posted under that id, which the late-image check relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6969);
    }

    /**
     * Joins the action titles with single spaces and trims the trailing one, so a pause and stop
     * pair reads "Pause Stop".
     */
    private String actionTitles(Notification notification) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            titles.append(action.title).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void tappingStationPlaysItShowsBarAndNotificationAndReportsListen() throws Exception {
        tapStation(0);
        // Checked before idling: the tap shows the progress bar and the controls at once, and the
        // foreground notification carries the loading label.
        assertEquals("loading first", View.VISIBLE, visibility(R.id.ac_progressBar));
        assertEquals(View.VISIBLE, visibility(R.id.layout_playback_controls));
        Notification loading = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.label_loading), loading.extras.getString(Notification.EXTRA_TEXT));

        AndroidHost.idle();

        // After idling, the first stream URL is playing and the bar shows pause instead of
        // progress. The notification joins frequency and city with " - ", whereas the bar joins
        // them with ", ".
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource("http://localhost/thames.mp3"), players.get(0).getDataSource());
        assertEquals(View.VISIBLE, visibility(R.id.ac_botonpause));
        assertEquals(View.GONE, visibility(R.id.ac_progressBar));
        assertEquals("Thames FM", ((TextView) activity.findViewById(R.id.station_name)).getText().toString());
        assertEquals("98.8, London", ((TextView) activity.findViewById(R.id.station_description)).getText().toString());
        Notification playing = notification();
        assertEquals("Thames FM", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("98.8 - London", playing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause Stop", actionTitles(playing));
        // Playing also reports a listen for station 1 to the API.
        ApiFixture.awaitRequest("PUT", "/v1/pais/gb/listen/1");
    }

    @Test
    public void recreatedMainScreenKeepsPlayingAndShowsTheStation() {
        tapStation(0);
        AndroidHost.idle();

        // Recreation keeps the service playing and the saved station id at 1. The new activity
        // rebuilds the bar with the station name and the pause button.
        MainActivity rotated = ApiFixture.main.recreate().get();
        AndroidHost.idle();

        assertTrue(service.isPlaying());
        assertEquals(1, new PreferenceStore().getCurrentStationId(app));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.layout_playback_controls).getVisibility());
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.ac_botonpause).getVisibility());
        assertEquals("Thames FM", ((TextView) rotated.findViewById(R.id.station_name)).getText().toString());
    }

    @Test
    public void stationImageArrivingAfterStopPostsNoNotification() throws Exception {
        byte[] logo = Files.readAllBytes(Paths.get("src/main/res/drawable/emi_noimage.png"));
        // The image is served as a real PNG, but its headers are held back one second. The stop
        // action, notification action 1, therefore runs before the image reaches the app.
        ApiFixture.answer("/gb/thames.jpg", 200, "").setBody(new Buffer().write(logo)).setHeadersDelay(1, TimeUnit.SECONDS);
        tapStation(0);
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        AndroidHost.idle();
        assertTrue(activity.isFinishing());

        // A second load of the same image joins the notification's and is delivered after it.
        AtomicBoolean delivered = new AtomicBoolean();
        Target probe = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                delivered.set(true);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Waiting for the probe bounds the wait for the notification's own image delivery. The
        // null check afterwards then shows that delivery posted nothing once playback had stopped.
        Picasso.get().load("http://localhost:8080/images/stations/gb/thames.jpg").into(probe);
        AndroidHost.await("the station image", () -> {
            // Picasso hands finished images over in batches, 200 ms apart on the app's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return delivered.get();
        });
        assertNull(notification());
    }

    @Test
    public void geoblockedStationOnlyToasts() {
        // With the stored country set to fr, the station at position 2 is blocked. The service
        // gets no station and only the geoblocked warning toast appears.
        new PreferenceStore().saveCountryCode(app, "fr");
        tapStation(2);
        AndroidHost.idle();
        assertNull(service.getStation());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.warningToast);
        assertEquals(app.getString(R.string.geoblocked_toast), toast.getText().toString());
    }

    @Test
    public void pauseAndResumeFromBarAndNotificationAndStopExits() throws Exception {
        tapStation(0);
        AndroidHost.idle();

        // The bar's pause and play buttons take effect without idling. While paused, the
        // notification's actions read Play Stop.
        activity.findViewById(R.id.ac_botonpause).performClick();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.ac_botonplay));
        assertEquals("Play Stop", actionTitles(notification()));

        activity.findViewById(R.id.ac_botonplay).performClick();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.ac_botonpause));

        // Notification action 0 toggles between pause and play and needs an idle before its effect
        // shows. Action 1 stops playback, finishes the activity and stops the player service.
        notification().actions[0].actionIntent.send();
        AndroidHost.idle();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.ac_botonplay));

        notification().actions[0].actionIntent.send();
        AndroidHost.idle();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.ac_botonpause));
        assertEquals(View.GONE, visibility(R.id.ac_botonplay));

        notification().actions[1].actionIntent.send();
        AndroidHost.idle();
        assertFalse(service.isPlaying());
        assertTrue(activity.isFinishing());
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void callPausesAndItsEndResumesUnlessTheUserPaused() {
        tapStation(0);
        AndroidHost.idle();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing and off-hook both pause playback, and returning to idle resumes it, each without
        // idling.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.ac_botonplay));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPlaying());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(service.isPaused());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPlaying());

        // Unplugging headphones counts as a user pause, so a call that starts and ends afterwards
        // does not resume playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AndroidHost.idle();
        assertTrue("unplugged headphones pause", service.isPaused());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue("a pause by the user is not resumed", service.isPaused());
    }

    @Test
    public void failingStreamMovesToUrl2ThenUrl3() {
        // Setting either of the first two URLs as a data source throws an IOException. The service
        // moves on to the next URL after each failure, and the third URL plays in the third
        // recorded player.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/thames.mp3"), new IOException("down"));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/thames2.mp3"), new IOException("down"));
        tapStation(0);
        AndroidHost.idle();
        assertEquals(3, players.size());
        assertEquals(DataSource.toDataSource("http://localhost/thames3.mp3"), players.get(2).getDataSource());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingBackupsReportTheErrorToastAndResetControls() throws Exception {
        // All three stream URLs fail. After the last one the service posts an error report naming
        // station 1, shows the station error toast, hides the progress bar and stops playing.
        for (String url : new String[]{"thames", "thames2"}) {
            ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/" + url + ".mp3"), new IOException("down"));
        }
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/thames3.mp3"), new IOException());
        tapStation(0);
        AndroidHost.idle();

        RecordedRequest report = ApiFixture.awaitRequest("POST", "/v1/error");
        assertTrue(report.getBody().readUtf8().contains("id_emisora=1"));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.warningToast);
        assertEquals(app.getString(R.string.station_error_desc), toast.getText().toString());
        assertEquals(View.GONE, visibility(R.id.ac_progressBar));
        assertFalse(service.isPlaying());
    }

    @Test
    public void sleepTimerCountsDownAndExits() {
        tapStation(0);
        AndroidHost.idle();
        // 15 minutes is 900 seconds, so ten seconds of looper time leave 890 with the activity
        // still open.
        service.startSleepTimer(15);
        assertTrue(service.isSleepTimerActive());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(890, service.getSleepTimerRemaining());
        assertFalse(activity.isFinishing());

        // Advancing the remaining 890 seconds expires the timer, which finishes the activity and
        // stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(890));
        assertTrue(activity.isFinishing());
        assertFalse(service.isPlaying());
    }
}
