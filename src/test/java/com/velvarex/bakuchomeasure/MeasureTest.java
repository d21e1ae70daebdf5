/*
 * Robolectric tests drive the measuring screen, AffinTestActivity, with synthetic touches on its
 * AffinImageView and clicks on its buttons. They then check the length readout, the magnified
 * drawing near an edge, the confirm, back and post steps, and saving without a measurement. Every
 * test launches through start(), which writes a fresh blank JPEG and passes its path along with
 * the scale, orientation and display-height extras. ShadowScanner replaces
 * MediaScannerConnection.scanFile, so a save leaves the written path and the completion listener
 * in static fields. Tests read the path to find the saved photo and call the listener themselves
 * to play the end of the scan.
 */
package com.velvarex.bakuchomeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velvarex.bakuchomeasure.util.AffinImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 3: measuring on a photo, confirming, posting the measured picture and saving the photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeasureTest.ShadowScanner.class)
public class MeasureTest {

    /** The media scanner is the host's: this one hands its callback to the test. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        /**
         * Holds the path of the most recent scan, and the next field holds its listener; each
         * scanFile call overwrites both, and they keep their last values until the next call.
         */
        static String sPath;
        static MediaScannerConnection.OnScanCompletedListener sCallback;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Only the first path is kept; a call with an empty array would throw here.
            sPath = paths[0];
            sCallback = callback;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Encodes an all-zero ARGB_8888 bitmap of the given size as a quality-90 JPEG. The file name
     * is fixed, so each call overwrites the previous cache/photo.jpg. PostActivityTest and
     * PostSelectTest reuse this method for their images.
     */
    static File photo(Application app, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The photo is 800 by 600 and DispH is 400; setup() takes the activity through create, start
     * and resume and makes it visible before it is returned.
     */
    private AffinTestActivity start(double perSize, boolean portrait, boolean reverse) throws Exception {
        Intent intent = new Intent(app, AffinTestActivity.class)
                .putExtra("Bitmap", photo(app, 800, 600).getPath())
                .putExtra("perSize", perSize)
                .putExtra("IsPortrait", portrait)
                .putExtra("IsReverse", reverse)
                .putExtra("DispH", 400);
        return Robolectric.buildActivity(AffinTestActivity.class, intent).setup().get();
    }

    /**
     * Down time and event time are both the current uptime, with meta state 0; dispatchTouchEvent
     * runs the view's own touch handling, as a real finger would.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the start handle from "from" to x, drawing a frame (the renderer's part) before the release. */
    private static void dragStart(AffinImageView af, float from, float x) {
        // Window focus is reported first, as a shown window would report it before any touch
        // reaches the view.
        af.onWindowFocusChanged(true);
        // The vertical centre is kept for all three events, so the drag moves only along x.
        float y = af.getHeight() / 2f;
        touch(af, MotionEvent.ACTION_DOWN, from, y);
        touch(af, MotionEvent.ACTION_MOVE, x, y);
        // The frame goes to a throwaway bitmap of the view's size, between the move and the
        // release, so nothing reaches a real screen.
        af.draw(new Canvas(Bitmap.createBitmap(af.getWidth(), af.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(af, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void lengthRoundsInInchOrCmAndTapSwitchesUnit() throws Exception {
        // Handles 11 px apart give a length of 9 (the end handle's height, 40, comes off the
        // squared distance); with bmH / DispH = 2 a perSize of 10000/9 gives a raw 20.
        AffinTestActivity activity = start(10000 / 9.0, false, true);
        AffinImageView af = (AffinImageView) activity.findViewById(R.id.affinImageView1);
        TextView indicator = (TextView) activity.findViewById(R.id.indicator);
        // Before any drag the readout starts in inches with two decimals; centimetres show one
        // decimal, as in 19.4cm and 0.0cm below.
        assertEquals("0.00inch", indicator.getText().toString());
        // The end handle is taken to sit at two thirds of the width, so dropping the start handle
        // 11 px short of it leaves the 11 px gap: 11 squared is 121, less 40 is 81, whose root is
        // 9.
        dragStart(af, af.getWidth() / 3, af.getWidth() * 2 / 3 - 11);
        assertEquals(9f, af.getLength(), 0.001);
        // This inch value and the centimetre value below are the same length: 19.4 / 2.54 is about
        // 7.64.
        assertEquals("7.64inch", indicator.getText().toString());

        // Pressing the readout only lights the inch_on image; the unit changes on release.
        touch(indicator, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inch_on).getVisibility());
        touch(indicator, MotionEvent.ACTION_UP, 1, 1);
        // After the release, the readout and its on/off images switch to centimetres.
        assertEquals("19.4cm", indicator.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cm_off).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.inch_off).getVisibility());

        // 3 px apart the squared distance is under 40: the length is 0, not a crash.
        dragStart(af, af.getWidth() * 2 / 3 - 11, af.getWidth() * 2 / 3 - 3);
        assertEquals(0f, af.getLength(), 0);
        assertEquals("0.0cm", indicator.getText().toString());
    }

    @Test
    public void handleHeldAtTheEdgeIsMagnifiedEvenly() throws Exception {
        AffinImageView af = (AffinImageView) start(10, false, true).findViewById(R.id.affinImageView1);
        af.onWindowFocusChanged(true);
        touch(af, MotionEvent.ACTION_DOWN, af.getWidth() / 3, af.getHeight() / 2f);
        // Moving to y 2 holds the start handle near the top edge, still pressed, since no up event
        // follows.
        touch(af, MotionEvent.ACTION_MOVE, af.getWidth() / 3, 2);
        final List<Rect[]> drawn = new ArrayList<>();
        // onDraw2 is called directly with a Canvas whose drawBitmap records copies of each source
        // and destination rectangle instead of drawing. The copies ensure that later changes to
        // the rectangles the view passes do not alter the record.
        af.onDraw2(new Canvas(Bitmap.createBitmap(af.getWidth(), af.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(new Rect[]{new Rect(src), new Rect(dst)});
            }
        });
        // The second is the magnified background, its source cut at the top edge.
        Rect src = drawn.get(1)[0];
        Rect dst = drawn.get(1)[1];
        assertEquals(0, src.top);
        // Equal horizontal and vertical scale, within 0.1, shows that cutting the source at the
        // edge does not stretch the magnified image in one direction.
        assertEquals((float) dst.width() / src.width(), (float) dst.height() / src.height(), 0.1);
    }

    @Test
    public void rulerConfirmBackAndPostTheMeasuredPicture() throws Exception {
        AffinTestActivity activity = start(10, false, true);
        AffinImageView af = (AffinImageView) activity.findViewById(R.id.affinImageView1);
        View ruler = activity.findViewById(R.id.switch_ruler);
        // The first click turns the ruler on, shown by the mono_on drawable; the second click
        // comes before the drag to x 40.
        ruler.performClick();
        assertEquals(R.drawable.mono_on, shadowOf(((android.widget.ImageView) ruler).getDrawable()).getCreatedFromResId());
        ruler.performClick();
        dragStart(af, af.getWidth() / 3, 40);

        // Saving with a measurement enters confirmation: touch is locked, the post button shows
        // and the save-without-measuring button goes away.
        activity.findViewById(R.id.save_image).performClick();
        assertFalse(af.canTouch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.measure_post).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_measure_save_image).getVisibility());
        // Back while confirming returns false and undoes the confirmation, so the drawing can be
        // touched again and save replaces post.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(af.canTouch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.measure_post).getVisibility());

        activity.findViewById(R.id.save_image).performClick();
        // A frame passes before the user taps post: the logo shown on confirming is laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Posting saves the picture, and the shadow's sPath tells where. The file sits under
        // external storage's DRESS folder, named dress_, eight digits, _, six digits, .jpg, with
        // non-empty contents.
        activity.findViewById(R.id.measure_post).performClick();
        File saved = new File(ShadowScanner.sPath);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DRESS"), saved.getParentFile());
        assertTrue(saved.getName().matches("dress_\\d{8}_\\d{6}\\.jpg") && saved.length() > 0);
        Uri scanned = Uri.fromFile(saved);
        // Calling the captured listener plays the end of the scan; idling the main looper then
        // runs what it posts, which shows the offer to post.
        ShadowScanner.sCallback.onScanCompleted(saved.getPath(), scanned);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog offer = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.affinTestActivity_would_you_like_to_post_an_image),
                shadowOf(offer).getMessage().toString());
        // Accepting the offer opens PostSelectActivity with the scanned Uri and the return-to-top
        // button turned on.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostSelectActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(scanned, select.getParcelableExtra(PostSelectActivity.KEY_IMAGE_URI));
        assertTrue(select.getBooleanExtra(PostSelectActivity.KEY_SHOW_TOP_BTN, false));
    }

    @Test
    public void saveWithoutMeasureCopiesThePhotoWithOrientationAndTag() throws Exception {
        // portrait, reverse -> Exif orientation, as the screen was turned for the photo
        Object[][] cases = {{true, false, ExifInterface.ORIENTATION_ROTATE_90},
                {true, true, ExifInterface.ORIENTATION_ROTATE_270},
                {false, false, ExifInterface.ORIENTATION_ROTATE_180},
                {false, true, ExifInterface.ORIENTATION_NORMAL}};
        // Each row holds portrait, reverse and the Exif orientation expected for them; a fresh
        // activity is started per row.
        for (Object[] c : cases) {
            AffinTestActivity activity = start(0.25, (Boolean) c[0], (Boolean) c[1]);
            // Saving without measuring finishes the activity at once and shows the save toast.
            activity.findViewById(R.id.no_measure_save_image).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(app.getString(R.string.affinTestActivity_save_image), ShadowToast.getTextOfLatestToast());
            File saved = new File(ShadowScanner.sPath);
            ExifInterface exif = new ExifInterface(saved.getPath());
            assertEquals(c[2], exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
            // The Model tag carries the scale, the two flags as 1 or 0 and DispH, e.g.
            // BAKUCHO,0.25:1:0:400 for the first row; PostSelectTest reads this same form back.
            assertEquals("BAKUCHO,0.25:" + ((Boolean) c[0] ? 1 : 0) + ":" + ((Boolean) c[1] ? 1 : 0) + ":400",
                    exif.getAttribute(ExifInterface.TAG_MODEL));
            // The scan ends after the screen has closed: no offer to post is shown.
            ShadowScanner.sCallback.onScanCompleted(saved.getPath(), Uri.fromFile(saved));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());
            // Deleting the saved copy leaves no photo behind for the next row.
            saved.delete();
        }
    }
}
