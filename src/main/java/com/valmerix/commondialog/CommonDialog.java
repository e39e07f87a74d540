/*
 * Builds a new AlertDialog on each showDialog call and keeps the latest one, so dismiss can close
 * it. A single static instance is shared, and it is replaced whenever a different Activity asks
 * for it, so a dialog attaches to the screen that requested it.
 */
package com.valmerix.commondialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * A two-button dialog; each button closes it and calls its listener method. getInstance hands
 * back one kept instance per screen, so dismiss() reaches the dialog last shown.
 */
public class CommonDialog {
    private static CommonDialog instance;
    private final Activity activity;
    private AlertDialog dialog;

    private CommonDialog(Activity activity) {
        this.activity = activity;
    }

    public static CommonDialog getInstance(Activity activity) {
        // The check compares object identity: a recreated Activity is a new object, so it gets a
        // fresh instance.
        if (instance == null || instance.activity != activity)
            instance = new CommonDialog(activity);
        return instance;
    }

    public void showDialog(String title, String message, String positiveText, String negativeText, boolean cancelable,
                           final CommonDialogListener listener) {
        // Closing the previous dialog first keeps at most one dialog showing per instance.
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, (d, which) -> listener.onPositiveClick())
                .setNegativeButton(negativeText, (d, which) -> listener.onNegativeClick())
                .show();
    }

    public void dismiss() {
        // When nothing was shown or the dialog has already closed, dismiss does nothing.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public interface CommonDialogListener {
        void onPositiveClick();

        void onNegativeClick();
    }
}
