/*
 * Robolectric tests exercise PostSelectActivity, opened with an image Uri under KEY_IMAGE_URI and
 * the KEY_SHOW_TOP_BTN flag. They check which buttons show and which activity each click starts,
 * with what extras. They also check that a photo tagged by the measuring screen is copied upright
 * to cache/temp.jpg and can reopen measuring with the values in its tag. Finally, an image with no
 * readable file must show an error and close.
 */
package com.velvarex.bakuchomeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;

import com.velvarex.bakuchomeasure.util.PrefAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 4: the chosen photo, with re-measuring for a measured photo, posting, sharing and return-top. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostSelectTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private PostSelectActivity start(File photo, boolean showTop) {
        return start(Uri.fromFile(photo), showTop);
    }

    private PostSelectActivity start(Uri image, boolean showTop) {
        Intent intent = new Intent(app, PostSelectActivity.class)
                .putExtra(PostSelectActivity.KEY_IMAGE_URI, image)
                .putExtra(PostSelectActivity.KEY_SHOW_TOP_BTN, showTop);
        return Robolectric.buildActivity(PostSelectActivity.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls see started
     * activities in order.
     */
    private static String startedClass(PostSelectActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void plainPhotoPostsThroughLoginChoiceUntilLoggedInAndShares() throws Exception {
        File photo = MeasureTest.photo(app, 800, 600);
        PostSelectActivity activity = start(photo, false);
        // An untagged photo has no measure button, and a false KEY_SHOW_TOP_BTN hides
        // return-to-top.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_measure).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_return_top).getVisibility());

        // With no user stored, posting goes through SelectLoginActivity with the original Uri and
        // no file path, since no upright copy was made.
        activity.findViewById(R.id.btn_post_dress).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), login.getParcelableExtra("Image_key"));
        assertNull(login.getStringExtra("IMAGE_FILE_URI_KEY"));

        // Storing a user with an id and access key makes the same button open PostActivity
        // directly.
        PrefAccess.User user = new PrefAccess.User();
        user.id = 1;
        user.accessKey = "key";
        PrefAccess.setUser(app, user);
        activity.findViewById(R.id.btn_post_dress).performClick();
        assertEquals(PostActivity.class.getName(), startedClass(activity));

        activity.findViewById(R.id.btn_sns_post).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent typed image/jpeg whose stream is the original file Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void measuredPhotoIsTurnedUprightAndReopensMeasuringWithItsTag() throws Exception {
        File photo = MeasureTest.photo(app, 800, 600);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // ROTATE_90 with portrait 1 and reverse 0 in the tag is the pairing MeasureTest expects of
        // a portrait, non-reversed save.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.setAttribute(ExifInterface.TAG_MODEL, "BAKUCHO,0.25:1:0:400");
        exif.saveAttributes();

        PostSelectActivity activity = start(photo, true);
        File upright = new File(app.getCacheDir(), "temp.jpg");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the bounds are decoded; height above width shows the 800 by 600 photo was turned a
        // quarter turn.
        BitmapFactory.decodeFile(upright.getPath(), bounds);
        assertTrue(bounds.outHeight > bounds.outWidth);

        activity.findViewById(R.id.btn_measure).performClick();
        Intent measure = shadowOf(activity).getNextStartedActivity();
        assertEquals(AffinTestActivity.class.getName(), measure.getComponent().getClassName());
        // Measuring reopens on the original file, not the upright copy. The other extras come from
        // the tag: 0.25 as perSize, 1 as portrait true, 0 as reverse false, 400 as DispH.
        assertEquals(photo.getPath(), measure.getStringExtra("Bitmap"));
        assertTrue(measure.getBooleanExtra("IsRemeasure", false));
        assertEquals(0.25, measure.getDoubleExtra("perSize", 0), 0);
        assertTrue(measure.getBooleanExtra("IsPortrait", false));
        // The default of true means a missing extra would fail here.
        assertEquals(false, measure.getBooleanExtra("IsReverse", true));
        assertEquals(400, measure.getIntExtra("DispH", 0));

        activity.findViewById(R.id.btn_post_dress).performClick();
        Intent post = shadowOf(activity).getNextStartedActivity();
        // Posting passes the upright copy both as a content Uri from the app's file provider and
        // as a plain path.
        assertEquals(Uri.parse("content://com.velvarex.bakuchomeasure.fileprovider/cache/temp.jpg"),
                post.getParcelableExtra("Image_key"));
        assertEquals(upright.getPath(), post.getStringExtra("IMAGE_FILE_URI_KEY"));

        activity.findViewById(R.id.btn_return_top).performClick();
        Intent top = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), top.getComponent().getClassName());
        // Only the CLEAR_TOP bit is checked, so other flags may be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void imageWithoutAFileShowsErrorAndCloses() {
        // A picker's provider that answers no row and no data column.
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
        // An empty RoboCursor answers queries on the picker Uri.
        shadowOf(app.getContentResolver()).setCursor(picked, new RoboCursor());
        // The three cases are a cache file that does not exist, the picker Uri with an empty
        // cursor, and a downloads document Uri with no cursor set in the shadow resolver.
        Uri[] images = {Uri.fromFile(new File(app.getCacheDir(), "gone.jpg")), picked,
                Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A24")};
        for (Uri image : images) {
            PostSelectActivity activity = start(image, false);
            // Each case ends with the activity finishing and the file-not-found toast.
            assertTrue(activity.isFinishing());
            assertEquals(app.getString(R.string.error_file_not_found), ShadowToast.getTextOfLatestToast());
        }
    }
}
