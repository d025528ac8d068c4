/*
 * Decides, on each call to showIfDue, whether to prompt the user to rate the app, counting
 * launches and the first-launch time in the "prefs_rate_app" preferences file. Once both the
 * launch count and the day threshold are reached, it shows either a "do you like it" dialog or the
 * rate dialog, both built from CustomDialogFragment. The like dialog leads to the rate dialog or
 * to a feedback dialog and posts the answer through StationApi. Button choices set flags that stop
 * or postpone later prompts. Thresholds are set with the chained setters before showIfDue is
 * called.
 */
package com.priveria.radiouk.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.equipme.radiouk.R;
import com.priveria.radiouk.network.StationApi;
import com.priveria.radiouk.support.ApiUtils;

import okhttp3.FormBody;

public class RateAppManager {
    /**
     * Used both to host the dialogs and as the Context for resources, preferences and network
     * calls.
     */
    private FragmentActivity activity;
    private SharedPreferences prefs;
    /**
     * Notified after a prompt is requested; a null value is allowed and simply skipped.
     */
    private PromptCallback callback;

    /**
     * With the defaults of zero, every call to showIfDue qualifies as due until a flag suppresses
     * the prompt.
     */
    private long minLaunches = 0, daysUntilPrompt = 0;
    /**
     * showAfterCrash is read only together with the "app_has_crashed" flag in showIfDue;
     * clearOnUpdate wipes the stored counters when the version code rises.
     */
    private boolean clearOnUpdate = false, showAfterCrash = true, showLikeFirst = false;


    public RateAppManager(FragmentActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("prefs_rate_app", Context.MODE_PRIVATE);
    }

    public RateAppManager setMinLaunches(long minLaunches) {
        this.minLaunches = minLaunches;
        return this;
    }

    public RateAppManager setDaysUntilPrompt(long daysUntilPrompt) {
        this.daysUntilPrompt = daysUntilPrompt;
        return this;
    }

    public RateAppManager setClearOnUpdate(boolean clearOnUpdate) {
        this.clearOnUpdate = clearOnUpdate;
        return this;
    }

    /**
     * Puts the like dialog before the rate dialog until the user has answered it positively.
     */
    public RateAppManager enableLikeFirst() {
        showLikeFirst = true;
        return this;
    }

    /**
     * Static, so it can be called without a manager; apply writes to disk in the background, but
     * the in-memory values are cleared at once.
     */
    public static void clearPreferences(Context context) {
        context.getSharedPreferences("prefs_rate_app", Context.MODE_PRIVATE).edit().clear().apply();
        Log.d("RateApp", "Cleared RateApp shared preferences.");
    }

    public void showIfDue() {
        Log.d("RateApp", "Init RateApp");
        SharedPreferences.Editor editor = prefs.edit();

        // Runs first so that a version bump can clear the counters before they are read below.
        updateVersionCode(editor);

        // After any choice that sets dont_show_again, the method returns here and the launch count
        // is no longer advanced.
        if (prefs.getBoolean("dont_show_again", false) || ( prefs.getBoolean("app_has_crashed", false) && !showAfterCrash) )
            return;

        long currentLaunchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", currentLaunchCount);

        Long dateFirstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero marks a fresh or cleared preferences file, so the current call becomes the first
        // launch.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", dateFirstLaunch);
        }

        // Both thresholds must hold, and 86400000 is the number of milliseconds in a day. Example:
        // with minLaunches 5 and daysUntilPrompt 3, the prompt appears on the fifth call made at
        // least 259200000 ms after the first one. It appears again on each later call until a flag
        // is set or the count is reset.
        if (currentLaunchCount >= minLaunches && System.currentTimeMillis() >= dateFirstLaunch + (daysUntilPrompt * 86400000)) {
            // dont_show_like_again is set only after a positive like answer, so those users go
            // straight to the rate dialog.
            if (showLikeFirst && !prefs.getBoolean("dont_show_like_again", false)) {
                showLikeDialog();
            } else {
                showRateDialog();
            }

            if (callback != null) {
                callback.onPromptShown();
            }
        }

        // The new count and first-launch time are saved only here, after the dialog was requested;
        // an early return above saves neither.
        editor.apply();
    }

    /**
     * You really like this app ? -> Show Rate dialog
     * Don't wanna say -> Show feedback dialog
     * */
    private void showLikeDialog() {
        Log.d("RateApp", "Creating do you like app dialog.");
        activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        final Bundle arguments = new Bundle();
        arguments.putString("title", activity.getResources().getString(R.string.like_dialog_title));
        arguments.putString("message", activity.getResources().getString(R.string.like_dialog_message));
        arguments.putString("positiveButtonText", activity.getResources().getString(R.string.like_dialog_positive));
        arguments.putString("negativeButtonText", activity.getResources().getString(R.string.like_dialog_negative));

        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment = fragment.newInstance(arguments);
        fragment.setListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositive(Bundle extras) {
                // A positive answer opens the rate dialog and turns off the like step, so after
                // "remind me later" only the rate dialog is shown.
                showRateDialog();
                suppressLikePrompt();
                // The like report sends device details, the app version and liked=1 as a form
                // body.
                FormBody request = new FormBody.Builder().add("deviceId", Build.SERIAL).add("pais", activity.getResources().getString(R.string.api_pais)).add("device", Build.MODEL).add("manufacturer", Build.MANUFACTURER).add("app_version", ApiUtils.getVersionName(activity.getApplicationContext())).add("api_level", Build.VERSION.RELEASE).add("liked", "1").build();
                // The endpoint is built from string resources as domain/version/pais/country/like.
                String endpoint = activity.getApplicationContext().getResources().getString(R.string.api_domain) + "/" + activity.getApplicationContext().getResources().getString(R.string.api_version) + "/pais/" + activity.getApplicationContext().getResources().getString(R.string.api_pais) + "/like";
                try {
                    StationApi api = new StationApi(activity.getApplicationContext());
                    api.postRequest(request, endpoint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNegative() {
                // A negative answer ends all future prompts before the feedback dialog appears, so
                // no choice in the feedback dialog can bring the rating prompt back.
                suppressPrompt();
                showFeedbackDialog();
                FormBody request = new FormBody.Builder().add("deviceId", Build.SERIAL).add("pais", activity.getResources().getString(R.string.api_pais)).add("device", Build.MODEL).add("manufacturer", Build.MANUFACTURER).add("app_version", ApiUtils.getVersionName(activity.getApplicationContext())).add("api_level", Build.VERSION.RELEASE).add("liked", "0").build();
                String endpoint = activity.getApplicationContext().getResources().getString(R.string.api_domain) + "/" + activity.getApplicationContext().getResources().getString(R.string.api_version) + "/pais/" + activity.getApplicationContext().getResources().getString(R.string.api_pais) + "/like";
                try {
                    StationApi api = new StationApi(activity.getApplicationContext());
                    api.postRequest(request, endpoint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNeutral() {

            }
        });
        fragment.show(ft, "Like");
    }

    private void showFeedbackDialog() {
        Log.d("RateApp", "Creating feedback app dialog.");
        activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        final Bundle arguments = new Bundle();
        // The send-feedback layout replaces the default one and must contain the feedback field,
        // because "feedback" is also passed.
        arguments.putInt("view", R.layout.dialog_sendfeedback);
        arguments.putString("title", activity.getResources().getString(R.string.feedback_dialog_title));
        arguments.putString("message", activity.getResources().getString(R.string.feedback_dialog_message));
        arguments.putString("feedback", activity.getResources().getString(R.string.feedback_dialog_textarea));
        arguments.putString("positiveButtonText", activity.getResources().getString(R.string.feedback_dialog_positive));
        arguments.putString("negativeButtonText", activity.getResources().getString(R.string.feedback_dialog_negative));

        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment = fragment.newInstance(arguments);
        fragment.setListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositive(Bundle extras) {
                // The key is present whenever the dialog has a feedback field, which this one
                // always has.
                if(extras.containsKey("feedback_message")) {
                    // Only the device serial and the typed text are sent to the feedback endpoint.
                    FormBody request = new FormBody.Builder().add("deviceId", Build.SERIAL).add("description", extras.getString("feedback_message")).build();
                    String endpoint = activity.getApplicationContext().getResources().getString(R.string.api_domain) + "/" + activity.getApplicationContext().getResources().getString(R.string.api_version) + "/pais/" + activity.getApplicationContext().getResources().getString(R.string.api_pais) + "/feedback";
                    try {
                        StationApi api = new StationApi(activity.getApplicationContext());
                        api.postRequest(request, endpoint);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This dialog is reached only from the like dialog's negative branch, which
                    // already set the same flag.
                    suppressPrompt();
                }
            }

            @Override
            public void onNegative() {
                suppressPrompt();
            }

            @Override
            public void onNeutral() {

            }
        });
        fragment.show(ft, "Like");
    }

    /**
     * Rate dialog
     * Rate -> Open play store
     * Remind me later -> Reset launch count
     * Never -> Suppress
     * */
    private void showRateDialog() {
        Log.d("RateApp", "Creating do you like app dialog.");
        activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        final Bundle arguments = new Bundle();
        arguments.putString("title", activity.getResources().getString(R.string.rate_dialog_title));
        arguments.putString("message", activity.getResources().getString(R.string.rate_dialog_message));
        arguments.putString("positiveButtonText", activity.getResources().getString(R.string.rate_dialog_positive));
        arguments.putString("negativeButtonText", activity.getResources().getString(R.string.rate_dialog_negative));
        arguments.putString("neutralButtonText", activity.getResources().getString(R.string.rate_dialog_neutral));

        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment = fragment.newInstance(arguments);
        fragment.setListener(new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositive(Bundle extras) {
                try {
                    // The market: scheme opens the store listing for this package; if no app can
                    // handle it, a toast reports the error instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, activity.getString(R.string.rate_toast_play_store_missing_error),
                            Toast.LENGTH_SHORT).show();
                }
                // Suppresses the prompt whether or not the store could be opened.
                suppressPrompt();
            }

            @Override
            public void onNegative() {
                suppressPrompt();
            }

            @Override
            public void onNeutral() {
                // "Remind me later" restarts both thresholds from now, so the full minLaunches and
                // daysUntilPrompt must pass again.
                resetLaunchCount();
            }
        });
        fragment.show(ft, "Rate");
    }

    private void updateVersionCode(SharedPreferences.Editor editor) {
        // The version code from ApiUtils is compared with the one stored on the previous call.
        Integer oldVersion = ApiUtils.getVersionCode(activity.getApplicationContext());

        Integer storedVersion = prefs.getInt("pref_app_version_code", -1);
        // -1 means no version was stored yet, so the first run never clears. After that, the
        // counters are cleared only when the version code has risen and clearOnUpdate is set.
        if (storedVersion != -1 && oldVersion > storedVersion && clearOnUpdate)
            clearPreferences(activity);

        editor.putInt("pref_app_version_code", oldVersion);
        // commit writes synchronously, so the current version code is stored again, even after a
        // clear, before showIfDue continues.
        editor.commit();
    }

    private void suppressPrompt() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dont_show_again", true);
        editor.apply();
    }

    private void suppressLikePrompt() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dont_show_like_again", true);
        editor.apply();
    }

    private void resetLaunchCount() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.putLong("launch_count", 0);
        editor.apply();
    }

    public interface PromptCallback {
        public void onPromptShown();
    }
}
