/*
 * Robolectric tests for IndexActivity. start() builds and sets up the activity, then idles the
 * main looper so posted work such as the how-to dialog commit has run. One test follows each
 * button to the intent or fragment it opens. One checks when the first-run dialog appears. One
 * checks the top image period and the like count, with StubServer running.
 */
package com.velvarex.bakuchomeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvarex.bakuchomeasure.fragment.HowToDialog;
import com.velvarex.bakuchomeasure.fragment.HowToUseFragment;
import com.velvarex.bakuchomeasure.util.PrefAccess;
import com.velvarex.bakuchomeasure.util.StateHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 2: the top screen joins the how-to parts, the photo picker, the user screen and the top image. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private IndexActivity start() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return index;
    }

    @Test
    public void buttonsOpenPickerPostSelectUserScreenAndHowTo() {
        IndexActivity index = start();
        ShadowActivity shadow = shadowOf(index);

        index.findViewById(R.id.btn_pick_photo).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri photo = Uri.parse("file:///sdcard/fish.jpg");
        // Feeding a RESULT_OK result with a data URI back for the pick intent makes the activity
        // start PostSelectActivity with that same URI.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent select = shadow.getNextStartedActivity();
        assertEquals(PostSelectActivity.class.getName(), select.getComponent().getClassName());
        // The extra is read back as a Parcelable and compared to the picked Uri by equality.
        assertEquals(photo, select.getParcelableExtra(PostSelectActivity.KEY_IMAGE_URI));

        index.findViewById(R.id.btn_user).performClick();
        assertEquals(UserInputActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        index.findViewById(R.id.btn_how_to_use).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The how-to page is one back-stack entry over android.R.id.content; its close button pops
        // it, leaving no entry and no fragment there.
        assertEquals(1, index.getSupportFragmentManager().getBackStackEntryCount());
        Fragment howTo = index.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(howTo instanceof HowToUseFragment);
        howTo.getView().findViewById(R.id.howto_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, index.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(index.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void howToDialogOnlyOnFirstActivationWhileNotDismissedForGood() {
        // setFirstActivate arms the flag that onCreate checks; it is armed again before the third
        // start because the second start found it used up.
        StateHolder.getInstance().setFirstActivate();
        assertNotNull(start().getSupportFragmentManager().findFragmentByTag(HowToDialog.class.getSimpleName()));
        // The flag is used up by the first screen.
        assertNull(start().getSupportFragmentManager().findFragmentByTag(HowToDialog.class.getSimpleName()));
        StateHolder.getInstance().setFirstActivate();
        // With PREF_HOWTO_0 saved as true the dialog stays hidden even on a first activation.
        PrefAccess.saveState(app, PrefAccess.PrefKey.PREF_HOWTO_0, true);
        assertNull(start().getSupportFragmentManager().findFragmentByTag(HowToDialog.class.getSimpleName()));
    }

    @Test
    public void topImageWithinItsPeriodAndLikeCountAboveZero() throws Exception {
        StubServer.up();
        long now = System.currentTimeMillis() / 1000;
        PrefAccess.setTopImageUrl(app, StubServer.BASE + "/top.png");
        // A period that ended 10 seconds before now makes showTopImage return before any request.
        PrefAccess.setTopImagePeriod(app, now - 100, now - 10);
        PrefAccess.setLikeCount(app, 0);
        IndexActivity expired = start();
        // A like count of 0 leaves the label as the layout declares it, here GONE.
        assertEquals(View.GONE, expired.findViewById(R.id.like_count).getVisibility());
        // The pause and idle give any stray fetch time to land; the image must still be the one
        // made from top_bg480.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView expiredImage = (ImageView) expired.findViewById(R.id.top_image);
        assertEquals(R.drawable.top_bg480, shadowOf(expiredImage.getDrawable()).getCreatedFromResId());

        PrefAccess.setTopImagePeriod(app, now - 100, now + 100);
        // With now inside the period and 3 likes, the label reads "3 likes" and a fetched bitmap
        // replaces the layout's drawable.
        PrefAccess.setLikeCount(app, 3);
        IndexActivity index = start();
        TextView likes = (TextView) index.findViewById(R.id.like_count);
        assertEquals(View.VISIBLE, likes.getVisibility());
        assertEquals("3 likes", likes.getText().toString());
        ImageView top = (ImageView) index.findViewById(R.id.top_image);
        StubServer.await(() -> top.getDrawable() instanceof BitmapDrawable
                && shadowOf(top.getDrawable()).getCreatedFromResId() != R.drawable.top_bg480);
        assertFalse(((BitmapDrawable) top.getDrawable()).getBitmap().getWidth() == 480);
    }
}
