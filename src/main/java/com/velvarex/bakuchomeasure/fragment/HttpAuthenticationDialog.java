/*
 * Shows an AlertDialog with user-name and password fields for one host and realm, and reports the
 * outcome through two optional callbacks. The caller builds it, sets listeners, then calls show.
 * Host and realm go into the title and come back unchanged through onOk. The listener fields are
 * read only when a button is pressed, so they may be set even after show.
 */
package com.velvarex.bakuchomeasure.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velvarex.bakuchomeasure.R;

/**
 * HTTP認証のユーザ名とパスワードを入力するダイアログ
 * Asks the user name and password for a host and realm. OK hands both to the OkListener; Cancel,
 * Back or a touch outside calls the CancelListener.
 */
public class HttpAuthenticationDialog {

    private final Context mContext;
    private final String mHost;
    private final String mRealm;
    /**
     * Either listener may stay null; the matching callback is then skipped.
     */
    private OkListener mOkListener;
    private CancelListener mCancelListener;

    public interface OkListener {
        void onOk(String host, String realm, String username, String password);
    }

    public interface CancelListener {
        void onCancel();
    }

    public HttpAuthenticationDialog(Context context, String host, String realm) {
        mContext = context;
        mHost = host;
        mRealm = realm;
    }

    public void setOkListener(OkListener okListener) {
        mOkListener = okListener;
    }

    public void setCancelListener(CancelListener cancelListener) {
        mCancelListener = cancelListener;
    }

    public void show() {
        // Fresh fields are built on each show, so nothing typed carries over between dialogs.
        final EditText userNameView = new EditText(mContext);
        userNameView.setHint(R.string.hint_user_name);
        userNameView.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText passwordView = new EditText(mContext);
        passwordView.setHint(R.string.hint_password);
        // The password variation masks the typed characters.
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userNameView);
        layout.addView(passwordView);

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.http_auth_title, mHost, mRealm))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOkListener != null) {
                            // Values are read when OK is pressed, as plain strings that may be
                            // empty.
                            mOkListener.onOk(mHost, mRealm, userNameView.getText().toString(),
                                    passwordView.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss() sends the Cancel button through the
                        // OnCancelListener below, the same path Back takes.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mCancelListener != null) {
                            mCancelListener.onCancel();
                        }
                    }
                })
                .show();
    }
}
