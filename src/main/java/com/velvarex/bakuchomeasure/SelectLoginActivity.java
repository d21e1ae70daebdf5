/*
 * Lets the user post as a guest, or log in through a WebActivity before moving on to PostActivity.
 * A login result carries JSON whose access_key, together with the Firebase instance token, is
 * POSTed with Volley to a language-specific API URL. The response listener then toasts the
 * server's error messages or, on success, proceeds to the post screen. gotoPost forwards the image
 * URI and file extras this activity was started with, so callers must supply them.
 */
package com.velvarex.bakuchomeasure;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velvarex.bakuchomeasure.util.CommonConst;
import com.velvarex.bakuchomeasure.util.StringRequestBasicAuth;
import com.velvarex.bakuchomeasure.util.Utility;
import com.velvarex.bakuchomeasure.util.WebConst;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投稿の際のログイン画面
 */
public class SelectLoginActivity extends Activity {

    private final String TAG = SelectLoginActivity.class.getSimpleName();

    // ログイン画面を呼び出す際のリクエストコード
    private static final int REQUEST_LOGIN = 2000;

    /**
     * Created in onCreate from the application context and used for the token registration
     * request.
     */
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_login);

        // プログレス部分を非表示
        findViewById(R.id.progress_area).setVisibility(View.GONE);

        // 通信に使用するキューを取得
        mQueue = Volley.newRequestQueue(getApplicationContext());

        // もどるボタン
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // ゲスト投稿
        findViewById(R.id.guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guest path skips login and token registration entirely.
                gotoPost();
            }
        });

        // ログインする場合
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra(WebConst.DEFAULT_WEB_TITLE_KEY, "LOGIN");
                intent.putExtra(WebConst.DEFAULT_WEB_URL_KEY,
                        Utility.getLanguageUrl(getString(R.string.url_login)));
                // Only a RESULT_OK result with this code is handled in onActivityResult.
                startActivityForResult(intent, REQUEST_LOGIN);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker mTracker = ((MyApplication) getApplication()).getTracker();
        mTracker.setScreenName("投稿設定");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "RequestCode:" + requestCode + " ResultCode:" + resultCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_LOGIN) {
                try {
                    // The login JSON must hold a string access_key. A JSON error is only printed,
                    // and the user stays on this screen.
                    String loginjson = data.getStringExtra(WebConst.LOGIN_JSON_KEY);
                    JSONObject json = new JSONObject(loginjson);
                    // アクセスキーをロード
                    final String accessKey = (String) json.get("access_key");
                    final String token = FirebaseInstanceId.getInstance().getToken();
                    // プッシュ通信に必要であるため、必要なパラメータを通信しておく
                    String url = Utility.getLanguageUrl(getString(R.string.api_ssl) + getString(R.string.api_change_firebase));
                    mQueue.add(new StringRequestBasicAuth(Request.Method.POST, url,
                                mResponseListener, mErrorResponseListener) {
                            @Override
                            protected Map<String, String> getParams() {
                                // The params are sent as the POST form body, built when the
                                // request is sent.
                                Map<String, String> params = new HashMap<>();
                                params.put("access_key", accessKey);
                                params.put("firebase", token);
                                params.put("device_id", "2");
                                params.put("version", CommonConst.API_VERSION);
                                return params;
                            }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Response.Listener mResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String json) {
            try {
                JSONObject jobj = new JSONObject(json);
                int error_status = jobj.getInt("error_status");
                // For example, {"error_status":1,"errors":{"a":"x","b":"y"}} toasts "x" and "y" on
                // separate lines once the trailing newline is cut. Any other status, including 0,
                // proceeds to posting.
                if (error_status == 1) {
                    JSONObject errobj = jobj.getJSONObject("errors");
                    String message = "";
                    Iterator<String> it = errobj.keys();
                    while (it.hasNext()) {
                        message += errobj.getString(it.next()) + "\n";
                    }
                    if (message.endsWith("\n")) message = message.substring(0, message.length() - 1);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    gotoPost();
                }
            } catch (JSONException e) {
                Log.e(TAG, "error:" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private Response.ErrorListener mErrorResponseListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network failures are only logged; the user gets no toast and stays on this screen.
            Log.e(TAG, "error:" + error.getMessage());
        }
    };

    private void gotoPost() {
        // Finishing first removes this screen from the back stack, so backing out of PostActivity
        // skips the login choice.
        finish();
        Intent intent = new Intent(SelectLoginActivity.this, PostActivity.class);
        Uri uri = getIntent().getParcelableExtra(PostActivity.IMAGE_URI_KEY);
        String file_uri = getIntent().getStringExtra(PostActivity.IMAGE_FILE_URI_KEY);
        intent.putExtra(PostActivity.IMAGE_URI_KEY, uri);
        intent.putExtra(PostActivity.IMAGE_FILE_URI_KEY, file_uri);
        startActivity(intent);
    }
}
