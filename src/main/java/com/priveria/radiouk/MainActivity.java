/*
 * Runs the radio app's single screen: a drawer chooses which station list or settings fragment
 * fills the main frame, and a bottom bar shows the current station and its play and pause
 * controls. Playback itself lives in PlayerService. The activity both starts and binds that
 * service, and once connected registers itself as the service's PlaybackCallback, so button and
 * station events flow into the service and state changes flow back through updatePlaybackControls,
 * hideProgressBar and onPlaybackStopped. The sleep timer's real state is kept by the service. The
 * drawer switch, the sleep dialog callbacks and the action bar sleep item are each re-synced from
 * it with the switch listener detached. Exit goes through stopPlayerAndExit, which stops and
 * unbinds the service before finishing.
 */
package com.priveria.radiouk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.equipme.radiouk.R;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.priveria.radiouk.dialog.CustomDialogFragment;
import com.priveria.radiouk.dialog.RateAppManager;
import com.priveria.radiouk.player.PlayerService;
import com.priveria.radiouk.player.PlaybackCallback;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.settings.SettingsFragment;
import com.priveria.radiouk.sleep.SleepDialogFragment;
import com.priveria.radiouk.sleep.SleepListener;
import com.priveria.radiouk.stations.Station;
import com.priveria.radiouk.stations.StationListener;
import com.priveria.radiouk.stations.StationsFavFragment;
import com.priveria.radiouk.stations.StationsFragment;
import com.priveria.radiouk.stations.Top20StationsFragment;
import com.priveria.radiouk.support.ShowcaseOverlay;
import com.squareup.picasso.Picasso;

/**
 * Acts as the listener for drawer items, the sleep switch, service playback events, sleep dialog
 * results and station picks from the list fragments, so every UI path converges on the methods
 * below.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, PlaybackCallback, SleepListener, StationListener {

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    SwitchCompat sleepSwitch;
    private Button playButton;
    private Button pauseButton;
    /**
     * Created in onCreate before the first fragment is chosen, because showFragmentForItem both
     * reads the saved screen index from it and writes it back.
     */
    private PreferenceStore stationPrefs;
    /**
     * The four fragments are built once per activity instance and reused, so switching screens
     * swaps the same instances in and out of the frame instead of reloading new ones.
     */
    private StationsFragment stationsFragment = new StationsFragment();
    private StationsFavFragment favoritesFragment = new StationsFavFragment();
    private Top20StationsFragment top20Fragment = new Top20StationsFragment();
    private SettingsFragment settingsFragment = new SettingsFragment();
    /**
     * Set to true only by the exit dialog's positive button and by onExitRequested.
     * onPlaybackStopped reads it to choose between refreshing the controls and releasing the
     * player.
     */
    private Boolean exiting = false;
    /**
     * Null until onServiceConnected runs, and null again after stopPlayerAndExit. The play, pause,
     * station and sleep handlers call it without a check, so they depend on the binding having
     * completed first.
     */
    private PlayerService playerService = null;
    /**
     * True only between a completed connection and an explicit unbind or disconnect, and it guards
     * unbindService in stopPlayerAndExit.
     */
    private boolean serviceBound = false;

    /**
     * Receives intent actions when the screen turns off or the doze state changes.
     */
    private BroadcastReceiver idleReceiver = new BroadcastReceiver() {
        // API 23 is needed for isDeviceIdleMode and the idle-mode action. The receiver is only
        // registered on Marshmallow and later in onCreate, so this never runs on older versions.
        @TargetApi(23)
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager pwrm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A broadcast without an action is ignored, which avoids a NullPointerException in the
            // equals checks below.
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.i("MainActivity.class", "ACTION_SCREEN_OFF");
                    assert pwrm != null;
                    // When the screen turns off while the device is already in doze, a HOME intent
                    // with FLAG_ACTIVITY_NEW_TASK is started. That moves the launcher to the front
                    // and puts this activity in the background without finishing it.
                    if (pwrm.isDeviceIdleMode()) {
                        Log.i("MainActivity.class", "ACTION_SCREEN_OFF device in Idle mode. Move to back");
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
                if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                    Log.i("MainActivity.class", "ACTION_DEVICE_IDLE_MODE_CHANGED");
                    assert pwrm != null;
                    // For a doze change, the activity is sent to the background only when the
                    // device has entered idle and the screen is not interactive. Leaving idle, or
                    // an idle change while the screen is on, does nothing.
                    if (pwrm.isDeviceIdleMode() && !pwrm.isInteractive()){
                        Log.i("MainActivity.class", "ACTION_IDLE_MODE_CHANGED device in Idle mode. Move to back");
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
            }
        }
    };

    /**
     * Maneja el enlace y la desconexión con el servicio de reproducción.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("MainActivity", "Media Player service connected");
            // The cast only works for an in-process binding to PlayerService, whose LocalBinder
            // hands back the service object directly.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            playerService = binder.getService();
            // From here on the service reports stop, loading and control changes back into this
            // activity's callbacks.
            playerService.setPlaybackCallback(MainActivity.this);

            // Sync the sleep timer switch with the timer state of the service
            sleepSwitch.setOnCheckedChangeListener(null);
            // The listener is detached around setChecked so restoring the switch does not fire
            // onCheckedChanged. Firing it would open the sleep dialog, or cancel the timer through
            // onSleepConfirm.
            sleepSwitch.setChecked(playerService.isSleepTimerActive());
            sleepSwitch.setOnCheckedChangeListener(MainActivity.this);

            // When the activity is recreated while the service still holds a paused or playing
            // station, the now-playing panel is refilled from the service's station and shown.
            if (playerService.isPaused() || playerService.isPlaying()){
                findViewById(R.id.layout_playback_controls).setVisibility(View.VISIBLE);
                final Station station = playerService.getStation();
                final ImageView stationImage = (ImageView) findViewById(R.id.station_image);
                TextView stationName = (TextView) findViewById(R.id.station_name);
                TextView stationDescription = (TextView) findViewById(R.id.station_description);

                // The image path is resources api_domain + "/images/stations/" + api_pais + "/" +
                // the station's image value. For example, with values D, P and x.png it becomes
                // D/images/stations/P/x.png. The emi_noimage drawable is passed in the same chain.
                Picasso.get()
                        .load(getApplicationContext().getResources().getString(R.string.api_domain) + "/images/stations/" + getApplicationContext().getResources().getString(R.string.api_pais) + "/" + station.getImageUrl())
                        .placeholder(R.drawable.emi_noimage)
                        .fit()
                        .into(stationImage);
                stationName.setText(playerService.getStation().getName());
                // Frequency "98.8" with city "London" shows "98.8, London". A single non-null
                // value is shown alone. With both null the description view is removed with GONE,
                // so it takes no space.
                if (station.getFrequency() != null && station.getCity() != null) {
                    stationDescription.setVisibility(View.VISIBLE);
                    stationDescription.setText(station.getFrequency() + ", " + station.getCity());
                } else if (station.getFrequency() == null && station.getCity() != null){
                    stationDescription.setVisibility(View.VISIBLE);
                    stationDescription.setText(station.getCity());
                } else if (station.getFrequency() != null && station.getCity() == null) {
                    stationDescription.setVisibility(View.VISIBLE);
                    stationDescription.setText(station.getFrequency());
                } else {
                    stationDescription.setVisibility(View.GONE);
                }
            }

            // Playing calls (false, false), which shows the pause button, and paused calls (false,
            // true), which shows play. If neither holds, the controls are left as the layout
            // defines them.
            if (playerService.isPlaying()){
                updatePlaybackControls(false, false);
            }
            else if (playerService.isPaused()){
                updatePlaybackControls(false, true);
            }

            // Marked only after all syncing is done, so stopPlayerAndExit unbinds only a
            // connection that actually completed.
            serviceBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // This runs when the service's hosting process dies unexpectedly, not on
            // unbindService. playerService keeps its old reference here.
            serviceBound = false;
            Log.d("MainActivity", "Servicio media player desconectado");
            Toast.makeText(getApplicationContext(), "Servicio MediaPlayer desconectado", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Created during activity construction on the main thread, so posted runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reschedules itself every 1000 ms while the service is playing or paused and stops
     * rescheduling otherwise. It is removed in onPlaybackStopped and stopPlayerAndExit.
     */
    private final Runnable playbackChecker = new Runnable() {
        @Override
        public void run() {
            if (playerService.isPlaying()) {
                handler.postDelayed(playbackChecker, 1000);
            }
            else if (playerService.isPaused()){
                handler.postDelayed(playbackChecker, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // super.onCreate and setContentView.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        //Objetos fragmentos
        stationsFragment.setListener(this);
        // Listeners are attached before any fragment is shown, so a station tap always reaches
        // onStationSelected.
        top20Fragment.setListener(this);
        favoritesFragment.setListener(this);

        //Se obtiene una referencia al servicio de reproductor
        bindPlayerService();

        // Binding above is asynchronous. onServiceConnected is delivered on the main thread only
        // after onCreate returns, so sleepSwitch and the views it touches are already set up by
        // then.
        setContentView(R.layout.main_fragment);
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        //Inicia el menu lateral
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // The saved screen index (0, 1 or 2) is fed straight into showFragmentForItem on the next
        // line, which matches it against the numeric cases there and restores the last list
        // screen.
        stationPrefs = new PreferenceStore();

        //Carga de fragmentos
        showFragmentForItem(stationPrefs.getCurrentScreen(getApplicationContext()));

        // The sleep switch sits in the action view of the sleep_id drawer item, not in the main
        // layout, so it is found through the navigation menu.
        MenuItem sleepItem = navigationView.getMenu().findItem(R.id.sleep_id);
        View actionView = sleepItem.getActionView();
        sleepSwitch = (SwitchCompat) actionView.findViewById(R.id.drawer_switch);
        sleepSwitch.setOnCheckedChangeListener(this);

        //Aviso de ahorro de batería
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isPowerSaveMode exists only from Lollipop on, so older devices skip the battery saver
        // notice entirely.
        if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (pm.isPowerSaveMode()) {
                new ShowcaseView.Builder(MainActivity.this)
                        .setContentTitle(getApplicationContext().getResources().getString(R.string.batterysaver_title))
                        .setContentText(getApplicationContext().getResources().getString(R.string.batterysaver_description))
                        .setShowcaseDrawer(new ShowcaseOverlay(getApplicationContext().getResources(), getWindow().getDecorView().findViewById(android.R.id.content)))
                        .hideOnTouchOutside()
                        .build();
            }
        }

        // Registration is limited to Marshmallow and later, matching the same check around
        // unregisterReceiver in onDestroy. A mismatch there would throw on unregister.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_SCREEN_OFF);
            iFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            registerReceiver(idleReceiver, iFilter);
            Log.i("MainActivity.class", "Android 6 or greater detected. Registering idleReceiver");
        }

        loadAds();

        playButton = (Button) findViewById(R.id.ac_botonplay);
        pauseButton = (Button) findViewById(R.id.ac_botonpause);

        // Clearing the user-pause flag comes before startPlayback. The buttons are swapped at once
        // instead of waiting for a service callback.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.setPausedByUser(false);
                playerService.startPlayback();
                v.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });

        // The mirror of play: the user-pause flag is set before pausePlayback, then play is shown
        // in place of pause.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.setPausedByUser(true);
                playerService.pausePlayback();
                v.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Comprueba si el servicio está en ejecución.
     */
    private boolean isServiceRunning(){
        // Walks every running service and returns true at the first whose class name is
        // PlayerService's. It returns false when the manager is null or nothing matches.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (PlayerService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // exiting is a boxed Boolean, so this comparison unboxes it. It cannot be null here
        // because the field starts as false.
        if (exiting == false) {
            Log.i("MainActivity.class", "En pausa");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("MainActivity.class", "OnStop Called");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("MainActivity.class", "onResume called");
    }

    /**
     * Cierra el menu lateral si está abierto; si no, muestra un cuadro de dialogo de salida.
     */
    @Override
    public void onBackPressed() {
        // While the drawer is open, back only closes it and no exit dialog is built.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // The dialog is configured by bundle keys title, message and positiveButtonText,
            // negativeButtonText and neutralButtonText, which CustomDialogFragment reads by name.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("title", getResources().getString(R.string.exit_dialog_title));
            bundle.putString("message", getResources().getString(R.string.exit_dialog_message));
            bundle.putString("positiveButtonText", getResources().getString(R.string.exit_dialog_boton_exit));
            bundle.putString("negativeButtonText", getResources().getString(R.string.exit_dialog_boton_negative));
            bundle.putString("neutralButtonText", getResources().getString(R.string.exit_dialog_boton_run_background));
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(bundle);
            dialog.setListener(new CustomDialogFragment.DialogListener() {
                @Override
                public void onPositive(Bundle args) {
                    // exiting is set before the stop, so an onPlaybackStopped fired during
                    // teardown releases the player instead of touching the controls.
                    exiting = true;
                    stopPlayerAndExit();
                }

                @Override
                public void onNeutral() {
                    //Implementación para que funcione la aplicación en segundo plano.
                    moveTaskToBack(true);
                }

                @Override
                public void onNegative() {

                }
            });
            dialog.show(transaction, "Salir");
        }
    }

    @Override
    public void onPlaybackStopped() {
        // The checker is always cancelled first. Controls are then reset to show play only when
        // not exiting, and the player is released only while the service reference still exists.
        handler.removeCallbacks(playbackChecker);
        if (!exiting) {
            updatePlaybackControls(false, true);
        }
        else if(playerService != null){
            playerService.releasePlayer();
        }
    }

    @Override
    public void hideProgressBar() {
        findViewById(R.id.ac_progressBar).setVisibility(View.GONE);
    }

    /**
     * When the service is not found running it is started first, so it stays alive after the
     * activity unbinds. A service that is only bound would be destroyed on unbind. Both branches
     * bind with BIND_AUTO_CREATE | BIND_IMPORTANT.
     */
    public void bindPlayerService(){
        Intent playIntent = new Intent(getApplicationContext(), PlayerService.class);

        if (isServiceRunning()) {
            //Bind player
            bindService(playIntent, serviceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            startService(playIntent);
            bindService(playIntent, serviceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Cuando se selecciona un elemento del menu lateral. Se evaluan las diferentes acciones a seguir.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every drawer pick is routed through showFragmentForItem. Returning true marks the item
        // as the selected one.
        showFragmentForItem(item.getItemId());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sleep:
                Log.d("MainActivity.class", "Sleep selected in action bar");
                FragmentManager fm = getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("title", getResources().getString(R.string.sleep_dialog_tittle));
                // Reads the remaining sleep time from the service without a null check, so this
                // item assumes the service is connected. It is only made visible when
                // onCreateOptionsMenu found the service non-null.
                args.putInt("sleepTime", playerService.getSleepTimerRemaining());

                SleepDialogFragment sleepDialogFragment = SleepDialogFragment.newInstance(this, args);
                sleepDialogFragment.show(fm, "Sleep");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // The menu is rebuilt on each invalidateOptionsMenu, and the search item is offered only
        // while the stations fragment is visible.
        final MenuItem searchItem = menu.findItem(R.id.menu_search);

        if (stationsFragment.isVisible()) {
            searchItem.setVisible(true);

            final SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setQueryHint(getResources().getString(R.string.actionbar_station_search));
            searchView.requestFocusFromTouch();

            // Collapsing hides the keyboard, clears focus and sets an empty query with submit
            // true. That passes "" to filterStations through onQueryTextChange.
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null) {
                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }

                    item.getActionView().clearFocus();
                    searchView.setQuery("", true);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    searchView.onActionViewExpanded();
                    item.getActionView().setFocusable(true);
                    item.getActionView().requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
                        // the collapse handler does.
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to SearchView's default. Filtering
                    // happens only as text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    stationsFragment.filterStations(newText);
                    return false;
                }

            });

        } else
            searchItem.setVisible(false);

        // The sleep item is shown only while the service reports an active timer.
        // onSleepTimeSelected and onSleepConfirm call invalidateOptionsMenu so this check runs
        // again.
        if (playerService != null && playerService.isSleepTimerActive()) {
            MenuItem sleepItem = menu.findItem(R.id.menu_sleep);
            sleepItem.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Selecciona y muestra el fragmento del menú de navegación proporcionado
     *
     * @param itemId id of the menu options item, or saved screen index, for which a fragment should be shown
     */
    private void showFragmentForItem(int itemId) {
        // Cases 0, 1, 2 and 6 share branches with the drawer ids, so one switch serves both saved
        // indices and menu clicks. Settings does not save an index, so a restart returns to the
        // last list screen. Rate, share and unknown ids leave fragment null, and the current
        // screen stays.
        Fragment fragment = null;
        switch (itemId) {
            // Índices de pantalla guardados en preferencias: 0, 1, 2 y 6
            case 0:
            case R.id.stations_id:
                fragment = stationsFragment;
                stationPrefs.saveCurrentScreen(getApplicationContext(), 0);
                drawerLayout.closeDrawer(Gravity.START);
                setTitle(R.string.nav_stations);
                break;
            case 1:
            case R.id.favorites_id:
                fragment = favoritesFragment;
                stationPrefs.saveCurrentScreen(getApplicationContext(), 1);
                drawerLayout.closeDrawer(Gravity.START);
                setTitle(R.string.nav_favorites);
                break;
            case 2:
            case R.id.top20_id:
                fragment = top20Fragment;
                stationPrefs.saveCurrentScreen(getApplicationContext(), 2);
                drawerLayout.closeDrawer(Gravity.START);
                setTitle(R.string.nav_top20);
                break;
            case 6:
            case R.id.settings_id:
                fragment = settingsFragment;
                drawerLayout.closeDrawer(Gravity.START);
                setTitle(R.string.nav_settings);
                break;
            case R.id.rate_id:
                rateApp();
                break;
            case R.id.share_id:
                shareApp();
                break;
        }

        // replace removes whatever fragment is in frame_container before adding the chosen one.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Activity.setTitle(int) forwards to this overload, so the resource titles above land on
        // the support action bar. With no action bar the title stays unchanged.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onStationSelected(Station station) {
        // The old player is released before initializing the new station, and the controls switch
        // to the loading state (progress bar only) until the service calls back.
        playerService.releasePlayer();
        updatePlaybackControls(true, false);
        playerService.initializePlayer(station);

        final ImageView stationImage = (ImageView) findViewById(R.id.station_image);
        final TextView stationName = (TextView) findViewById(R.id.station_name);
        final TextView stationDescription = (TextView) findViewById(R.id.station_description);
        Picasso.get()
            .load(getResources().getString(R.string.api_domain) + "/images/stations/" + getResources().getString(R.string.api_pais) + "/" + station.getImageUrl())
            .placeholder(R.drawable.emi_noimage)
            .fit()
            .into(stationImage);
        // The name comes from the service's station, so it relies on initializePlayer having
        // stored the chosen station.
        stationName.setText(playerService.getStation().getName());
        if (station.getFrequency() != null && station.getCity() != null) {
            stationDescription.setVisibility(View.VISIBLE);
            stationDescription.setText(station.getFrequency() + ", " + station.getCity());
        } else if (station.getFrequency() == null && station.getCity() != null){
            stationDescription.setVisibility(View.VISIBLE);
            stationDescription.setText(station.getCity());
        } else if (station.getFrequency() != null && station.getCity() == null) {
            stationDescription.setVisibility(View.VISIBLE);
            stationDescription.setText(station.getFrequency());
        } else {
            stationDescription.setVisibility(View.GONE);
        }

        // The controls bar is made visible here once a station has been picked.
        RelativeLayout controlsLayer = (RelativeLayout) findViewById(R.id.layout_playback_controls);
        controlsLayer.setVisibility(View.VISIBLE);

        //Rate App Dialog
        RateAppManager appManager = new RateAppManager(this);
        // Passes the values 20 and 7 plus the like-first and clear-on-update options. showIfDue
        // decides whether the prompt appears now.
        appManager.setMinLaunches(20L);
        appManager.setDaysUntilPrompt(7L);
        appManager.enableLikeFirst();
        appManager.setClearOnUpdate(true);
        appManager.showIfDue();
    }

    /**
     * Salida de la aplicación.
     */
    @Override
    public void onExitRequested() {
        // Same path as the exit dialog's positive button: set the flag, then stop, unbind and
        // finish.
        exiting = true;
        stopPlayerAndExit();
    }

    /**
     * Activa el temporizador
     * @param minutes
     */
    @Override
    public void onSleepTimeSelected(int minutes) {
        Log.d("MainActivity", "Sleep activado");
        // The service keeps the timer. The switch is then forced on with its listener detached so
        // onCheckedChanged does not reopen the dialog.
        playerService.startSleepTimer(minutes);
        drawerLayout.closeDrawer(Gravity.START);
        // Set the sleep timer button to enabled
        sleepSwitch.setOnCheckedChangeListener(null);
        sleepSwitch.setChecked(true);
        sleepSwitch.setOnCheckedChangeListener(this);
        invalidateOptionsMenu();
    }

    @Override
    public void onPositionChanged(int id) {}

    /**
     * Cancela el temporizador
     */
    @Override
    public void onSleepConfirm() {
        Log.d("MainActivity", "Sleep desactivado");
        // Cancels in the service, then forces the switch off silently. When this runs from
        // onCheckedChanged the switch is already off, so setChecked(false) changes nothing.
        playerService.cancelSleepTimer();
        drawerLayout.closeDrawer(Gravity.START);
        // Desactivar sleep timer
        sleepSwitch.setOnCheckedChangeListener(null);
        sleepSwitch.setChecked(false);
        sleepSwitch.setOnCheckedChangeListener(this);
        invalidateOptionsMenu();
    }

    /**
     * Sobrecarga del botón Cancel de sleepTimer para revertir el switch maestro del xml al estado
     *     original dependiendo si el timer está activo o no.
     */
    @Override
    public void onSleepCancel() {
        // Reconciles the switch with the service after the dialog is dismissed. If the switch was
        // turned on to open the dialog but no timer was active, it is silently turned back off. If
        // the timer runs but the switch reads off, it is turned back on.
        if (playerService.isSleepTimerActive() && !sleepSwitch.isChecked()) {
            sleepSwitch.setOnCheckedChangeListener(null);
            sleepSwitch.setChecked(true);
            sleepSwitch.setOnCheckedChangeListener(this);
        } else if (!playerService.isSleepTimerActive() && sleepSwitch.isChecked()) {
            sleepSwitch.setOnCheckedChangeListener(null);
            sleepSwitch.setChecked(false);
            sleepSwitch.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Salida de la aplicación.
     */
    private void stopPlayerAndExit(){
        // Stores -1 as the current station id before shutdown.
        stationPrefs.saveCurrentStationId(getApplicationContext(), -1);

        final Intent playIntent = new Intent(this, PlayerService.class);

        // The order matters: stop the checker, release the player, drop the reference, then stop
        // and unbind. A stopped service still bound stays alive until unbindService, so both calls
        // are needed for it to end.
        handler.removeCallbacks(playbackChecker);
        if(playerService != null){
            playerService.releasePlayer();
            playerService = null;
            stopService(playIntent);
        }
        if (serviceBound) {
            //Unbind player
            unbindService(serviceConnection);
            serviceBound = false;
        }

        // Finishing leads to onDestroy, which calls this method again. The null and serviceBound
        // guards make that second pass skip the service work.
        MainActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("MainActivity.class", "onDestroy is called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Unregistered under the same version check used when it was registered.
            unregisterReceiver(idleReceiver);
        }

        // Only a finishing activity stops the player and the service. One that is recreated (a
        // rotation, or the system reclaiming it) lets the service play on and only unbinds; the
        // new activity binds again.
        if (isFinishing()) {
            stopPlayerAndExit();
        } else if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Método que envía a la tienda de aplicaciones de Google Play
     */
    private void rateApp(){
        String appPackageName = getPackageName();
        // Opens the store page for this package. If no app can handle the VIEW intent, the
        // exception is only logged.
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            Log.e("MainActivity", "Error en método valorarApp");
        }
    }

    /**
     * Método que permite compartir el enlace de la aplicación
     */
    private void shareApp(){
        // The shared text is a fixed prefix plus this package name, sent as plain text through a
        // chooser so the user picks the target app.
        String shareBody = "http://apps.example/apps/studio/apppackage/" + getPackageName();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Compartir con "));
    }

    private void loadAds() {
        // Obtiene una referencia al AdView
        final AdView adView = (AdView)findViewById(R.id.adView);
        Log.i("MainActivity.class", "ConsentStatus.UNKNOWN or PERSONALIZED");
        // The request is built with four fixed device identifier strings before being passed to
        // the ad view.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("8DE181D040F14AB39488AAE949FFAC85")
                .addTestDevice("88E9148472EECCB39E54E1E9B7A264F4")
                .addTestDevice("2007e34aca8416b92f894e4c7ce4c034")
                .addTestDevice("A6B522E7755318FAFF62E9290D7D495C")
                .build();

        // Carga el anuncio
        adView.loadAd(adRequest);

        // The ad view is made visible only once an ad has loaded, so a failed load leaves it as
        // the layout defines it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Update botones play y pause set visibility.
     */
    @Override
    public void updatePlaybackControls(boolean loading, boolean paused) {
        // loading true shows only the progress bar. Otherwise the progress bar is hidden and
        // paused chooses which button shows: true shows play, false shows pause.
        if (!loading) {
            if (paused) {
                findViewById(R.id.ac_progressBar).setVisibility(View.GONE);
                findViewById(R.id.ac_botonpause).setVisibility(View.GONE);
                findViewById(R.id.ac_botonplay).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ac_progressBar).setVisibility(View.GONE);
                findViewById(R.id.ac_botonpause).setVisibility(View.VISIBLE);
                findViewById(R.id.ac_botonplay).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.ac_progressBar).setVisibility(View.VISIBLE);
            findViewById(R.id.ac_botonpause).setVisibility(View.GONE);
            findViewById(R.id.ac_botonplay).setVisibility(View.GONE);
        }
    }

    /**
     * Método para desactivar o activar el sleep desde el botón.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch on opens the sleep dialog, whose callbacks set the final switch
        // state. The remaining time is added only when the service is connected. Turning it off
        // cancels the timer at once through onSleepConfirm.
        if (isChecked) {
            Log.d("MainActivity.class", "Sleep enabled in drawer layout");
            FragmentManager fm = getSupportFragmentManager();
            Bundle args = new Bundle();
            args.putString("title", getResources().getString(R.string.sleep_dialog_tittle));
            if (playerService != null) {
                args.putInt("sleepTime", playerService.getSleepTimerRemaining());
            }
            SleepDialogFragment sleepDialogFragment = SleepDialogFragment.newInstance(this, args);
            sleepDialogFragment.show(fm, "Sleep");
        } else {
            Log.d("MainActivity.class", "Sleep disabled in drawer layout");
            onSleepConfirm();
        }
    }
}
