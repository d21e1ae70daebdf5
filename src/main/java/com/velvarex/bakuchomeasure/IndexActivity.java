/*
 * Builds the top screen from activity_index and wires three buttons: one lays HowToUseFragment
 * over the content on the back stack, one starts a GET_CONTENT pick for an image, and one starts
 * UserInputActivity. onActivityResult forwards the picked image to PostSelectActivity. The pick's
 * request code ties startActivityForResult to onActivityResult, and any other result is ignored.
 * onCreate may show HowToDialog, then fills the top image and like count from PrefAccess values.
 */
package com.velvarex.bakuchomeasure;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.velvarex.bakuchomeasure.fragment.HowToDialog;
import com.velvarex.bakuchomeasure.fragment.HowToUseFragment;
import com.velvarex.bakuchomeasure.util.ImageRequestBasicAuth;
import com.velvarex.bakuchomeasure.util.PrefAccess;
import com.velvarex.bakuchomeasure.util.StateHolder;

/**
 * トップ画面
 * The top screen: the top image and like count that the splash stored, the how-to parts, and the
 * ways to pick a photo for posting and to open the user settings.
 */
public class IndexActivity extends FragmentActivity {

    // 写真選択のリクエストコード
    private static final int REQUEST_PICK_PHOTO = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        // 初回起動時の使い方ダイアログ（次回から表示しないが保存されていなければ）
        if (StateHolder.getInstance().checkFirstActivate()
                && !PrefAccess.loadState(this, PrefAccess.PrefKey.PREF_HOWTO_0)) {
            // Tagged with the class's simple name, which is how the dialog fragment is found again
            // in the fragment manager.
            new HowToDialog().show(getSupportFragmentManager(), HowToDialog.class.getSimpleName());
        }

        // 使い方画面（閉じるとバックスタックから戻る）
        findViewById(R.id.btn_how_to_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add rather than replace keeps the index views under the fragment, and
                // addToBackStack(null) lets Back or a pop remove it and restore the screen.
                getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(android.R.id.content, new HowToUseFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // 投稿する写真を選ぶ
        findViewById(R.id.btn_pick_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that returns content of an image MIME type can answer; the chosen URI
                // arrives in onActivityResult under REQUEST_PICK_PHOTO.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_PHOTO);
            }
        });

        // ユーザ設定
        findViewById(R.id.btn_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IndexActivity.this, UserInputActivity.class));
            }
        });

        showTopImage();
        showLikeCount();
    }

    /**
     * The stored top image is shown only while now is within its period (seconds, as the info API
     * gives them); otherwise, or when it cannot be fetched, top_bg480 stays.
     */
    private void showTopImage() {
        String url = PrefAccess.getTopImageUrl(getApplicationContext());
        long[] period = PrefAccess.getTopImagePeriod(getApplicationContext());
        // Milliseconds are divided down to whole seconds so they compare with the stored period.
        long now = System.currentTimeMillis() / 1000;
        // Both bounds are inclusive: with a period of {1000, 2000}, now 2000 still fetches and now
        // 2001 returns. An empty URL also returns, leaving the layout's image.
        if (url.equals("") || now < period[0] || now > period[1]) {
            return;
        }
        final ImageView topImage = (ImageView) findViewById(R.id.top_image);
        // One queue for this image, stopped once it is answered.
        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        queue.add(new ImageRequestBasicAuth(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // Both the success and the error path stop the queue, so its threads end
                        // whichever way the request finishes.
                        queue.stop();
                        topImage.setImageBitmap(bitmap);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                    }
                }));
    }

    private void showLikeCount() {
        int likeCount = PrefAccess.getLikeCount(getApplicationContext());
        // Only a positive count is shown; zero or a negative count leaves the view as the layout
        // declares it.
        if (likeCount > 0) {
            TextView likeView = (TextView) findViewById(R.id.like_count);
            likeView.setText(getString(R.string.index_like_count, likeCount));
            likeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a result without an intent starts nothing.
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, PostSelectActivity.class);
            // The picked content URI is passed on as a parcelable extra under PostSelectActivity's
            // key.
            intent.putExtra(PostSelectActivity.KEY_IMAGE_URI, data.getData());
            startActivity(intent);
        }
    }
}
