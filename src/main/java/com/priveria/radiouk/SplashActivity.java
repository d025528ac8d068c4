/*
 * Runs the splash screen and decides when to leave it for MainActivity. It starts an interstitial
 * ad load, asks for GDPR consent when none is stored, runs a redirect check through StationApi,
 * and loads stations through DbController. The callbacks all set Boolean flags on this activity,
 * and each one checks the flags set by the others, so whichever event finishes last either calls
 * b() on the interstitial or opens MainActivity. A 20-second timer, started only once consent
 * exists, is the fallback if that never happens.
 */
package com.priveria.radiouk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.equipme.radiouk.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.priveria.radiouk.database.DbController;
import com.priveria.radiouk.database.RefreshListener;
import com.priveria.radiouk.dialog.CustomDialogFragment;
import com.priveria.radiouk.network.StationApi;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.stations.Station;
import com.priveria.radiouk.stations.StationFav;
import com.priveria.radiouk.support.ApiUtils;
import com.priveria.radiouk.support.StreamItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {
    private final String TAG = "SplashActivity";
    private TextView splashText;
    private Button splashButton;
    private ProgressBar progressBar;
    private Timer timer;
    private InterstitialAd interstitialAd;
    /**
     * Gate flags shared by the ad, consent, redirect and station callbacks; each callback sets its
     * own flag before testing the rest.
     */
    private Boolean adLoaded = false;
    private Boolean stationsLoaded = false;
    private Boolean redirectChecked = false;
    /**
     * Starts as true, so callbacks that arrive before the first onResume already count the
     * activity as in the foreground.
     */
    private Boolean resumed = true;
    private Boolean gdprAccepted = false;
    private Boolean adFailed = false;
    private ArrayList<StationFav> favorites = new ArrayList<>();
    private ArrayList<Station> stations = new ArrayList<>();
    private PreferenceStore consentStore = new PreferenceStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);
        MobileAds.initialize(this,getString(R.string.admobAppId));
        // These callbacks are how the ad load joins the gate; for example, if stations, redirect
        // and consent are already done when onAdLoaded fires, it cancels the timer and calls b()
        // at once.
        AdListener listener = new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(TAG, "onAdLoaded");
                adLoaded = true;
                if (stationsLoaded && resumed && redirectChecked && gdprAccepted) {
                    cancelTimer();
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.i(TAG, "onAdFailedToLoad");
                adFailed = true;
                adLoaded = false;
                // Unlike onAdLoaded, this branch does not test resumed, so a failed ad can open
                // MainActivity while the activity is paused.
                if (stationsLoaded && redirectChecked && gdprAccepted) {
                    cancelTimer();
                    openMainActivity();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.i(TAG, "onAdClosed");
                openMainActivity();
            }
        };
        // loadAd must run first because it assigns the static interstitial that getInterstitial
        // returns; reversing the order would give a null or stale ad here.
        new AdManager().loadAd(getApplicationContext());
        interstitialAd = AdManager.getInterstitial();
        interstitialAd.setAdListener(listener);

        // Ask for consent once; the timer only starts after it was given
        if (!consentStore.getGdprAnswer(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View customLayout = getLayoutInflater().inflate(R.layout.dialog_gdpr, null);
            Resources res = getResources();

            String gdprBodyOne = res.getString(R.string.gdpr_dialog_body_1, res.getString(R.string.app_name));
            TextView txtGdprBodyOne = (TextView) customLayout.findViewById(R.id.gdpr_dialog_txt_body_1);
            txtGdprBodyOne.setText(gdprBodyOne);

            String gdprBodyTwo = String.format(res.getString(R.string.gdpr_dialog_body_2), res.getString(R.string.gdpr_dialog_body_href), res.getString(R.string.app_name));
            TextView txtGdprBodyTwo = (TextView) customLayout.findViewById(R.id.gdpr_dialog_txt_body_2);
            txtGdprBodyTwo.setMovementMethod(LinkMovementMethod.getInstance());
            txtGdprBodyTwo.setText(Html.fromHtml(gdprBodyTwo));

            Button gdprButton = (Button) customLayout.findViewById(R.id.gdpr_dialog_btn);


            builder.setView(customLayout);
            AlertDialog dialog = builder.create();
            // Because the dialog can't be cancelled, the accept button is the only way on, and the
            // fallback timer does not start until it is pressed.
            dialog.setCancelable(false);
            gdprButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    consentStore.saveGdprAnswer(getApplicationContext(), true);
                    gdprAccepted = true;
                    // Consent is often the last event to arrive, so the same flag checks as the
                    // other callbacks are repeated here before the dialog closes.
                    startTimer();

                    if (stationsLoaded && resumed && redirectChecked && adLoaded) {
                        cancelTimer();
                        interstitialAd.show();
                    }else if (adFailed & redirectChecked && stationsLoaded){
                        cancelTimer();
                        openMainActivity();
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            startTimer();
            gdprAccepted = true;
        }

        final Intent intent = getIntent();
        splashText = (TextView) this.findViewById(R.id.SplashTextView);
        splashButton = (Button) this.findViewById(R.id.SplashButton);
        progressBar = (ProgressBar) this.findViewById(R.id.SplashProgress);
        // Retry path: finishing and restarting the same intent runs the whole onCreate sequence
        // again.
        splashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                startActivity(intent);
            }
        });
        StationApi api = new StationApi(this);
        api.setRedirectListener(new StationApi.RedirectListener() {
            @Override
            public void onRedirect(final StreamItem streamItem) {
                Log.d(TAG, "onGetRedirectActive()");
                Bundle dialogArgs = new Bundle();
                String messageTitle = streamItem.getTitle();
                String text = streamItem.getSubtitle();
                dialogArgs.putString("title", messageTitle);
                dialogArgs.putString("message", text);
                dialogArgs.putString("positiveButtonText", getResources().getString(R.string.redirect_dialog_positive));
                dialogArgs.putString("negativeButtonText", getResources().getString(R.string.redirect_dialog_negative));
                final CustomDialogFragment fragment = CustomDialogFragment.newInstance(dialogArgs);
                fragment.setListener(new CustomDialogFragment.DialogListener() {
                    @Override
                    public void onPositive(Bundle arg) {
                        Log.d(TAG, "Redirect.Update");
                        // Here the flag is set and the link is opened, but the other flags are not
                        // checked, so this callback never calls b() or opens MainActivity itself.
                        redirectChecked = true;
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(streamItem.getLink()))));
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "Redirect.Update.Error");
                        }
                    }

                    @Override
                    public void onNegative() {
                        Log.d(TAG, "Redirect.Continuar");
                        redirectChecked = true;
                        // If consent, stations or the ad are still pending, nothing happens here;
                        // the callback that completes last will see redirectChecked as true.
                        if (adLoaded && stationsLoaded && gdprAccepted) {
                            cancelTimer();
                            // When paused, the timer is cancelled but b() is left for onResume.
                            if (resumed) {
                                interstitialAd.show();
                            }
                        } else if (adFailed && stationsLoaded && gdprAccepted) {
                            cancelTimer();
                            openMainActivity();
                        }
                    }

                    @Override
                    public void onNeutral() {
                    }
                });

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragment.setCancelable(false);
                fragment.show(fragmentTransaction, "Update");

            }

            @Override
            public void onNoRedirect() {
                Log.d(TAG, "onGetRedirectDisable");
                // The check counts as done even on failure, so a failed redirect request never
                // blocks the splash. The gate is posted with runOnUiThread, where the other
                // callbacks test the same flags, so only one of them can pass it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        redirectChecked = true;
                        if (interstitialAd != null) {
                            if (adLoaded && stationsLoaded && gdprAccepted && resumed) {
                                cancelTimer();
                                interstitialAd.show();
                            } else if (adFailed && stationsLoaded && gdprAccepted) {
                                cancelTimer();
                                openMainActivity();
                            }
                        }
                    }
                });
            }
        });
        // Any exception from the redirect check is only printed, and redirectChecked then stays
        // false.
        try {
            api.fetchRedirect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Offline, no station load is started, so stationsLoaded never becomes true; the retry
        // views appear at once, and the timer can only show them again.
        if (ApiUtils.isNetworkConnected(this)) {
            ApiUtils.fetchCountryCode(getApplicationContext());
            final DbController dbController = DbController.getInstance(this);
            dbController.setListener(new RefreshListener() {
                @Override
                public void onReady() {
                    stations = dbController.getStations();
                    favorites = dbController.getTopStations();
                    // Both lists must be non-empty. Otherwise stationsLoaded stays false and only
                    // the timer can act, which then shows the fallback views.
                    if (stations.size() > 0 && favorites.size() > 0) {
                        syncFavorites(stations);
                        Log.i(TAG, "Stations Loaded");
                        // The gate is posted with runOnUiThread, where the other callbacks test
                        // the same flags, so only one of them can pass it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stationsLoaded = true;
                                if (adLoaded && resumed && redirectChecked && gdprAccepted) {
                                    cancelTimer();
                                    interstitialAd.show();
                                }else if(stationsLoaded && redirectChecked && gdprAccepted && adFailed){
                                    cancelTimer();
                                    openMainActivity();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailed() {
                    // A failed load clears the flag, so no callback can leave the splash through
                    // the gate afterwards.
                    stationsLoaded = false;
                    runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                showFallbackViews();
                            }
                      });
                }
            });
            dbController.refreshAll();
        } else {
            showFallbackViews();
        }
    }

    /**
     * Swaps the progress bar for the retry button and message; used when offline, on load failure,
     * and when the timer fires with empty lists.
     */
    private void showFallbackViews() {
        progressBar.setVisibility(View.GONE);
        splashButton.setVisibility(View.VISIBLE);
        splashText.setVisibility(View.VISIBLE);
    }

    /**
     * DbController is told the splash has finished after MainActivity is started and before this
     * activity finishes.
     */
    private void openMainActivity() {
        Log.d(TAG, "startMainActivity() called");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        DbController dbController = DbController.getInstance(getApplicationContext());
        dbController.onSplashFinished();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        resumed = true;
        // Catches an ad that became ready while the activity was paused, once the redirect check
        // is done; otherwise the timer that onPause stopped starts again once consent exists.
        if (interstitialAd != null && interstitialAd.isLoaded() && stationsLoaded && gdprAccepted && redirectChecked) {
            interstitialAd.show();
        } else if (timer == null && gdprAccepted) {
            startTimer();
        }

    }

    /**
     * Fires once after 20000 ms (20 seconds) and decides from the stations and favorites fields,
     * not from the flags, so it can still open MainActivity when the ad or the redirect check
     * never finished.
     */
    public void startTimer() {
        Log.d(TAG, "startTimer() called");
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!stations.isEmpty() && !favorites.isEmpty()) {
                            Log.d(TAG, "Timer 20 seconds");
                            openMainActivity();
                        } else {
                            showFallbackViews();
                        }
                    }
                });
            }
        }, 20000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing resumed and dropping the timer; onResume starts it again.
        resumed = false;
        Log.i(TAG, "onPause");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Called before every exit through the gate so the timer cannot also fire and open
     * MainActivity a second time.
     */
    public void cancelTimer() {
        Log.d(TAG, "cancelTimer() called");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    // Replaces stored favourites whose station data changed in the fresh list
    public void syncFavorites(List<Station> listStations) {
        List<Station> listFav = consentStore.getFavourites(getApplicationContext());
        if (listFav != null) {
            for (Station stationFav : listFav) {
                if (listStations.contains(stationFav)) {
                    Station s = listStations.get(listStations.indexOf(stationFav));
                    // If any one of these fields differs, for example only the stream URL, the
                    // stored entry is removed and the fresh Station is added in its place.
                    if (!ApiUtils.equalsSafe(stationFav.getImageUrl(), s.getImageUrl()) || !ApiUtils.equalsSafe(stationFav.getUrl(), s.getUrl()) ||
                            !ApiUtils.equalsSafe(stationFav.getUrl3(), s.getUrl3()) || !ApiUtils.equalsSafe(stationFav.getUrl2(), s.getUrl2()) ||
                            !ApiUtils.equalsSafe(stationFav.getName(), s.getName()) || stationFav.getGeoblocked() != s.getGeoblocked() ||
                            !ApiUtils.equalsSafe(stationFav.getFrequency(), s.getFrequency()) || !ApiUtils.equalsSafe(stationFav.getCity(), s.getCity())
                            || !ApiUtils.equalsSafe(stationFav.getWebsite(), s.getWebsite())) {
                        Log.i(TAG, "Se ha modificado la emisora" + stationFav.getName());
                        consentStore.removeFavourite(getApplicationContext(), stationFav);
                        consentStore.addFavourite(getApplicationContext(), s);
                    }
                } else {
                    Log.i(TAG, "Se ha eliminado de favorito la emisora " + stationFav.getId() + " - " + stationFav.getName());
                }
            }
        }

    }
}
