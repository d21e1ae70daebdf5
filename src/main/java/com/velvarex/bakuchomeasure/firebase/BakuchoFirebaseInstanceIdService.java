/*
 * Sends a changed Firebase registration token to the app's server, so long as a user with a
 * non-empty access key is stored. The token goes out as a POST through a basic-auth string request
 * on a new Volley queue. The form fields are the stored access key, the current token and the API
 * version. A JSON reply whose error_status is 1 has its error messages joined into one short
 * toast. Parse failures and network errors are only logged.
 */
package com.velvarex.bakuchomeasure.firebase;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.velvarex.bakuchomeasure.R;
import com.velvarex.bakuchomeasure.util.CommonConst;
import com.velvarex.bakuchomeasure.util.PrefAccess;
import com.velvarex.bakuchomeasure.util.StringRequestBasicAuth;
import com.velvarex.bakuchomeasure.util.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BakuchoFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = BakuchoFirebaseInstanceIdService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // With no stored user, or with an empty access key, nothing is sent at all, because the
        // server call is keyed by that access key.
        PrefAccess.User user = PrefAccess.getUser(getApplicationContext());
        if (user != null && !user.accessKey.equals("")) {
            sendRegistrationToServer(user.accessKey);
        }
    }

    private void sendRegistrationToServer(final String accessKey){
        // The token is read once here and captured by getParams, so the value posted is the one
        // that was current when this refresh ran.
        final String firebase = FirebaseInstanceId.getInstance().getToken();

        // One queue per refresh, stopped once its only request is answered.
        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // The full endpoint is the SSL base string joined with the endpoint path, both from
        // resources, and the result is passed through Utility.getLanguageUrl.
        String url = Utility.getLanguageUrl(getString(R.string.api_ssl) + getString(R.string.api_change_firebase));
        queue.add(
                new StringRequestBasicAuth(
                        Request.Method.POST, url,
                        new Response.Listener<String>(){
                            @Override
                            public void onResponse(String response) {
                                // The queue is stopped on both success and error, which ends its
                                // dispatcher threads; each refresh builds a new queue.
                                queue.stop();
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // getInt throws JSONException when error_status is missing or
                                    // not a number, so that reply is only logged. Any value other
                                    // than 1 counts as success and shows nothing.
                                    int errorStatus = jsonObject.getInt("error_status");
                                    if (errorStatus == 1) {
                                        JSONObject errMsg = jsonObject.getJSONObject("errors");
                                        String errMsgStr = "";
                                        // Each error value is added with a trailing newline. For
                                        // example, errors "a" and "b" give "a\nb\n", and the last
                                        // newline is then cut to leave "a\nb".
                                        for (Iterator<String> iterator = errMsg.keys(); iterator.hasNext(); ) {
                                            String key = iterator.next();
                                            errMsgStr += errMsg.getString(key) + "\n";
                                        }
                                        if (errMsgStr.endsWith("\n")) {
                                            errMsgStr = errMsgStr.substring(0, errMsgStr.length() - 1);
                                        }
                                        Toast.makeText(BakuchoFirebaseInstanceIdService.this.getApplicationContext(), errMsgStr, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "error:" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener(){
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                queue.stop();
                                Log.e(TAG, "error:" + error.getMessage());
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Volley calls getParams when it builds the request body, and sends these
                        // three entries as form-encoded fields of the POST.
                        Map<String, String> params = new HashMap<>();
                        params.put("access_key", accessKey);
                        params.put("firebase", firebase);
                        params.put("version", CommonConst.API_VERSION);
                        return params;
                    }
                }
        );
    }
}
