/*
 * Builds and shows toasts that use a custom text layout in place of the platform's default view.
 */
package com.lanrono.cpucooler.master.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrono.cpucooler.master.R;

public class ToastUtils {
    public static void showToast(Context context, int resId) {
        // The resource-id form always uses the short duration.
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, CharSequence cs, int duration) {
        buildToast(context, cs, duration).show();
    }

    public static Toast buildToast(Context context, CharSequence cs, int duration) {
        Toast t = new Toast(context);
        t.setDuration(duration);
        // The layout's root must be a TextView for this cast, and with a null root the root's XML
        // layout parameters are not applied.
        TextView toastView = (TextView) LayoutInflater.from(context).inflate(R.layout.toast_custom_layout, null);
        toastView.setText(cs);
        t.setView(toastView);
        return t;
    }
}
