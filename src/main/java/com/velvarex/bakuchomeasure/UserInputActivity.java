/*
 * Lets the user edit a name and home area and save them to the server, or log out through a
 * WebView. Areas come from the local area table through a CursorLoader into the spinner.
 * mSelectedAreaId tracks the choice and is set from the stored user or from saved instance state
 * before the loader starts, so onLoadFinished can preselect that area. Saving posts the name, area
 * and access key, merges the returned user into preferences and closes with RESULT_OK. Logout
 * loads a page in the WebView, whose script returns JSON through the JavascriptInterface, and the
 * stored user is cleared on success.
 */
package com.velvarex.bakuchomeasure;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velvarex.bakuchomeasure.db.AreaColumns;
import com.velvarex.bakuchomeasure.util.CommonConst;
import com.velvarex.bakuchomeasure.util.PrefAccess;
import com.velvarex.bakuchomeasure.util.StringRequestBasicAuth;
import com.velvarex.bakuchomeasure.util.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInputActivity extends Activity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "UserInputActivity";
    /**
     * These are the Bundle keys that carry unsaved edits across activity recreation.
     */
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_SELECTED_AREA_ID = "selectedAreaId";
    private static final String KEY_USER_ACCESS_KEY = "accessKey";

    private SimpleCursorAdapter mAdapter;
    private Spinner mAreaSpinner;
    /**
     * 0 means no area has been chosen yet; onLoadFinished then picks the first row.
     */
    private long mSelectedAreaId;
    /**
     * Kept across recreation, while the save request reads the key from PrefAccess.
     */
    private String mAccessKey;
    private EditText mUserNameView;
    private RequestQueue mQueue;
    private WebView mWebView;

    private static final int RESULT_LOGOUT_SUCCESS = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);

        // The progress overlay stays hidden until a save request starts.
        findViewById(R.id.progress_area).setVisibility(View.GONE);

        mAreaSpinner = (Spinner) findViewById(R.id.area);

        mUserNameView = (EditText) findViewById(R.id.user_name);

        mQueue = Volley.newRequestQueue(getApplicationContext());


        // The adapter starts with no cursor until the loader delivers one, and it binds the name
        // column to the spinner's text.
        mAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, null,
                new String[]{"name"},
                new int[]{android.R.id.text1}, 0);

        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mAreaSpinner.setAdapter(mAdapter);

        mAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is the same row in the adapter's cursor, so that row's
                // area_id becomes the selection.
                Cursor cursor = mAdapter.getCursor();
                cursor.moveToPosition(position);
                mSelectedAreaId = cursor.getLong(cursor.getColumnIndex("area_id"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Built with the application context and not attached to any layout here; it serves only
        // the logout flow.
        mWebView = new WebView(getApplicationContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load, this calls the page's getJson() and passes its result to
                // getServerJson on the object registered as android below.
                mWebView.loadUrl("javascript:android.getServerJson(getJson())");
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.d(TAG, "onReceivedHttpAuthRequest : " + host +", realm = " + realm);
                if (host.contains("staging.example")) {
                    handler.proceed("YOUR_USERNAME", "YOUR_PASSWORD");
                }
            }
        });
        // The name must match the android object used in the script above.
        mWebView.addJavascriptInterface(new JavascriptInterface(), "android");

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A name that is empty after trimming, such as three spaces, is rejected locally
                // and no request is sent.
                if (mUserNameView.getText().toString().trim().equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.error_user_name,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // 保存する処理
                    findViewById(R.id.progress_area).setVisibility(View.VISIBLE);
                    String userEditUrl = getString(R.string.api_ssl) + getString(R.string.api_edit);
                    userEditUrl = Utility.getLanguageUrl(userEditUrl);

                    StringRequestBasicAuth userEditRequest = new StringRequestBasicAuth(Request.Method.POST, userEditUrl,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String str) {
                                    try {
                                        JSONObject response = new JSONObject(str);
                                        // error_status 1 means validation errors, and any other
                                        // value is taken as success.
                                        int errorStatus = response.getInt("error_status");
                                        String errorMsg = "";
                                        if (errorStatus == 1) {
                                            JSONObject errors = response.getJSONObject("errors");
                                            // Each value in errors becomes one line and the
                                            // trailing newline is cut. For example, {a:"x", b:"y"}
                                            // shows as x and y on two lines.
                                            Iterator<String> iterator = errors.keys();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                String value = errors.getString(key);
                                                errorMsg += value + "\n";
                                            }
                                            if (errorMsg.endsWith("\n")) {
                                                errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
                                            }
                                            Toast.makeText(getApplicationContext(), errorMsg,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {

                                            JSONObject user = response.getJSONObject("user");
                                            // Starts from the stored user, or a blank one, and
                                            // overwrites only the fields the response carries. A
                                            // response with just name keeps the stored id, key and
                                            // area.
                                            PrefAccess.User userParam = PrefAccess.getUser(getApplicationContext());
                                            if (userParam == null) {
                                                userParam = new PrefAccess.User();
                                            }

                                            Iterator<String> iterator = user.keys();
                                            while (iterator.hasNext()) {
                                                switch (iterator.next()) {
                                                    case "id":
                                                        userParam.id = user.getLong("id");
                                                        break;
                                                    case "access_key":
                                                        userParam.accessKey = user.getString("access_key");
                                                        break;
                                                    case "area_id":
                                                        userParam.areaId = user.getInt("area_id");
                                                        break;
                                                    case "name":
                                                        userParam.name = user.getString("name");
                                                }
                                            }

                                            PrefAccess.setUser(getApplicationContext(), userParam);
                                            Toast.makeText(getApplicationContext(), R.string.success_to_create,
                                                    Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent();
                                            // Tells the caller the user was saved before the
                                            // screen closes.
                                            UserInputActivity.this.setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        }
                                        // Hides the progress overlay after both the error toast
                                        // and the success path.
                                        findViewById(R.id.progress_area).setVisibility(View.GONE);
                                    } catch (JSONException e) {
                                        // A body that is not JSON, or lacks error_status, user or
                                        // errors, ends as a server error with the overlay hidden.
                                        findViewById(R.id.progress_area).setVisibility(View.GONE);
                                        e.printStackTrace();
                                        Log.e(TAG, "error:" + e.getMessage(), e);
                                        Toast.makeText(getApplicationContext(), R.string.error_server,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // エラー時の処理
                                    findViewById(R.id.progress_area).setVisibility(View.GONE);
                                    Log.e(TAG, "error:" + error.getMessage(), error);
                                    Toast.makeText(getApplicationContext(), R.string.error_server,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }) {
                        @Override
                        protected Map<String, String> getParams() {
                            String accessKey = PrefAccess.getAccessKey(getApplicationContext());
                            Map<String, String> params = new HashMap<>();
                            // Sends the same trimmed name that the empty check above tested, along
                            // with the selected area as a string.
                            params.put("name", mUserNameView.getText().toString().trim());
                            params.put("area_id", String.valueOf(mSelectedAreaId));
                            params.put("access_key", accessKey);
                            params.put("version", CommonConst.API_VERSION);
                            return params;
                        }
                    };

                    mQueue.add(userEditRequest);
                }
            }
        });
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout happens in the WebView, and its outcome arrives later through
                // getServerJson.
                mWebView.loadUrl(getString(R.string.url_logout));
            }
        });

        findViewById(R.id.register_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getString(R.string.register_dress_site));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
        );

        // A fresh start reads the stored user. A recreation uses the saved state instead, so edits
        // not yet saved survive things such as rotation.
        if (savedInstanceState == null) {
            PrefAccess.User user = PrefAccess.getUser(getApplicationContext());
            if (user != null) {
                mUserNameView.setText(user.name);
                mSelectedAreaId = user.areaId;
                mAccessKey = user.accessKey;
            } else {
                mUserNameView.setText("");
                mSelectedAreaId = 0;
                mAccessKey = "";
            }
        } else {
            mUserNameView.setText(savedInstanceState.getCharSequence(KEY_USER_NAME));
            mSelectedAreaId = savedInstanceState.getLong(KEY_SELECTED_AREA_ID);
            mAccessKey = savedInstanceState.getString(KEY_USER_ACCESS_KEY);
        }

        // Started after mSelectedAreaId is set, because onLoadFinished uses it to pick the row.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this screen view to the app's analytics tracker each time the activity starts.
        Tracker t = ((MyApplication) getApplication()).getTracker();
        t.setScreenName("ユーザ設定");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(KEY_USER_NAME, mUserNameView.getText());
        outState.putLong(KEY_SELECTED_AREA_ID, mSelectedAreaId);
        outState.putString(KEY_USER_ACCESS_KEY, mAccessKey);
    }

    public boolean isExistWebView() {
        return mWebView != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard is needed because onDestroy sets mWebView to null.
        if (isExistWebView()) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isExistWebView()) {
            mWebView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // メモリクリア処理
        if (isExistWebView()) {
            // Stops loading and detaches the clients before destroy, then sets the field to null
            // so that isExistWebView skips any later calls.
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        // Stops the area loader and this screen's request queue along with the activity.
        getLoaderManager().destroyLoader(0);
        mQueue.stop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads every area row ordered by _ID. _ID is included because a cursor adapter needs that
        // column.
        return new CursorLoader(this,
                AreaColumns.CONTENT_URI,
                new String[]{
                        BaseColumns._ID, "area_id", "name"},
                null, null, BaseColumns._ID);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter takes the new cursor, and the loader manages the old one.
        mAdapter.swapCursor(data);
        int position = 0;
        // With no choice yet, the first row becomes the selection and is shown without animation.
        if (mSelectedAreaId == 0) {
            data.moveToFirst();
            mSelectedAreaId = data.getLong(data.getColumnIndex("area_id"));
            mAreaSpinner.setSelection(0, false);
        } else {
            // Otherwise the code searches for the row whose area_id matches. If none matches,
            // position stays 0 and the spinner shows the first row.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                data.moveToPosition(i);
                long area_id = data.getLong(data.getColumnIndex("area_id"));
                if (area_id == mSelectedAreaId) {
                    position = i;
                    break;
                }
            }
            mAreaSpinner.setSelection(position, false);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter holds no reference to data the loader is releasing.
        mAdapter.swapCursor(null);
    }

    private class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void getServerJson(String json) {
            Log.i(TAG, "戻り値：" + json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Both fields are cast to int, so the JSON must carry them as whole numbers; a
                // missing field throws and is only logged.
                int login = (int) jsonObject.get("login");
                int error_status = (int) jsonObject.get("error_status");

                Context context = getApplicationContext();
                // Only error_status 0 with login 0 counts as a completed logout, which clears the
                // user and closes the screen. Other combinations change nothing, and only a
                // nonzero error_status is logged.
                if (error_status == 0) {
                    if (login == 0) {
                        //成功
                        PrefAccess.removeUser(context);
                        Toast.makeText(context, R.string.logout_message, Toast.LENGTH_SHORT).show();
                        UserInputActivity.this.finish();
                    }

                } else {
                    Log.e(TAG, "ログイン/ログアウトに失敗しました:" + jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
