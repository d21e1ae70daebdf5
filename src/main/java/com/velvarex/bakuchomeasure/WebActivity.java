/*
 * Hosts one WebFragment in a container, taking its title and URL from the launching intent's
 * extras and falling back to the WebConst defaults when there are no extras or a value is empty.
 * On first creation the fragment is added under its simple class name as tag. After recreation it
 * is looked up by that tag, so mWebFragment points at the live instance. A back press goes first
 * to the fragment's own goBack, then pops the fragment back stack, and finishes the activity when
 * no more than one entry remains. A how-to overlay is shown on a fresh start unless the stored
 * PREF_HOWTO_3 state is true.
 */
package com.velvarex.bakuchomeasure;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.velvarex.bakuchomeasure.fragment.WebFragment;
import com.velvarex.bakuchomeasure.util.PrefAccess;
import com.velvarex.bakuchomeasure.util.WebConst;

public class WebActivity extends FragmentActivity {

    private WebFragment mWebFragment;

    private String mContentsTitle = null;
    private String mContentsUrlStr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            mWebFragment = WebFragment.newInstance(WebConst.DEFAULT_WEB_TITLE, WebConst.DEFAULT_WEB_URL);
        } else {
            mContentsTitle = extras.getString(WebConst.DEFAULT_WEB_TITLE_KEY);
            mContentsUrlStr = extras.getString(WebConst.DEFAULT_WEB_URL_KEY);
            // Each value is checked on its own, so an intent carrying only a URL still gets the
            // default title, and an empty string counts the same as a missing key.
            mWebFragment = WebFragment.newInstance(
                    TextUtils.isEmpty(mContentsTitle) ? WebConst.DEFAULT_WEB_TITLE : mContentsTitle,
                    TextUtils.isEmpty(mContentsUrlStr) ? WebConst.DEFAULT_WEB_URL : mContentsUrlStr);
        }
        // The first page goes on the back stack, so the stack count is 1 while only it is shown.
        // After recreation the restored page and its entry are kept.
        if (savedInstanceState != null) {
            // The fragment built above is dropped here in favour of the one the fragment manager
            // restored under the same tag; onBackPressed relies on this field being the instance
            // on screen.
            mWebFragment = (WebFragment) getSupportFragmentManager()
                    .findFragmentByTag(WebFragment.class.getSimpleName());
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, mWebFragment, WebFragment.class.getSimpleName())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final View overlay = findViewById(R.id.web_overlay);
        // Shown only on a fresh start, not on recreation such as rotation, and only while the
        // stored state is false; the close button just hides the overlay and writes no preference
        // here.
        if (savedInstanceState == null && !PrefAccess.loadState(this, PrefAccess.PrefKey.PREF_HOWTO_3)) {
            overlay.setVisibility(View.VISIBLE);
            findViewById(R.id.fragment_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlay.setVisibility(View.GONE);
                }
            });
        } else {
            overlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // A true result means the fragment used up the press itself, so no back stack change or
        // finish follows.
        if (mWebFragment.goBack())
            return;
        // A count of 1 means only the first page is left, so the activity finishes rather than
        // popping to an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
