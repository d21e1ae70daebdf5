package com.velvarex.bakuchomeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.velvarex.bakuchomeasure.db.AreaColumns;
import com.velvarex.bakuchomeasure.util.PrefAccess;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: the user settings screen against api_edit, and logging out through the logout page. */
@RunWith(RobolectricTestRunner.class)
public class UserInputTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PrefAccess.User user;

    @Before
    public void loggedIn() throws Exception {
        StubServer.up();
        String[] areas = {"北海道", "東北", "関東"};
        for (int i = 0; i < areas.length; i++) {
            ContentValues values = new ContentValues();
            values.put("area_id", i + 1);
            values.put("name", areas[i]);
            values.put("sort_order", i + 1);
            app.getContentResolver().insert(AreaColumns.CONTENT_URI, values);
        }
        JSONObject login = new JSONObject(StubServer.login("settings" + System.nanoTime()));
        user = new PrefAccess.User();
        user.id = login.getLong("id");
        user.accessKey = login.getString("access_key");
        user.name = "Taro";
        user.areaId = 3;
        PrefAccess.setUser(app, user);
    }

    private ActivityController<UserInputActivity> start() throws Exception {
        ActivityController<UserInputActivity> controller = Robolectric.buildActivity(UserInputActivity.class).setup();
        Spinner area = (Spinner) controller.get().findViewById(R.id.area);
        StubServer.await(() -> area.getAdapter().getCount() > 0);
        return controller;
    }

    private static EditText name(Activity activity) {
        return (EditText) activity.findViewById(R.id.user_name);
    }

    @Test
    public void savesTheTrimmedNameAndAreaAndStoresTheServersUser() throws Exception {
        UserInputActivity activity = start().get();
        assertEquals("Taro", name(activity).getText().toString());
        Spinner area = (Spinner) activity.findViewById(R.id.area);
        assertEquals(2, area.getSelectedItemPosition());

        name(activity).setText("  Jiro ");
        area.setSelection(1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.save).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_area).getVisibility());
        StubServer.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(app.getString(R.string.success_to_create), ShadowToast.getTextOfLatestToast());
        assertEquals("Jiro", PrefAccess.getUser(app).name);
        assertEquals(2, PrefAccess.getUser(app).areaId);
        JSONObject info = new JSONObject(StubServer.fetch("/api/info?lang=en", "access_key=" + user.accessKey));
        assertEquals("Jiro", info.getJSONObject("user").getString("name"));
    }

    @Test
    public void emptyNameRejectedErrorsToastedAndRotationKeepsEdits() throws Exception {
        ActivityController<UserInputActivity> controller = start();
        name(controller.get()).setText("   ");
        controller.get().findViewById(R.id.save).performClick();
        assertEquals(app.getString(R.string.error_user_name), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, controller.get().findViewById(R.id.progress_area).getVisibility());

        name(controller.get()).setText("Unsaved");
        controller.recreate();
        assertEquals("Unsaved", name(controller.get()).getText().toString());

        // The server no longer knows the stored key.
        user.accessKey = "stale";
        PrefAccess.setUser(app, user);
        controller.get().findViewById(R.id.save).performClick();
        StubServer.await(() -> "Please log in again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(controller.get().isFinishing());
        assertEquals(View.GONE, controller.get().findViewById(R.id.progress_area).getVisibility());

        StubServer.down();
        try {
            controller.get().findViewById(R.id.save).performClick();
            StubServer.await(() -> app.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StubServer.up();
        }
    }

    @Test
    public void logoutPageRemovesTheUserAndRegisterOpensTheSite() throws Exception {
        UserInputActivity activity = start().get();
        activity.findViewById(R.id.register_button).performClick();
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals(app.getString(R.string.register_dress_site), register.getDataString());

        activity.findViewById(R.id.logout).performClick();
        WebView hidden = ReflectionHelpers.getField(activity, "mWebView");
        assertEquals(app.getString(R.string.url_logout), shadowOf(hidden).getLastLoadedUrl());
        WebTest.pageLoaded(hidden);
        WebTest.bridge(hidden, StubServer.pageJson(StubServer.fetch("/logout", null)));
        assertTrue(activity.isFinishing());
        assertNull(PrefAccess.getUser(app));
        assertEquals(app.getString(R.string.logout_message), ShadowToast.getTextOfLatestToast());
    }
}
