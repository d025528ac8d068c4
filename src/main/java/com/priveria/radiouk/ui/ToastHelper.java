/*
 * Shows a toast built from the custom warning layout, with the given message text, gravity and
 * duration.
 */
package com.priveria.radiouk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.equipme.radiouk.R;

public class ToastHelper {
    private Context context;
    public ToastHelper(Context context) {
        this.context = context;
    }

    public void show(String message, int position, int duration) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the Toast itself hosts the view.
        View customToastroot = inflater.inflate(R.layout.custom_toast_warning, null);

        TextView customToastMessage = (TextView) customToastroot.findViewById(R.id.warningToast);
        customToastMessage.setText(message);

        Toast customtoast = new Toast(context);
        customtoast.setView(customToastroot);
        // position is a Gravity value; both offsets are zero, so the toast sits exactly at that
        // gravity position.
        customtoast.setGravity(position,0,0);
        customtoast.setDuration(duration);
        customtoast.show();
    }
}
