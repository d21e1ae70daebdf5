/*
 * Builds three kinds of dialog without showing them: a one-button message alert, a two-button
 * confirmation, and a spinner progress dialog. Button labels, and the message alert's title, come
 * from string resources. The caller must call show() and later dismiss.
 */
package com.velvarex.bakuchomeasure.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velvarex.bakuchomeasure.R;

public class ShowAlertDialog {

    /**
     * メッセージのアラートダイアログ作成して返す関数
     * @param context
     * @param message
     * @param listener
     * @return
     */
    public static AlertDialog makeAlertDialog(Context context, String message, DialogInterface.OnClickListener listener) {

        // Only the message and the listener vary; the title and button label are fixed resources.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        String title = context.getString(R.string.showAlertDialog_default_title);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        String buttonName = context.getString(R.string.showAlertDialog_ok);
        alertDialog.setPositiveButton(buttonName, listener);

        // Cancelable, so the back key can close the dialog without calling the listener.
        alertDialog.setCancelable(true);
        return alertDialog.create();
    }


    /**
     * 確認のアラートダイアログ作成して返す関数
     * @param context
     * @param title
     * @param message
     * @param okListener
     * @param nagativeListener
     */
    public static AlertDialog makeAlertDialog(Context context, String title, String message
            , DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener nagativeListener) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        // Either listener may be null, in which case that button just closes the dialog.
        String okStr = context.getString(R.string.showAlertDialog_positive);
        alertDialog.setPositiveButton(okStr, okListener);

        String noKStr = context.getString(R.string.showAlertDialog_negative);
        alertDialog.setNegativeButton(noKStr, nagativeListener);

        // Not cancelable, so the dialog closes only through one of its two buttons.
        alertDialog.setCancelable(false);
        return alertDialog.create();
    }


    /**
     * ローディングダイアログを返す関数
     * @param context
     * @param message
     */
    public static ProgressDialog makeProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Shows a spinner with no progress value.
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The back key can't close it, so the caller must dismiss it when the work ends.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

}
