/*
 * Builds a two-button alert whose message is the given title. The positive button passes its own
 * Button view to the click listener, and the negative button calls onCancel.
 */
package com.ads.sdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * A question with two answers: "确定" runs the click listener, "取消" tells the AdDialogListener.
 */
public class AdDialog extends AlertDialog {

    public interface AdDialogListener {
        void onCancel();
    }

    public AdDialog(Activity activity, final AdDialogListener listener, String title, final View.OnClickListener okListener) {
        super(activity);
        setMessage(title);
        setButton(BUTTON_POSITIVE, "确定", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Either listener may be null; that button then only closes the dialog.
                if (okListener != null) {
                    okListener.onClick(getButton(BUTTON_POSITIVE));
                }
            }
        });
        setButton(BUTTON_NEGATIVE, "取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }
}
