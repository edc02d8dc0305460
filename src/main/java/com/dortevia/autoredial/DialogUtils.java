/*
 * Dismisses a dialog only when it is showing, checking its concrete type first; null input returns
 * at once, and any exception thrown while checking or dismissing is caught and passed to Logger.e,
 * which writes it only when debug logging is on.
 */
package com.dortevia.autoredial;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class DialogUtils {
    public static void dismissDialog(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }

        try {
            if (dialog instanceof AlertDialog) {
                if (((AlertDialog) dialog).isShowing()) {
                    ((AlertDialog) dialog).dismiss();
                }
            } else if (dialog instanceof ProgressDialog) {
                if (((ProgressDialog) dialog).isShowing()) {
                    ((ProgressDialog) dialog).dismiss();
                }
            } else if (dialog instanceof Dialog) {
                if (((Dialog) dialog).isShowing()) {
                    ((Dialog) dialog).dismiss();
                }
            }
        }catch (Exception e) {
            Logger.e(e.toString());
        }
    }
}
