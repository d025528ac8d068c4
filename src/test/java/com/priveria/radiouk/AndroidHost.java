package com.priveria.radiouk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.priveria.radiouk.player.PlayerService;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Android's part around the app under Robolectric: what the phone does for it. It creates the
 * content provider the manifest declares, creates the player service and hands its binder to the
 * activity that binds it, lets the media player accept the stations' streams, and runs the main
 * looper while the app's HTTP calls answer on their own threads.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    public static void start() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.equipme.radiouk.com.squareup.picasso");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    public static PlayerService startPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs what is due on the main looper.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the value is there (not null, not false), for at most 20 seconds.
     */
    public static <T> T await(String what, Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Tells whether a view of the given type is in the hierarchy under root.
     */
    public static boolean shows(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the activity's window, and the dialog over it if one is given, into a PNG file.
     */
    public static void screenshot(Activity activity, Dialog dialog, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            canvas.drawARGB(0x80, 0, 0, 0);
            dialogView.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
