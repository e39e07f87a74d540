package com.valmerix.customViews;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's one progress dialog. A second show replaces the message (or moves the dialog to a
 * new screen); dismiss is safe when nothing shows.
 */
public class LoadingDialog {
    private static ProgressDialog dialog;
    private static Context owner;

    public static void show(Context context, String message) {
        if (dialog == null || owner != context) {
            dismiss();
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            owner = context;
        }
        dialog.setMessage(message);
        dialog.show();
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
        owner = null;
    }
}
