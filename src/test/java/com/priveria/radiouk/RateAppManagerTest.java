/*
 * Checks the rate-prompt manager on a bare FragmentActivity: when the Rate prompt becomes due, and
 * what the like, feedback, rate-now and later answers do. The prompt depends on the launch count
 * and the days since first launch. Its state lives in the prefs_rate_app shared preferences, which
 * the tests seed or read directly. Each showIfDue call counts as one launch, and dialogs are found
 * by fragment tag after the main looper idles.
 */
package com.priveria.radiouk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.equipme.radiouk.R;
import com.priveria.radiouk.dialog.RateAppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateAppManagerTest {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    private FragmentActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        ApiFixture.setUp();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        prefs = activity.getSharedPreferences("prefs_rate_app", Context.MODE_PRIVATE);
    }

    /**
     * Idles first so pending fragment transactions commit. It then returns the tagged fragment's
     * dialog, or null when no fragment holds that tag.
     */
    private Dialog shown(String tag) {
        AndroidHost.idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Stores now minus days × DAY, so six days back is 518400000 ms earlier. commit writes
     * synchronously, so the manager sees the value on its next call.
     */
    private void firstLaunchDaysAgo(long days) {
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - days * DAY).commit();
    }

    @Test
    public void promptsOnTheTwentiethLaunchOnceSevenDaysHavePassed() {
        RateAppManager manager = new RateAppManager(activity).setMinLaunches(20).setDaysUntilPrompt(7);
        firstLaunchDaysAgo(6);
        for (int launch = 1; launch <= 20; launch++) {
            manager.showIfDue();
        }
        assertNull("not before 7 days", shown("Rate"));

        // Preferences are cleared before backdating again, because clearing afterwards would erase
        // the new first-launch time. With eight days passed, only the twentieth call prompts.
        RateAppManager.clearPreferences(activity);
        firstLaunchDaysAgo(8);
        for (int launch = 1; launch < 20; launch++) {
            manager.showIfDue();
        }
        assertNull("not before the 20th launch", shown("Rate"));
        manager.showIfDue();
        assertEquals("Rate the app", text(shown("Rate"), R.id.title));
    }

    @Test
    public void likingPostsTheLikeAndLeadsToTheRateDialogFromThenOn() throws Exception {
        RateAppManager manager = new RateAppManager(activity).enableLikeFirst();
        manager.showIfDue();
        Dialog like = shown("Like");
        assertEquals("Do you like Radio UK?", text(like, R.id.title));
        assertEquals("Not really", text(like, R.id.negative_button));

        // Answering yes posts liked=1, closes the Like dialog and opens Rate. A later showIfDue
        // does not ask the like question again.
        like.findViewById(R.id.positive_button).performClick();

        assertEquals("1", ApiFixture.awaitFormField("POST", "/v1/pais/gb/like", "liked"));
        assertEquals("Rate the app", text(shown("Rate"), R.id.title));
        assertNull(shown("Like"));
        manager.showIfDue();
        assertNull("the like question is asked once", shown("Like"));
    }

    @Test
    public void dislikingPostsItAndAsksForFeedbackThatIsSentOnceWritten() throws Exception {
        new RateAppManager(activity).enableLikeFirst().showIfDue();

        // Answering no posts liked=0 and then shows a feedback form under the same Like tag. Send
        // is enabled only while the comment is non-empty, and the comment is posted as
        // description.
        shown("Like").findViewById(R.id.negative_button).performClick();

        assertEquals("0", ApiFixture.awaitFormField("POST", "/v1/pais/gb/like", "liked"));
        Dialog feedback = shown("Like");
        assertEquals("Send feedback", text(feedback, R.id.title));
        EditText comment = (EditText) feedback.findViewById(R.id.feedback);
        View send = feedback.findViewById(R.id.positive_button);
        assertFalse(send.isEnabled());
        comment.setText("More jazz, please");
        assertTrue(send.isEnabled());
        comment.setText("");
        assertFalse(send.isEnabled());
        comment.setText("More jazz, please");
        send.performClick();
        assertEquals("More jazz, please", ApiFixture.awaitFormField("POST", "/v1/pais/gb/feedback", "description"));
    }

    @Test
    public void rateNowOpensTheStoreAndEndsThePrompts() {
        // With default settings the prompt appears on the first call here. Rate now opens the
        // market page for this package, closes the dialog and stops all later prompts.
        RateAppManager manager = new RateAppManager(activity);
        manager.showIfDue();

        shown("Rate").findViewById(R.id.positive_button).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertNull(shown("Rate"));
        manager.showIfDue();
        assertNull(shown("Rate"));
    }

    @Test
    public void laterStartsTheLaunchCountAgain() {
        RateAppManager manager = new RateAppManager(activity).setMinLaunches(2);
        manager.showIfDue();
        manager.showIfDue();

        // Later resets launch_count to 0. With a minimum of two launches, the next call stays
        // quiet and the one after prompts again.
        shown("Rate").findViewById(R.id.neutral_button).performClick();

        assertEquals(0, prefs.getLong("launch_count", -1));
        assertNull(shown("Rate"));
        manager.showIfDue();
        assertNull(shown("Rate"));
        manager.showIfDue();
        assertEquals("Rate the app", text(shown("Rate"), R.id.title));
    }
}
