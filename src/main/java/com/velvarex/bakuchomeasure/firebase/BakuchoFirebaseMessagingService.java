/*
 * Turns an incoming Firebase data message into one system notification that opens a URL when
 * tapped. A message with no message text or no URL is dropped. A missing title falls back to the
 * app name, and a missing count falls back to "1". Every notification uses the same id, so a new
 * one replaces the one already shown instead of stacking.
 */
package com.velvarex.bakuchomeasure.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvarex.bakuchomeasure.R;

import java.util.Map;

import org.apache.http.util.TextUtils;

public class BakuchoFirebaseMessagingService extends FirebaseMessagingService {

    private final static String TAG = BakuchoFirebaseMessagingService.class.getSimpleName();
    private final static String EXTRA_MESSAGE = "message";
    private final static String EXTRA_TITLE = "title";
    private final static String EXTRA_URL = "url";
    private final static String EXTRA_NUMBER = "number";
    private final static int NOTIFY_ID = 20001;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        if (TextUtils.isEmpty(data.get(EXTRA_MESSAGE))) {
            return;
        }
        if (TextUtils.isEmpty(data.get(EXTRA_TITLE))) {
            data.put(EXTRA_TITLE, getResources().getString(R.string.app_name));
        }
        // A URL is required because it is the only target of the tap intent. When this returns,
        // the default title filled in just above goes unused.
        if (TextUtils.isEmpty(data.get(EXTRA_URL))) {
            return;
        }
        // A missing or empty count becomes "1", so Integer.parseInt in sendNotification gets a
        // digit string.
        if (TextUtils.isEmpty(data.get(EXTRA_NUMBER))) {
            data.put(EXTRA_NUMBER, "1");
        }
        sendNotification(data);
    }

    private void sendNotification (Map<String, String> msg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.get(EXTRA_URL)));
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, and its intent data is replaced by the newest URL.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The builder is tied to the channel id from resources. Auto-cancel removes the
        // notification once it is tapped, and the default notification sound is set explicitly.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.channelId_01))
                .setSmallIcon(R.drawable.icon_push)
                .setContentTitle(msg.get(EXTRA_TITLE))
                .setContentText(msg.get(EXTRA_MESSAGE))
                .setAutoCancel(true)
                .setSound(ringtoneUri)
                .setContentIntent(pendingIntent);
        Notification notification = builder.build();
        notification.number = Integer.parseInt(msg.get(EXTRA_NUMBER));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID, notification);
    }
}
