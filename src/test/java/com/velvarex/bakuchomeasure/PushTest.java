/*
 * Robolectric tests cover the two Firebase services. The instance-id service must send a refreshed
 * token to StubServer for the stored user, and the messaging service must turn a data message into
 * a notification. push() builds a new messaging service per message and feeds it a RemoteMessage
 * of the given data. It returns the shadow of the app's NotificationManager, which keeps
 * notifications across calls within a test.
 */
package com.velvarex.bakuchomeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.velvarex.bakuchomeasure.firebase.BakuchoFirebaseInstanceIdService;
import com.velvarex.bakuchomeasure.firebase.BakuchoFirebaseMessagingService;
import com.velvarex.bakuchomeasure.util.PrefAccess;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/** Jobs 10 and 11: the push token goes to the server, and a push becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refreshedTokenIsKeptByTheServerForTheStoredUser() throws Exception {
        StubServer.up();
        // login gives the access key the server files the token under; the stored user pairs it
        // with id 1.
        String key = new JSONObject(StubServer.login("pushed")).getString("access_key");
        PrefAccess.User user = new PrefAccess.User();
        user.id = 1;
        user.accessKey = key;
        PrefAccess.setUser(app, user);
        BakuchoFirebaseInstanceIdService service =
                Robolectric.buildService(BakuchoFirebaseInstanceIdService.class).create().get();
        service.onTokenRefresh();
        // The expected token is read from FirebaseInstanceId after the refresh.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The upload does not finish inside onTokenRefresh, so the test waits until the server
        // holds that token for the key.
        StubServer.await(() -> {
            try {
                return token.equals(StubServer.tokenOf(key));
            } catch (Exception e) {
                // tokenOf may throw checked exceptions, which the lambda cannot pass on, so any
                // failure becomes an AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    private ShadowNotificationManager push(Map<String, String> data) {
        Robolectric.buildService(BakuchoFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushWithMessageAndUrlNotifiesOnTheAppChannel() {
        Map<String, String> data = new HashMap<>();
        data.put("message", "Your fish got a like");
        data.put("url", StubServer.BASE + "/posts/1");
        Notification notification = push(data).getAllNotifications().get(0);
        // The notification uses channelId_01, and a channel with that id must have been created.
        assertEquals(app.getString(R.string.channelId_01), notification.getChannelId());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannels().stream()
                .anyMatch(c -> ((android.app.NotificationChannel) c).getId().equals(notification.getChannelId())));
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your fish got a like", notification.extras.getString(Notification.EXTRA_TEXT));
        // Without a number entry the count is 1.
        assertEquals(1, notification.number);
        // Tapping the notification opens the push's url with ACTION_VIEW.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(StubServer.BASE + "/posts/1", open.getDataString());

        data.put("title", "DRESS");
        data.put("number", "4");
        // The second push adds a title and a number to the same data.
        ShadowNotificationManager manager = push(data);
        // Still one notification: the second replaces the first rather than adding to it.
        assertEquals(1, manager.size());
        Notification replaced = manager.getAllNotifications().get(0);
        assertEquals("DRESS", replaced.extras.getString(Notification.EXTRA_TITLE));
        // The number entry, the string 4, becomes the count.
        assertEquals(4, replaced.number);
    }

    @Test
    public void pushWithoutMessageOrUrlIsDropped() {
        Map<String, String> noUrl = new HashMap<>();
        noUrl.put("message", "hello");
        // A push with only a message, or only a url, posts nothing.
        assertEquals(0, push(noUrl).size());
        Map<String, String> noMessage = new HashMap<>();
        noMessage.put("url", StubServer.BASE);
        assertEquals(0, push(noMessage).size());
    }
}
