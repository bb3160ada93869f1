/*
 * Wraps a spinner ProgressDialog owned by an Activity. show and dismiss act only when the dialog's
 * state would change and the Activity is neither finishing nor destroyed, since a window change on
 * a dead Activity raises an error.
 */
package com.download.music4share.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class ProgressInfo {
    private final Activity activity;
    private ProgressDialog dialog;

    public ProgressInfo(Context context) {
        this.activity = (Activity) context;
        this.dialog = new ProgressDialog(context);
        this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Back can cancel it, but taps outside it do not.
        this.dialog.setCancelable(true);
        this.dialog.setCanceledOnTouchOutside(false);
    }

    public void setMsg(String msg) {
        this.dialog.setMessage(msg);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.dismiss();
            }
        }
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        }
    }

}
