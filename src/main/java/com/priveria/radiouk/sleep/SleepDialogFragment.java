/*
 * Shows an untitled dialog, with the status bar hidden, that offers seven sleep durations and,
 * while a countdown is under way, the time left. The host passes a title and a remaining time in
 * seconds through newInstance; zero hides the countdown and the confirm button. Each user choice
 * (chosen minutes, confirm or cancel) goes to a SleepListener, and the dialog then dismisses
 * itself. Dismissing or cancelling stops the CountDownTimer, and the remaining seconds are kept in
 * the arguments so a rebuilt dialog resumes from them.
 */
package com.priveria.radiouk.sleep;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.equipme.radiouk.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class SleepDialogFragment extends DialogFragment {
    /**
     * Set by newInstance, or else taken from the host activity in onCreateDialog; each button or
     * list item click sends one callback to it.
     */
    private SleepListener sleepListener;
    private ListView listView;
    /**
     * Stays null until a non-zero remaining time is shown; the null check keeps a second
     * onCreateDialog on the same instance from starting a second countdown.
     */
    private CountDownTimer timer = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog that Android recreates (after a rotation, say) answers its new host activity.
        if (sleepListener == null) {
            sleepListener = (SleepListener) getActivity();
        }
        // Seven fixed choices in minutes; each label is the number, one space, then the localised
        // unit word, a layout the click handler relies on to parse the number back.
        String[] sleepOptions = new String[7];
        sleepOptions[0] = 15 + " " + getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos);
        sleepOptions[1] = 30 + " " + getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos);
        sleepOptions[2] = 45 + " " + getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos);
        sleepOptions[3] = 60 + " " + getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos);
        sleepOptions[4] = 90 + " " + getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos);
        sleepOptions[5] = 120 + " " + getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos);
        sleepOptions[6] = 150 + " " + getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos);
        Dialog dialog = new Dialog(getActivity());
        // Android needs requestFeature before any content is set, so this must stay ahead of
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_sleep);
        // Without this, the dialog's default window background would show around the layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        titleTextView.setText(getArguments().getString("title"));

        final TextView sleepTimeView = (TextView) dialog.findViewById(R.id.sleepTime);
        // Remaining time in seconds, since the timer below multiplies it by 1000; zero means no
        // sleep timer runs, so the countdown text and the confirm button are hidden.
        int sleepTime = getArguments().getInt("sleepTime");
        if (sleepTime != 0) {
            dialog.findViewById(R.id.positive_button).setVisibility(View.VISIBLE);
            sleepTimeView.setVisibility(View.VISIBLE);
            if (timer == null) {
                // Ticks once a second; with 900 seconds left, the first tick shows about 00:15:00
                // and the text counts down from there. onFinish only logs, so the views keep the
                // last tick.
                timer = new CountDownTimer(sleepTime * 1000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        // Kept in the arguments, so a dialog recreated after a rotation counts on
                        // from what is left.
                        getArguments().putInt("sleepTime", (int) (millisUntilFinished / 1000));
                        String formattedTime = formatTime(millisUntilFinished);
                        sleepTimeView.setText(formattedTime);
                    }

                    public void onFinish() {
                        Log.d("SleepDialog", "Sleep counter is 0");
                    }
                }.start();
            }

        } else {
            sleepTimeView.setVisibility(View.GONE);
            dialog.findViewById(R.id.positive_button).setVisibility(View.GONE);
        }
        listView = (ListView) dialog.findViewById(R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.textview_sleep, android.R.id.text1, sleepOptions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position,
                                    long arg3) {
                // The item text starts with the number of minutes
                String clickedItem = (String) listView.getItemAtPosition(position);
                // For "45 minutes", indexOf(' ') is 2, so the substring is "45" and the listener
                // gets 45.
                String minutes = clickedItem.substring(0, clickedItem.indexOf(' '));
                sleepListener.onSleepTimeSelected(Integer.parseInt(minutes));
                // dismiss leads to onDismiss, which stops the countdown.
                dismiss();
            }
        });

        // This button is visible only when sleepTime is non-zero.
        dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepListener.onSleepConfirm();
                dismiss();
            }
        });
        dialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the same callback as a back press or outside touch, which reaches
                // onCancel.
                sleepListener.onSleepCancel();
                dismiss();
            }
        });
        return dialog;
    }

    /**
     * The listener belongs to this dialog alone, so it does not outlive it.
     */
    public static SleepDialogFragment newInstance(SleepListener listener, Bundle data) {
        SleepDialogFragment frag = new SleepDialogFragment();
        frag.sleepListener = listener;
        Bundle args = new Bundle();
        args.putString("title", data.getString("title"));
        args.putInt("sleepTime", data.getInt("sleepTime"));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onResume() {
        // Six sevenths of the screen width; 1080 px gives 925 px after integer division.
        int width = getResources().getDisplayMetrics().widthPixels*6/7;

        super.onResume();

        Window window = getDialog().getWindow();
        assert window != null;
        // Applied on every resume, after super.onResume, so the width and centring hold once the
        // dialog window is shown.
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stopping the timer here keeps onTick from writing to the arguments and views after the
        // dialog is gone.
        super.onDismiss(dialog);
        Log.d("SleepDialog", "OnDimiss called");
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d("SleepDialog", "OnCancel called");
        // A back press or touch outside counts as the same cancel as the negative button.
        sleepListener.onSleepCancel();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Formatting in GMT makes the pattern show a plain duration rather than local clock time;
     * 3723000 ms gives 01:02:03. Durations of 24 hours or more wrap around.
     */
    public static String formatTime(long millis) {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe.
        final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(millis);
    }

}
