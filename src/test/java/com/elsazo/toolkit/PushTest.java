/*
 * Tests ToolkitFirebaseMessagingService and PushNotificationManager against the Robolectric
 * application context. Incoming pushes are built as Bundles and handed to onMessageReceived;
 * alerts are stored in the shared preferences "ufc_push_notifications" under alerts_json, and are
 * read back as JSON through listAlertsJson and getPushInfoJson, with shown notifications taken
 * from the shadow NotificationManager. Notification permission is granted before each test, and
 * FirebaseApp instances are cleared after each one. The last test starts real Firebase set-up and
 * polls until its background work stores an error and queues the topic subscriptions.
 */
package com.elsazo.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets its own created service.
     */
    private final ToolkitFirebaseMessagingService service =
            Robolectric.buildService(ToolkitFirebaseMessagingService.class).create().get();

    @Before
    public void allowNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void forgetFirebase() {
        // Without this, the FirebaseApp from the set-up test would keep "configured" true in later
        // tests.
        FirebaseApp.clearInstancesForTest();
    }

    /** Hands a push to the service as Firebase does: fields as given, gcm.n.* being the notification payload. */
    private void push(String... fields) {
        Bundle message = new Bundle();
        // Fields come as key/value pairs; an odd count would throw on fields[index + 1].
        for (int index = 0; index < fields.length; index += 2) {
            message.putString(fields[index], fields[index + 1]);
        }
        // Marks the bundle as carrying a notification, so RemoteMessage reads the gcm.n.* keys as
        // its notification payload.
        message.putString("gcm.n.e", "1");
        service.onMessageReceived(new RemoteMessage(message));
    }

    private JSONObject info() throws Exception {
        return new JSONObject(PushNotificationManager.getPushInfoJson(context));
    }

    private JSONArray alerts() throws Exception {
        return new JSONObject(PushNotificationManager.listAlertsJson(context)).getJSONArray("items");
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Tries up to 100 times, about 10 seconds, idling the main looper so posted tasks run. It
        // returns quietly on timeout, which leaves the assertions that follow to fail.
        for (int tries = 0; tries < 100 && !done.call(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** The topic subscriptions that Firebase keeps until its servers take them. */
    private String firebaseTopicQueue() {
        // Each queued subscription appears as "S!" plus the topic and a trailing comma, as the
        // expected value in the set-up test shows.
        return context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
    }

    @Test
    public void aPushIsRecordedThenShown() throws Exception {
        // A blank data title falls back to the payload title, while a data body wins over the
        // payload body; a blank url falls back to downloadUrl. With no category the alert is filed
        // as "Update alert" and shown on the update channel.
        push("title", " ", "gcm.n.title", "Payload title", "body", "Data body", "gcm.n.body", "Payload body",
                "url", " ", "downloadUrl", "https://example.com/file.pdf");
        JSONObject alert = alerts().getJSONObject(0);
        assertEquals("Payload title", alert.getString("title"));
        assertEquals("Data body", alert.getString("body"));
        assertEquals("Update alert", alert.getString("category"));
        assertEquals("https://example.com/file.pdf", alert.getString("targetUrl"));
        assertEquals("fcm", alert.getString("source"));
        assertTrue(alert.getBoolean("unread"));
        Notification shown = notifications().get(0);
        assertEquals(PushNotificationManager.UPDATE_CHANNEL_ID, shown.getChannelId());
        assertEquals("Payload title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Data body", shown.extras.getString(Notification.EXTRA_TEXT));
        // The target URL becomes the data of the notification's tap intent.
        assertEquals(Uri.parse("https://example.com/file.pdf"), shadowOf(shown.contentIntent).getSavedIntent().getData());

        // Clearing the shown notifications makes get(0) below the next push's notification.
        context.getSystemService(NotificationManager.class).cancelAll();
        // With no title, body or URL, the alert gets the app name and a generic body, and tapping
        // it opens MainActivity.
        push("category", "Tax");
        Intent opensApp = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opensApp.getComponent().getClassName());
        JSONObject plain = alerts().getJSONObject(0);
        assertEquals("USA Freelance Calculator", plain.getString("title"));
        assertEquals("A new toolkit alert is available.", plain.getString("body"));
        assertEquals("Tax", plain.getString("category"));

        // The 11 pushes bring the total to 13 and the list keeps 12, newest first, so "Alert 10"
        // is first and the first push is dropped. The oldest one kept is the "Tax" push with the
        // default title.
        for (int index = 0; index < 11; index++) {
            push("title", "Alert " + index);
        }
        assertEquals(12, alerts().length());
        assertEquals("Alert 10", alerts().getJSONObject(0).getString("title"));
        assertEquals("USA Freelance Calculator", alerts().getJSONObject(11).getString("title"));
    }

    @Test
    public void aNewTokenIsStoredAndClearsTheLastError() throws Exception {
        // A new token clears the stored error and stamps a nonzero update time.
        PushNotificationManager.storeError(context, "Could not fetch FCM token.");
        service.onNewToken("token-1");
        JSONObject info = info();
        assertTrue(info.getBoolean("tokenAvailable"));
        assertTrue(info.getLong("tokenUpdatedAt") > 0);
        assertEquals("", info.getString("lastError"));
    }

    @Test
    public void pushStatusReportsWhatIsStored() throws Exception {
        JSONObject info = info();
        // Without a FirebaseApp, configured is false; the topics are reported in a fixed order.
        assertFalse(info.getBoolean("configured"));
        assertTrue(info.getBoolean("notificationsEnabled"));
        assertFalse(info.getBoolean("tokenAvailable"));
        assertEquals(0, info.getLong("tokenUpdatedAt"));
        assertEquals("", info.getString("lastError"));
        assertFalse(info.getBoolean("hasUnread"));
        assertEquals("[\"usa_freelance_toolkit_updates\",\"usa_freelance_tax_updates\"]", info.getJSONArray("topics").toString());

        // Storing a null error reads back as an empty string.
        PushNotificationManager.storeError(context, null);
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // A push still records an unread alert when notifications are off, so hasUnread turns
        // true.
        push("title", "Quiet");
        info = info();
        assertFalse(info.getBoolean("notificationsEnabled"));
        assertTrue(info.getBoolean("hasUnread"));
        assertEquals("", info.getString("lastError"));
    }

    @Test
    public void markSeenClearsEveryUnreadFlagAndACorruptListReadsEmpty() throws Exception {
        push("title", "First");
        push("title", "Second");
        PushNotificationManager.markAlertsSeen(context);
        assertFalse(PushNotificationManager.hasUnreadAlerts(context));
        assertFalse(alerts().getJSONObject(0).getBoolean("unread"));
        assertFalse(alerts().getJSONObject(1).getBoolean("unread"));

        // apply updates the in-memory preferences at once, so the next read sees the broken value;
        // it reads as an empty list instead of throwing, and the next push starts a new list of
        // one.
        context.getSharedPreferences("ufc_push_notifications", Context.MODE_PRIVATE).edit()
                .putString("alerts_json", "{not a list").apply();
        assertEquals(0, alerts().length());
        push("title", "Third");
        assertEquals(1, alerts().length());
    }

    @Test
    public void setUpWithFirebaseConfiguredKeepsFirebasesAnswer() throws Exception {
        // The API key is malformed on purpose: Firebase then refuses here, before it would call its
        // servers, which can't be had.
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setProjectId("toolkit-test")
                .setApiKey("test-key")
                .setGcmSenderId("1234567890")
                .build());
        // One round of subscriptions to both topics, queued because Firebase's servers can't be
        // reached.
        String topics = "S!usa_freelance_toolkit_updates,S!usa_freelance_tax_updates,";
        PushNotificationManager.initialize(context);
        // initialize works in the background, so this waits until both the error is stored and the
        // two subscriptions are queued.
        await(() -> !info().getString("lastError").isEmpty() && firebaseTopicQueue().equals(topics));
        JSONObject info = info();
        assertTrue(info.getBoolean("configured"));
        assertTrue(info.getString("lastError").startsWith("Please set a valid API key."));
        assertFalse(info.getBoolean("tokenAvailable"));
        assertEquals(topics, firebaseTopicQueue());

        // A new token is stored, clears the error and subscribes the topics again.
        service.onNewToken("token-2");
        assertTrue(info().getBoolean("tokenAvailable"));
        assertEquals("", info().getString("lastError"));
        // The queue doubles because the new token subscribes both topics again and nothing takes
        // the first round.
        await(() -> firebaseTopicQueue().equals(topics + topics));
        assertEquals(topics + topics, firebaseTopicQueue());
    }
}
