/*
 * Shows the splash screen while it syncs reference data from the server, and opens IndexActivity
 * once every pending step has reported in. onCreate posts one info request and starts a one-second
 * timer. The info response stores the top image, user and like count, and for the fish and area
 * lists whose server time is newer than the stored time it queues a second request that replaces
 * the local table. Each step owns one flag in isFinished and calls moveActivity after setting it,
 * so that shared map decides when the screen may close. Volley responses and the Handler both run
 * on the main thread, so the map is changed from one thread only.
 */
package com.velvarex.bakuchomeasure;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.velvarex.bakuchomeasure.db.AreaColumns;
import com.velvarex.bakuchomeasure.db.FishColumns;
import com.velvarex.bakuchomeasure.util.CommonConst;
import com.velvarex.bakuchomeasure.util.JsonArrayRequestBasicAuth;
import com.velvarex.bakuchomeasure.util.PrefAccess;
import com.velvarex.bakuchomeasure.util.StateHolder;
import com.velvarex.bakuchomeasure.util.StringRequestBasicAuth;
import com.velvarex.bakuchomeasure.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";
    /**
     * KEY_INFO and KEY_TIME name only completion flags. KEY_FISH and KEY_AREA serve both as keys
     * of the info JSON and as flags, and the last three are only JSON keys.
     */
    private String KEY_INFO = "info";
    private String KEY_TIME = "time";
    private String KEY_FISH = "fish";
    private String KEY_AREA = "area";
    private String KEY_TOP = "top";
    private String KEY_USER = "user";
    private String KEY_NOTIFICATION = "notification";

    /**
     * Holds one flag per outstanding step, and the screen may leave only when every value is true.
     * Fish and area entries are added only when a download is queued, so a list that is already up
     * to date adds no wait.
     */
    private HashMap<String, Boolean> isFinished;
    private RequestQueue mQueue;
    private String mFishUrl;
    private String mAreaUrl;
    /**
     * These are server timestamps from the info response. Each is written to preferences when its
     * list arrives, so the next launch skips an unchanged list.
     */
    private long mFishTime;
    private long mAreaTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        StateHolder.getInstance().setFirstActivate();

        // Info and timer start as pending, so the splash lasts at least one second and until the
        // info request ends, whichever comes later.
        isFinished = new HashMap<>();
        isFinished.put(KEY_INFO, false);
        isFinished.put(KEY_TIME, false);

        mQueue = Volley.newRequestQueue(getApplicationContext());


        FirebaseApp.initializeApp(this);

        String infoUrl = getString(R.string.api_ssl) + getString(R.string.api_info);
        String infoLangUrl = Utility.getLanguageUrl(infoUrl);

        StringRequestBasicAuth infoRequest = new StringRequestBasicAuth(
                Request.Method.POST, infoLangUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject root = null;
                        try {
                            root = new JSONObject(response);

                            JSONObject fishInfo = root.getJSONObject(KEY_FISH);
                            mFishTime = fishInfo.getLong("time");
                            mFishUrl = Utility.getLanguageUrl(fishInfo.getString("url"));
                            // A download happens only when the server time is strictly newer. For
                            // example, stored 100 and server 120 queues the request, while equal
                            // times leave the table as it is.
                            long prefTime = PrefAccess.getModified(getApplicationContext(), PrefAccess.PREF_KEY_FISH);
                            if (prefTime < mFishTime) {
                                // The flag goes in before the info flag turns true at the end of
                                // this callback, so moveActivity cannot see an all-true map while
                                // the fish download is still pending.
                                isFinished.put(KEY_FISH, false);
                                mQueue.add(new JsonArrayRequestBasicAuth(mFishUrl,
                                        new Response.Listener<JSONArray>() {

                                            @Override
                                            public void onResponse(JSONArray jsonArray) {
                                                // Stores the new time and empties the table before
                                                // inserting, so the table then holds only this
                                                // response's rows.
                                                PrefAccess.setModified(getApplicationContext(), PrefAccess.PREF_KEY_FISH, mFishTime);
                                                getContentResolver().delete(FishColumns.CONTENT_URI, null, null);

                                                try {

                                                    int searchKey;
                                                    ContentValues values = new ContentValues();
                                                    Map<String, Integer> map = new HashMap<>();
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                                                        // Fixed keys take their id from the shared mapping,
                                                        // and keys already seen in this response reuse the
                                                        // id given to them earlier in the loop.
                                                        if (Utility.sSearchIdMapping.containsKey(jsonObject.getString("search_key"))){
                                                            searchKey = Utility.sSearchIdMapping.get(jsonObject.getString("search_key"));
                                                        } else if (map.containsKey(jsonObject.getString("search_key"))){
                                                            searchKey = map.get(jsonObject.getString("search_key"));
                                                        } else {
                                                            // Unknown keys get ids after all the fixed ones.
                                                            // With 5 entries in sSearchIdMapping, the first new
                                                            // key gets 6 and the next new key gets 7, and a
                                                            // repeat of the first reuses 6 through map.
                                                            searchKey = Utility.sSearchIdMapping.size() + map.size() + 1;
                                                            map.put(jsonObject.getString("search_key"),searchKey);
                                                        }

                                                        values.clear();
                                                        values.put("fish_id", jsonObject.getLong("id"));
                                                        values.put("name", jsonObject.getString("name"));
                                                        values.put("search_id", searchKey);
                                                        values.put("search_key", jsonObject.getString("search_key"));
                                                        // sort_order keeps the server's array order,
                                                        // counting from 1.
                                                        values.put("sort_order", i + 1);

                                                        getContentResolver().insert(FishColumns.CONTENT_URI, values);
                                                    }
                                                } catch (JSONException e) {
                                                    // A malformed element stops the loop, and rows
                                                    // inserted before it stay in the table. The flag is
                                                    // still set below, so the splash does not wait on a
                                                    // broken list.
                                                    e.printStackTrace();
                                                }

                                                isFinished.put(KEY_FISH, true);
                                                moveActivity();
                                            }

                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // エラー時の処理
                                                // エラーが出てもスルーする
                                                isFinished.put(KEY_FISH, true);
                                                moveActivity();
                                            }
                                        }));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // When root did parse, a JSON error in the fish section falls through,
                            // so the area, top, user and notification sections are still read.
                            if (root == null) {
                                // A body that is not JSON is taken as a failed info request.
                                isFinished.put(KEY_INFO, true);
                                moveActivity();
                                return;
                            }
                        }

                        try {
                            JSONObject areaInfo = root.getJSONObject(KEY_AREA);
                            mAreaTime = areaInfo.getLong("time");
                            mAreaUrl = Utility.getLanguageUrl(areaInfo.getString("url"));
                            long prefTime = PrefAccess.getModified(getApplicationContext(), PrefAccess.PREF_KEY_AREA);
                            // Uses the same strictly-newer rule and the same flag ordering as the
                            // fish list.
                            if (prefTime < mAreaTime) {
                                isFinished.put(KEY_AREA, false);
                                mQueue.add(new JsonArrayRequestBasicAuth(mAreaUrl,
                                        new Response.Listener<JSONArray>() {

                                            @Override
                                            public void onResponse(JSONArray jsonArray) {
                                                // As with fish, the time is stored and the table
                                                // emptied before the new rows go in.
                                                PrefAccess.setModified(getApplicationContext(), PrefAccess.PREF_KEY_AREA, mAreaTime);
                                                getContentResolver().delete(AreaColumns.CONTENT_URI, null, null);

                                                try {

                                                    ContentValues values = new ContentValues();
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                                                        values.clear();
                                                        values.put("area_id", jsonObject.getLong("id"));
                                                        values.put("name", jsonObject.getString("name"));
                                                        // Areas keep the server's order as sort_order,
                                                        // counting from 1.
                                                        values.put("sort_order", i + 1);
                                                        getContentResolver().insert(AreaColumns.CONTENT_URI, values);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                isFinished.put(KEY_AREA, true);
                                                moveActivity();
                                            }

                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // エラー時の処理
                                                // エラーが出てもスルーする
                                                isFinished.put(KEY_AREA, true);
                                                moveActivity();
                                            }
                                        }));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // isNull is true for a missing key as well as for JSON null, so a
                            // response without top keeps the previously stored image settings.
                            if (!root.isNull(KEY_TOP)) {
                                JSONObject topInfo = root.getJSONObject(KEY_TOP);
                                PrefAccess.setTopImageUrl(getApplicationContext(), topInfo.getString("url"));
                                PrefAccess.setTopImagePeriod(getApplicationContext(), topInfo.getLong("start"), topInfo.getLong("end"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // A missing or null user clears the stored user. Otherwise the four
                            // fields read below replace it, and a missing field throws and skips
                            // setUser.
                            if (root.isNull(KEY_USER)) {
                                // ユーザがいない場合
                                PrefAccess.removeUser(getApplicationContext());

                            } else {
                                // ユーザがいる場合
                                JSONObject userInfo = root.getJSONObject(KEY_USER);
                                PrefAccess.User user = new PrefAccess.User();

                                user.id = userInfo.getLong("id");
                                user.accessKey = userInfo.getString("access_key");
                                user.areaId = userInfo.getInt("area_id");
                                user.name = userInfo.getString("name");
                                PrefAccess.setUser(getApplicationContext(), user);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // When present, the notification value is stored as the like count.
                            // When it is absent, the stored count is left unchanged.
                            if (!root.isNull(KEY_NOTIFICATION)) {
                                int likeCount = root.getInt(KEY_NOTIFICATION);
                                PrefAccess.setLikeCount(getApplicationContext(), likeCount);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Marked last, after any fish or area flag is already in the map.
                        isFinished.put(KEY_INFO, true);
                        moveActivity();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // エラー時の処理
                        Log.e(TAG, "error:" + error.getMessage());
                        // エラーが出てもスルーする
                        isFinished.put(KEY_INFO, true);
                        moveActivity();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // The access key is read from preferences when Volley builds the POST body, and it
                // is sent with the API version.
                String accessKey = PrefAccess.getAccessKey(getApplicationContext());
                Map<String, String> params = new HashMap<>();
                params.put("access_key", accessKey);
                params.put("version", CommonConst.API_VERSION);
                return params;
            }
        };

        mQueue.add(infoRequest);

        Handler handler = new Handler();
        // The timer fixes the minimum display time at 1000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isFinished.put(KEY_TIME, true);
                moveActivity();
            }
        }, 1000);
    }


    /**
     * Runs after every flag change and does nothing until each flag in isFinished is true. Then it
     * checks that both lists have a stored time: a stored time of -1 for either list shows a
     * server error and closes without opening IndexActivity. Otherwise it starts IndexActivity and
     * closes the splash.
     */
    private void moveActivity() {
        boolean finish = true;
        for (Map.Entry<String, Boolean> entry : isFinished.entrySet()) {
            if (!entry.getValue()) {
                finish = false;
                break;
            }
        }

        if (finish) {
            long prefFish = PrefAccess.getModified(getApplicationContext(), PrefAccess.PREF_KEY_FISH);
            long prefArea = PrefAccess.getModified(getApplicationContext(), PrefAccess.PREF_KEY_AREA);
            if (prefFish == -1 || prefArea == -1) {
                Toast.makeText(this, R.string.error_server, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                startActivity(new Intent(getApplicationContext(), IndexActivity.class));
                finish();
            }
        }
    }
}
