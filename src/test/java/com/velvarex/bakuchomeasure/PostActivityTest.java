/*
 * Robolectric tests exercise PostActivity, the post form, against StubServer, which the tests
 * start, stop and ask for what it stored. Before each test the area and fish tables are filled
 * through the content resolver, and the form's area, category and kind spinners are built from
 * those rows. start() opens the form on a file Uri and waits until the kind spinner has rows;
 * post() taps post and waits for the dialog that answers. The tests cover a logged-in upload, the
 * date floor and missing-field messages, and each reason an upload can fail. Robolectric's native
 * graphics mode is used, so the test JPEGs go through real bitmap decoding.
 */
package com.velvarex.bakuchomeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvarex.bakuchomeasure.db.AreaColumns;
import com.velvarex.bakuchomeasure.db.FishColumns;
import com.velvarex.bakuchomeasure.util.PrefAccess;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** Job 6: the post form, its spinners from DressProvider, its checks and the upload to api_post. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void lists() throws Exception {
        // The server is started before every test; failedUploadsShowTheirReason stops it and
        // starts it again in a finally block, so it is up for whatever runs next.
        StubServer.up();
        // Each area's sort order equals its id, so spinner positions 0, 1 and 2 are area ids 1, 2
        // and 3.
        Object[][] areas = {{1, "北海道"}, {2, "東北"}, {3, "関東"}};
        for (Object[] a : areas) {
            ContentValues values = new ContentValues();
            values.put("area_id", (Integer) a[0]);
            values.put("name", (String) a[1]);
            values.put("sort_order", (Integer) a[0]);
            app.getContentResolver().insert(AreaColumns.CONTENT_URI, values);
        }
        // fish 99 is not on the server, so a post of it is refused there
        Object[][] fish = {{1, "アジ", 1, "ア"}, {2, "イサキ", 1, "ア"}, {3, "カサゴ", 2, "カ"}, {99, "幻の魚", 11, "他"}};
        // Columns are id, name, search_id and search_key. In the tests below, category position 0
        // gives the two kinds with search_id 1, position 1 gives only fish 3 and position 2 gives
        // only fish 99.
        for (Object[] f : fish) {
            ContentValues values = new ContentValues();
            values.put("fish_id", (Integer) f[0]);
            values.put("name", (String) f[1]);
            values.put("search_id", (Integer) f[2]);
            values.put("search_key", (String) f[3]);
            values.put("sort_order", (Integer) f[0]);
            app.getContentResolver().insert(FishColumns.CONTENT_URI, values);
        }
    }

    private File file(String name, int size) throws Exception {
        // Size 0 means a real 80 by 60 JPEG, written as photo.jpg whatever name is given. Any
        // other size writes that many zero bytes under the name, which makes no decodable image.
        if (size == 0) return MeasureTest.photo(app, 80, 60);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private PostActivity start(File photo) throws Exception {
        // The photo goes in as a file Uri under the Image_key extra.
        Intent intent = new Intent(app, PostActivity.class).putExtra("Image_key", Uri.fromFile(photo));
        PostActivity activity = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        Spinner kinds = (Spinner) activity.findViewById(R.id.edit_kind);
        // The kind list fills after setup() returns, so the test waits for its rows before
        // touching the form.
        StubServer.await(() -> kinds.getAdapter().getCount() > 0);
        return activity;
    }

    private static String text(PostActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps post and waits for the dialog that answers it (past the upload's progress dialog). */
    private static AlertDialog post(PostActivity activity) throws Exception {
        activity.findViewById(R.id.activity_post_btn).performClick();
        // ProgressDialog extends AlertDialog, so it is excluded explicitly; otherwise the upload's
        // progress dialog would satisfy the wait.
        StubServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing the dialog means a later post() cannot take it for the next answer, since it
        // is no longer showing.
        dialog.dismiss();
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void loggedInUserPostsToTheServerAndReturnsToTop() throws Exception {
        // StubServer.login answers with JSON holding the id and access_key that the stored user
        // needs for a logged-in post.
        JSONObject login = new JSONObject(StubServer.login("poster"));
        PrefAccess.User user = new PrefAccess.User();
        user.id = login.getLong("id");
        user.accessKey = login.getString("access_key");
        user.name = "poster";
        user.areaId = 2;
        PrefAccess.setUser(app, user);

        PostActivity activity = start(file("catch.jpg", 0));
        // A logged-in user's name is shown as text and the author field is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.edit_author).getVisibility());
        assertEquals("poster", text(activity, R.id.text_author));
        // Position 1 is area id 2, the stored user's areaId.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.edit_area)).getSelectedItemPosition());
        Spinner groups = (Spinner) activity.findViewById(R.id.edit_category);
        assertEquals(3, groups.getAdapter().getCount());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.edit_kind)).getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.edit_title)).setText("Big fish & more");
        // Counting records before the post lets the check below find exactly one new record.
        int before = StubServer.posts().size();
        AlertDialog posted = post(activity);
        assertEquals(app.getString(R.string.PostActivity_posted), message(posted));
        posted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent top = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), top.getComponent().getClassName());
        // assertEquals on getFlags requires FLAG_ACTIVITY_CLEAR_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, top.getFlags());

        assertEquals(before + 1, StubServer.posts().size());
        Map<?, ?> stored = (Map<?, ?>) StubServer.posts().get(before);
        assertEquals("Big fish & more", stored.get("title"));
        assertEquals("poster", stored.get("name"));
        assertEquals(2, stored.get("area_id"));
        // Fish 1 is the first kind of the first category; fish_date defaults to today in
        // yyyy-MM-dd form.
        assertEquals(1, stored.get("fish_id"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), stored.get("fish_date"));
    }

    @Test
    public void dateFloorAndMissingItemMessages() throws Exception {
        PostActivity activity = start(file("catch.jpg", 0));
        // DatePicker months count from 0, so the picks are 20 April 2001, 31 March 2001 and 31
        // December 1999; both earlier dates are raised to 2001/04/01, the earliest accepted.
        int[][] picks = {{2001, 3, 20}, {2001, 2, 31}, {1999, 11, 31}};
        String[] shown = {"2001/04/20", "2001/04/01", "2001/04/01"};
        for (int i = 0; i < picks.length; i++) {
            activity.findViewById(R.id.edit_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(picks[i][0], picks[i][1], picks[i][2]);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown[i], text(activity, R.id.edit_date));
        }

        // With no user stored, both title and author are required, and the message lists whichever
        // fields are empty.
        assertEquals("Please enter the title, author.", message(post(activity)));
        ((EditText) activity.findViewById(R.id.edit_title)).setText("Title");
        assertEquals("Please enter the author.", message(post(activity)));
        ((EditText) activity.findViewById(R.id.edit_title)).setText("");
        ((EditText) activity.findViewById(R.id.edit_author)).setText("Guest");
        assertEquals("Please enter the title.", message(post(activity)));
    }

    @Test
    public void failedUploadsShowTheirReason() throws Exception {
        // The file is one byte over 3 MiB: 3 × 1024 × 1024 + 1 = 3145729 bytes.
        PostActivity tooLarge = start(file("large.jpg", 3 * 1024 * 1024 + 1));
        ((EditText) tooLarge.findViewById(R.id.edit_title)).setText("Title");
        ((EditText) tooLarge.findViewById(R.id.edit_author)).setText("Guest");
        assertEquals(app.getString(R.string.postActivity_too_large_image_file), message(post(tooLarge)));

        // A 100-byte file of zeros named .png is refused as the wrong format.
        PostActivity wrongType = start(file("catch.png", 100));
        ((EditText) wrongType.findViewById(R.id.edit_title)).setText("Title");
        ((EditText) wrongType.findViewById(R.id.edit_author)).setText("Guest");
        assertEquals(app.getString(R.string.postActivity_wrong_format_image_file), message(post(wrongType)));

        PostActivity refused = start(file("catch.jpg", 0));
        ((Spinner) refused.findViewById(R.id.edit_category)).setSelection(2);
        Spinner kinds = (Spinner) refused.findViewById(R.id.edit_kind);
        // Waiting for a count of 1 makes sure the kind list has reloaded from its earlier two rows
        // before posting.
        StubServer.await(() -> kinds.getAdapter().getCount() == 1);
        ((EditText) refused.findViewById(R.id.edit_title)).setText("Title");
        ((EditText) refused.findViewById(R.id.edit_author)).setText("Guest");
        // The server's reason follows the generic error text after a newline.
        assertEquals(app.getString(R.string.postActivity_system_error_occured) + "\nMissing or unknown: fish_id",
                message(post(refused)));
        // A guest's post carries the author's name.
        ((Spinner) refused.findViewById(R.id.edit_category)).setSelection(1);
        // The count is already 1 from the previous category, so the wait also checks that column 1
        // of the single row is fish 3. Without that check, it could pass before the reload.
        StubServer.await(() -> kinds.getAdapter().getCount() == 1
                && ((android.database.Cursor) kinds.getItemAtPosition(0)).getLong(1) == 3);
        assertEquals(app.getString(R.string.PostActivity_posted), message(post(refused)));
        // The server's latest record is this guest post.
        Map<?, ?> stored = (Map<?, ?>) StubServer.posts().get(StubServer.posts().size() - 1);
        assertEquals("Guest", stored.get("name"));
        assertEquals(3, stored.get("fish_id"));

        // With the server stopped, the form reports that the post site could not be reached.
        StubServer.down();
        try {
            assertEquals(app.getString(R.string.postActivity_couldnot_connect_the_post_site), message(post(refused)));
        } finally {
            StubServer.up();
        }
    }
}
