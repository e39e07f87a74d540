package com.valmerix.commondialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * A one-button dialog; the button closes it and calls the callback. getInstance hands back one
 * kept instance per screen, so dismiss() reaches the dialog last shown.
 */
public class SimpleDialog {
    private static SimpleDialog instance;
    private final Activity activity;
    private AlertDialog dialog;

    public SimpleDialog(Activity activity) {
        this.activity = activity;
    }

    public static SimpleDialog getInstance(Activity activity) {
        if (instance == null || instance.activity != activity)
            instance = new SimpleDialog(activity);
        return instance;
    }

    public void showDialog(String title, String message, String buttonText, boolean cancelable,
                           final SimpleDialogCallback callback) {
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(buttonText, (d, which) -> callback.onButtonClick())
                .show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public interface SimpleDialogCallback {
        void onButtonClick();
    }
}
