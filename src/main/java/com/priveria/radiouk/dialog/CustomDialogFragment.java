/*
 * Builds a borderless, title-less dialog whose layout, texts and buttons all come from the
 * argument Bundle, and reports button presses to a DialogListener. Callers create it with
 * newInstance, attach a listener with setListener, then show it. Each wired button calls the
 * matching listener method and then dismisses the dialog. When a "feedback" argument is present,
 * the layout must hold an EditText: its text is passed to onPositive, and whether it is empty
 * toggles the positive button.
 */
package com.priveria.radiouk.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.equipme.radiouk.R;

public class CustomDialogFragment extends DialogFragment {
    /**
     * Set through setListener; every button handler below forwards its press to it.
     */
    private DialogListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that Android recreates (after a rotation, say) comes back without the listener
        // its caller set, so its buttons would answer nobody: it is closed instead of shown.
        if (listener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature throws once content has been added, so it must run before either
        // setContentView call below.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent window background leaves only what the layout itself draws visible,
        // without the default dialog frame colour.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // getArguments is used without a null check, so the fragment must be built through
        // newInstance with a non-null Bundle.
        final Bundle arguments = getArguments();

        // If no view entered, use the default dialog layout
        if (arguments.containsKey("view")) {
            // The "view" value is a layout resource id, and that layout must define the ids looked
            // up below for each key that is supplied, such as R.id.feedback when "feedback" is
            // given.
            dialog.setContentView(arguments.getInt("view"));
        } else {
            dialog.setContentView(R.layout.dialog_custom);
        }

        if (arguments.containsKey("title")) {
            TextView title = (TextView) dialog.findViewById(R.id.title);
            title.setText(arguments.getString("title"));
        }

        if (arguments.containsKey("message")) {
            TextView message = (TextView) dialog.findViewById(R.id.message);
            message.setText(getArguments().getString("message"));
        }

        // A button is made visible and wired only when its text key is supplied; a missing key
        // leaves that button as the layout declares it.
        if (arguments.containsKey("positiveButtonText")) {
            Button positiveButton = (Button) dialog.findViewById(R.id.positive_button);
            positiveButton.setText(arguments.getString("positiveButtonText"));
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = new Bundle();

                    // Feedback exists in this dialog, so retrieve it
                    if (arguments.containsKey("feedback")) {
                        EditText feedback = (EditText) dialog.findViewById(R.id.feedback);
                        extras.putString("feedback_message", feedback.getText().toString());
                    }
                    // listener must be set before the dialog is created; setListener is the only
                    // place it is assigned.
                    listener.onPositive(extras);
                    dismiss();
                }
            });
        }
        if (arguments.containsKey("negativeButtonText")) {
            Button negativeButton = (Button) dialog.findViewById(R.id.negative_button);
            negativeButton.setText(arguments.getString("negativeButtonText"));
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNegative();
                    dismiss();
                }
            });
        }
        if (arguments.containsKey("neutralButtonText")) {
            Button neutralButton = (Button) dialog.findViewById(R.id.neutral_button);
            neutralButton.setText(arguments.getString("neutralButtonText"));
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNeutral();
                    dismiss();
                }
            });
        }

        // The "feedback" string serves both as the hint text and as the sign that this layout has
        // a feedback field.
        if (arguments.containsKey("feedback")) {
            EditText feedback = (EditText) dialog.findViewById(R.id.feedback);
            feedback.setHint(getArguments().getString("feedback"));
            feedback.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing one character enables the positive button and clearing the field
                    // disables it again; before the first edit the button keeps whatever enabled
                    // state the layout gives it.
                    if (s.length() > 0) {
                        (dialog.findViewById(R.id.positive_button)).setEnabled(true);
                    } else {
                        (dialog.findViewById(R.id.positive_button)).setEnabled(false);
                    }
                }
            });
        }
        return dialog;
    }

    /**
     * The arguments go through setArguments, so Android keeps them when it recreates the fragment,
     * unlike the listener.
     */
    public static CustomDialogFragment newInstance(Bundle arguments) {
        CustomDialogFragment frag = new CustomDialogFragment();
        frag.setArguments(arguments);
        return frag;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }


    /**
     * Each method matches one button; onPositive receives an extras Bundle that carries
     * "feedback_message" only for dialogs with a feedback field.
     */
    public interface DialogListener {
        public void onNegative();
        public void onPositive(Bundle extras);
        public void onNeutral();
    }
}
