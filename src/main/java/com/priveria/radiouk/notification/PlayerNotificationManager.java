/*
 * Builds the media notification for PlayerService and receives the play, pause and stop broadcasts
 * that its buttons send. startForegroundNotification builds a notification, registers this object
 * as receiver for those three actions and promotes the service to foreground;
 * stopForegroundNotification undoes both, and the foreground flag keeps them paired. Each build
 * reads the player state and current station from the service, posts a placeholder large icon, and
 * starts an asynchronous image load that reposts the notification when the bitmap arrives. Button
 * presses become messages on the service's static handlers rather than direct calls.
 */
package com.priveria.radiouk.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.equipme.radiouk.R;
import com.priveria.radiouk.MainActivity;
import com.priveria.radiouk.player.PlayerService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Locale;

public class PlayerNotificationManager extends BroadcastReceiver {

    private final PlayerService service;
    private final NotificationManager notificationManager;

    private final int                 accentColor;
    private final PendingIntent       pausePendingIntent;
    private final PendingIntent       playPendingIntent;
    private final PendingIntent       stopPendingIntent;

    /**
     * True between a successful startForegroundNotification and the next
     * stopForegroundNotification; the start and stop methods check it so registration and
     * unregistration pair up, and the image callback checks it before reposting.
     */
    private boolean foreground = false;
    /**
     * The station image load of the latest notification. Picasso keeps only a weak reference to a
     * Target, so this field keeps it until the image arrives.
     */
    private Target imageTarget;

    /**
     * Resolves the accent colour, the system notification manager and the three button intents
     * once per service; cancelAll then clears every notification this app currently shows before
     * any is posted.
     */
    public PlayerNotificationManager(PlayerService service) {

        this.service = service;

        accentColor = ContextCompat.getColor(this.service, com.equipme.radiouk.R.color.colorPrimary);
        notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
        String packageName = this.service.getPackageName();

        // All three share request code 69 but stay separate PendingIntents because their actions
        // differ; setPackage limits delivery to this app, and the stop intent uses
        // FLAG_CANCEL_CURRENT so any earlier one is replaced.
        pausePendingIntent = PendingIntent.getBroadcast(this.service, 69, new Intent("pause").setPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT);
        playPendingIntent = PendingIntent.getBroadcast(this.service, 69, new Intent("play").setPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT);
        stopPendingIntent = PendingIntent.getBroadcast(this.service, 69, new Intent("stop").setPackage(packageName), PendingIntent.FLAG_CANCEL_CURRENT);
        this.notificationManager.cancelAll();


    }


    /**
     * Does nothing when already foreground or when buildNotification returns null because the
     * player is idle, so callers may invoke it repeatedly; the receiver is registered before
     * startForeground so the buttons answer as soon as the notification shows.
     */
    public void startForegroundNotification() {

        Log.d("NotificationManager.", "startpNotification called");

        if (!foreground) {
            final Notification notification = buildNotification();
            if (notification != null) {

                IntentFilter filter = new IntentFilter();

                filter.addAction("pause");
                filter.addAction("play");
                filter.addAction("stop");

                service.registerReceiver(this, filter);
                // 6969 is the id also used by updateNotification and the image callback, so all of
                // them replace this one notification.
                service.startForeground(6969, notification);
                foreground = true;

            }
        }
    }


    /**
     * Clears the flag first so a pending image load no longer reposts; an IllegalArgumentException
     * from unregistering a receiver that is not registered is swallowed so stopForeground(true)
     * still removes the notification.
     */
    public void stopForegroundNotification() {

        Log.d("NotificationManager.", "stopNotification called");

        if (foreground) {
            foreground = false;

            try {
                notificationManager.cancel(6969);
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // Ignore
            }

            service.stopForeground(true);
        }
    }



    /**
     * Returns null while the player is idle, otherwise a notification built from the service's
     * current station and player state; service.getPlayer() must be non-null because it is read
     * before any check. Each call replaces imageTarget, so only the latest image load can repost.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder;

        Log.d("NotificationManager.", "createNotification called");

        // 1 is the idle playback state
        if (service.getPlayer().getPlaybackState() == 1) {
            return null;
        }

        // Channels exist from Android O on, and the builder below names this channel, so it is
        // created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        builder = new NotificationCompat.Builder(service,"media_playback_channel");
        Bitmap bigBitmap;

        // Placeholder large icon, shown until the station image loads or kept if the load fails.
        bigBitmap = BitmapFactory.decodeResource(service.getApplicationContext().getResources(), R.drawable.emi_noimage);

        Intent mainActivity = new Intent(service, MainActivity.class);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // True only on API 21 or 22 when the lower-cased manufacturer string contains huawei.
        boolean useNewNotification = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) && (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei"));


        // Huawei devices on Lollipop get no media style
        if (useNewNotification) {
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(bigBitmap)
                    .setColor(accentColor)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(service, 0, mainActivity, 0))
                    .setContentTitle(service.getStation().getName());
        } else {
            // The compact view shows actions 0 and 1, which are the playback action and the stop
            // action, added below in that order.
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(bigBitmap)
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1))
                    .setColor(accentColor)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(service, 0, mainActivity, 0))
                    .setContentTitle(service.getStation().getName());

        }

        // Frequency and city joined by a dash, either one alone, or no text when both are null;
        // for example frequency 98.8 with city London gives 98.8 - London.
        if ((service.getStation().getCity() != null) && (service.getStation().getFrequency() != null)) {
            builder.setContentText(service.getStation().getFrequency() + " - " + service.getStation().getCity());
        } else if ((service.getStation().getCity() == null) && (service.getStation().getFrequency() != null)) {
            builder.setContentText(service.getStation().getFrequency());
        } else if ((service.getStation().getCity() != null) && (service.getStation().getFrequency() == null)) {
            builder.setContentText(service.getStation().getCity());
        }

        // Runs after the content text is set, so while the stream is loading its label overwrites
        // the frequency and city text.
        addPlaybackAction(builder);

        builder.addAction( R.drawable.ic_action_stop, service.getString(R.string.label_stop), stopPendingIntent);

        // Joins the api_domain resource, /images/stations/, the api_pais resource and the
        // station's image path.
        String imageUrl = service.getApplicationContext().getResources().getString(R.string.api_domain)+"/images/stations/"
                + service.getApplicationContext().getResources().getString(R.string.api_pais)+ "/"
                + service.getStation().getImageUrl();


        // Held in imageTarget, so it is not collected before the load finishes.
        imageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.d("NotificationManager.","onBitmapLoaded.Imagen cargada");

                builder.setLargeIcon(bitmap);
                // Reposts under the same id 6969 as the foreground notification, replacing it with
                // the station image in place of the placeholder. An image that arrives after the
                // notification was stopped, or after a newer one was built, is not posted.
                if (foreground && imageTarget == this) {
                    notificationManager.notify(6969, builder.build());
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.d("NotificationManager.","onBitmapFailed.");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d("NotificationManager.","onPrepareLoad.");
            }
        };

        // The load is asynchronous; the notification returned below still carries the placeholder
        // icon.
        Picasso.get().load(imageUrl).into(imageTarget);
        
        return builder.build();

    }

    /**
     * Adds exactly one action: while the state is below 4 a loading entry with icon -1 and no
     * intent, otherwise pause when playing or play when not. For example state 3 (buffering) gives
     * the loading entry and also replaces the content text with it.
     */
    private void addPlaybackAction(NotificationCompat.Builder builder) {
        String label;
        int iconResId = -1;
        PendingIntent intent = null;

        int state = service.getPlayer().getPlaybackState();

        Log.d("PlaybackState", state + "");

        // States below 4 (ready) are still loading
        if (state < 4) {
            label = service.getString(R.string.label_loading);
            builder.setContentText(label);
        } else if (service.getPlayer().isPlaying()) {
            label = service.getString(R.string.label_pause);
            iconResId = R.drawable.ic_action_pause;
            intent = pausePendingIntent;
        } else {
            label = service.getString(R.string.label_play);

            iconResId = R.drawable.ic_action_play;

            intent = playPendingIntent;
        }

        builder.addAction(new NotificationCompat.Action(iconResId, label, intent));
    }

    /**
     * Reposts under the foreground id and posts nothing while idle; unlike
     * startForegroundNotification it neither registers the receiver nor checks the foreground
     * flag.
     */
    public void updateNotification() {
        final Notification notification = buildNotification();
        if (notification != null) {
            notificationManager.notify(6969, notification);
        }
    }


    /**
     * Play and pause forward the matching string resource to playPauseHandler, stop posts an empty
     * message to exitHandler, and any other action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("NotificationManager.","onReceive is called." + intent.getAction());

        if(intent.getAction() != null ) {
            if( intent.getAction().equals("play")){
                sendPlayerMessage(context.getResources().getString(R.string.play));
            }else if( intent.getAction().equals("pause")){
                sendPlayerMessage(context.getResources().getString(R.string.pause));
            }else if( intent.getAction().equals("stop")){
                Message message = Message.obtain();
                PlayerService.exitHandler.sendMessage(message);
            }
        }
    }

    /**
     * The handler is a static field set in PlayerService.onStartCommand; any exception from
     * sending, including one from a null handler, is swallowed so a button press cannot crash the
     * receiver.
     */
    private static void sendPlayerMessage(String action) {
        try {
            PlayerService.playPauseHandler.sendMessage(
                    PlayerService.playPauseHandler.obtainMessage(0, action));
        } catch(Exception ignored) {
        }
    }

    /**
     * Creates the channel only when it is absent, so later calls do nothing; low importance plays
     * no sound, the lockscreen shows it in full, and no launcher badge is shown.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {

        if (notificationManager.getNotificationChannel("media_playback_channel") == null) {
            NotificationChannel channel = new NotificationChannel(
                    "media_playback_channel",
                    "Media Playback",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Playback controls");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
