package com.velvarex.bakuchomeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velvarex.bakuchomeasure.util.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the choice between guest posting and logging in through the web screen. */
@RunWith(RobolectricTestRunner.class)
public class SelectLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri image = Uri.parse("file:///sdcard/DRESS/fish.jpg");

    private SelectLoginActivity start() {
        // As SplashActivity does when the app launches.
        FirebaseApp.initializeApp(app);
        Intent intent = new Intent(app, SelectLoginActivity.class)
                .putExtra("Image_key", image).putExtra("IMAGE_FILE_URI_KEY", "/sdcard/DRESS/fish.jpg");
        return Robolectric.buildActivity(SelectLoginActivity.class, intent).setup().get();
    }

    private void assertOpensPost(SelectLoginActivity activity) {
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(image, post.getParcelableExtra("Image_key"));
        assertEquals("/sdcard/DRESS/fish.jpg", post.getStringExtra("IMAGE_FILE_URI_KEY"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesAndGuestPosts() {
        SelectLoginActivity back = start();
        back.findViewById(R.id.back).performClick();
        assertTrue(back.isFinishing());
        SelectLoginActivity guest = start();
        guest.findViewById(R.id.guest).performClick();
        assertOpensPost(guest);
    }

    @Test
    public void loginSendsThePushTokenThenPosts() throws Exception {
        StubServer.up();
        SelectLoginActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.login).performClick();
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        shadow.getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(Utility.getLanguageUrl(app.getString(R.string.url_login)),
                login.intent.getStringExtra("DEFAULT_WEB_URL_KEY"));

        String json = StubServer.login("selector");
        shadow.receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("LOGIN_JSON_KEY", json));
        StubServer.await(activity::isFinishing);
        assertOpensPost(activity);
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                StubServer.tokenOf(new JSONObject(json).getString("access_key")));
    }

    @Test
    public void rejectedTokenToastsTheServerMessagesAndStays() throws Exception {
        StubServer.up();
        SelectLoginActivity activity = start();
        activity.findViewById(R.id.login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("LOGIN_JSON_KEY", "{\"access_key\":\"unknown\"}"));
        StubServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unknown user.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
