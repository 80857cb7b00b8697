/*
 * Handles Firebase Messaging callbacks. A new token is stored and the default topics are
 * subscribed again. An incoming message becomes both a stored alert and a system notification.
 * Title, body, category and link come from the data payload first.
 */
package com.elsazo.toolkit;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ToolkitFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationManager.storeToken(getApplicationContext(), token);
        PushNotificationManager.subscribeToDefaultTopics(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        String title = null;
        String body = null;
        String category = null;
        String targetUrl = null;

        if (data != null) {
            title = data.get("title");
            body = data.get("body");
            category = data.get("category");
            targetUrl = data.get("url");
            // The url key wins. downloadUrl is used only when url is absent or blank.
            if ((targetUrl == null || targetUrl.trim().isEmpty()) && data.containsKey("downloadUrl")) {
                targetUrl = data.get("downloadUrl");
            }
        }

        // The notification payload only fills a title or body that the data payload left null or
        // blank.
        if (message.getNotification() != null) {
            if (title == null || title.trim().isEmpty()) {
                title = message.getNotification().getTitle();
            }
            if (body == null || body.trim().isEmpty()) {
                body = message.getNotification().getBody();
            }
        }

        // The alert is recorded before the notification is shown. Both calls apply their own
        // fallback texts, and the source is tagged fcm.
        PushNotificationManager.recordIncomingAlert(getApplicationContext(), title, body, category, targetUrl, "fcm");
        PushNotificationManager.showAlertNotification(getApplicationContext(), title, body, targetUrl);
    }
}
