/*
 * Keeps Firebase Cloud Messaging state and an in-app alert inbox in one private SharedPreferences
 * file, and posts system notifications for alerts. initialize requests the registration token and
 * subscribes to the two fixed topics. Both report their outcome asynchronously by writing a token,
 * a subscription time or a last error message into the preferences. Incoming alerts are put first
 * in a JSON array capped at twelve entries, and an unread flag is set that markAlertsSeen clears.
 * getPushInfoJson and listAlertsJson return this state as JSON strings, and most public methods
 * catch failures instead of throwing.
 */
package com.elsazo.toolkit;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushNotificationManager {

    public static final String UPDATE_CHANNEL_ID = "ufc_updates";
    public static final String TOPIC_UPDATES = "usa_freelance_toolkit_updates";
    public static final String TOPIC_TAX = "usa_freelance_tax_updates";

    private static final String PREFS_NAME = "ufc_push_notifications";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_FCM_TOKEN_UPDATED_AT = "fcm_token_updated_at";
    private static final String KEY_LAST_ERROR = "last_error";
    private static final String KEY_LAST_SUBSCRIBED_AT = "last_subscribed_at";
    /**
     * Holds the alert list as a JSON array string, newest entry first.
     */
    private static final String KEY_ALERTS = "alerts_json";
    private static final String KEY_HAS_UNREAD = "has_unread";
    /**
     * Total number of stored alerts, counting the one just received; older entries past this count
     * are dropped.
     */
    private static final int MAX_ALERTS = 12;

    private PushNotificationManager() {
        // Utility class.
    }

    /**
     * Returns without doing anything when no FirebaseApp exists. The token request is
     * asynchronous, and topic subscription starts straight after it is issued without waiting for
     * the token.
     */
    public static void initialize(Context context) {
        if (!isFirebaseConfigured(context)) {
            return;
        }

        try {
            final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // Enables automatic token generation by Firebase Messaging.
            messaging.setAutoInitEnabled(true);

            messaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        String token = task.getResult();
                        // A null or blank token is ignored, so any previously stored token stays
                        // in place.
                        if (token != null && !token.trim().isEmpty()) {
                            storeToken(context, token.trim());
                        }
                    } else {
                        Exception error = task.getException();
                        // getMessage can be null, which storeError saves as an empty string.
                        storeError(context, error == null ? "Could not fetch FCM token." : error.getMessage());
                    }
                }
            });

            subscribeToDefaultTopics(context);
        } catch (Exception exception) {
            storeError(context, exception.getMessage());
        }
    }

    /**
     * Each topic subscription completes on its own. Success on either topic records the time and
     * clears the last error, so an error from one topic can be wiped by the other topic's later
     * success.
     */
    public static void subscribeToDefaultTopics(Context context) {
        if (!isFirebaseConfigured(context)) {
            return;
        }

        try {
            final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // The loop variable is final so the listener can name the topic in its fallback error
            // message.
            for (final String topic : getTopics()) {
                messaging.subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            getPrefs(context).edit()
                                    .putLong(KEY_LAST_SUBSCRIBED_AT, System.currentTimeMillis())
                                    .remove(KEY_LAST_ERROR)
                                    .apply();
                        } else {
                            Exception error = task.getException();
                            storeError(context, error == null ? "Could not subscribe to " + topic + "." : error.getMessage());
                        }
                    }
                });
            }
        } catch (Exception exception) {
            storeError(context, exception.getMessage());
        }
    }

    /**
     * True once at least one FirebaseApp is initialized. Any exception from the lookup counts as
     * not configured.
     */
    public static boolean isFirebaseConfigured(Context context) {
        try {
            return !FirebaseApp.getApps(context).isEmpty();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * A null token is stored as an empty string, which getPushInfoJson reports as tokenAvailable
     * false. A new token also clears the last error.
     */
    public static void storeToken(Context context, String token) {
        getPrefs(context).edit()
                .putString(KEY_FCM_TOKEN, token == null ? "" : token)
                .putLong(KEY_FCM_TOKEN_UPDATED_AT, System.currentTimeMillis())
                .remove(KEY_LAST_ERROR)
                .apply();
    }

    /**
     * Overwrites any earlier error. A null message becomes an empty string, which reads the same
     * as no error in getPushInfoJson.
     */
    public static void storeError(Context context, String message) {
        getPrefs(context).edit().putString(KEY_LAST_ERROR, message == null ? "" : message).apply();
    }

    public static String getPushInfoJson(Context context) {
        try {
            SharedPreferences prefs = getPrefs(context);
            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("configured", isFirebaseConfigured(context));
            response.put("notificationsEnabled", NotificationManagerCompat.from(context).areNotificationsEnabled());
            response.put("tokenAvailable", !prefs.getString(KEY_FCM_TOKEN, "").isEmpty());
            // Timestamps are 0 when the value has never been written.
            response.put("tokenUpdatedAt", prefs.getLong(KEY_FCM_TOKEN_UPDATED_AT, 0L));
            response.put("lastError", prefs.getString(KEY_LAST_ERROR, ""));
            response.put("lastSubscribedAt", prefs.getLong(KEY_LAST_SUBSCRIBED_AT, 0L));
            response.put("hasUnread", prefs.getBoolean(KEY_HAS_UNREAD, false));
            JSONArray topics = new JSONArray();
            for (String topic : getTopics()) {
                topics.put(topic);
            }
            response.put("topics", topics);
            return response.toString();
        } catch (Exception exception) {
            // The fallback is built by string concatenation, with the message escaped so quotes or
            // newlines cannot break the JSON.
            return "{\"ok\":false,\"error\":\"" + escapeJson(exception.getMessage()) + "\"}";
        }
    }

    /**
     * Items come back newest first. A corrupt stored list yields an empty items array, because
     * readAlerts falls back to an empty array.
     */
    public static String listAlertsJson(Context context) {
        try {
            JSONObject response = new JSONObject();
            response.put("ok", true);
            response.put("items", readAlerts(context));
            return response.toString();
        } catch (Exception exception) {
            return "{\"ok\":false,\"error\":\"" + escapeJson(exception.getMessage()) + "\",\"items\":[]}";
        }
    }

    /**
     * Only object entries are changed; any other entries are written back as they were. The global
     * unread flag is cleared even when the list is empty.
     */
    public static void markAlertsSeen(Context context) {
        try {
            JSONArray alerts = readAlerts(context);
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.optJSONObject(i);
                if (alert != null) {
                    alert.put("unread", false);
                }
            }
            getPrefs(context).edit()
                    .putString(KEY_ALERTS, alerts.toString())
                    .putBoolean(KEY_HAS_UNREAD, false)
                    .apply();
        } catch (Exception exception) {
            storeError(context, exception.getMessage());
        }
    }

    public static boolean hasUnreadAlerts(Context context) {
        return getPrefs(context).getBoolean(KEY_HAS_UNREAD, false);
    }

    /**
     * The new alert goes first, then existing object entries are copied in order until twelve are
     * held. For example, with 12 stored alerts, the new one plus the first 11 old ones are kept
     * and the oldest is dropped. Non-object entries are discarded.
     */
    public static void recordIncomingAlert(
            Context context,
            String title,
            String body,
            String category,
            String targetUrl,
            String source
    ) {
        try {
            JSONArray alerts = readAlerts(context);
            JSONArray next = new JSONArray();
            JSONObject item = new JSONObject();
            // id and receivedAt come from separate clock reads, so they can differ by a
            // millisecond.
            item.put("id", System.currentTimeMillis());
            item.put("title", safeText(title, "USA Freelance Calculator"));
            item.put("body", safeText(body, "A new toolkit alert is available."));
            item.put("category", safeText(category, "Update alert"));
            item.put("targetUrl", safeText(targetUrl, ""));
            item.put("source", safeText(source, "app"));
            item.put("receivedAt", System.currentTimeMillis());
            item.put("unread", true);
            next.put(item);

            for (int i = 0; i < alerts.length() && next.length() < MAX_ALERTS; i++) {
                JSONObject existing = alerts.optJSONObject(i);
                if (existing != null) {
                    next.put(existing);
                }
            }

            getPrefs(context).edit()
                    .putString(KEY_ALERTS, next.toString())
                    .putBoolean(KEY_HAS_UNREAD, true)
                    .remove(KEY_LAST_ERROR)
                    .apply();
        } catch (Exception exception) {
            storeError(context, exception.getMessage());
        }
    }

    /**
     * Returns silently when the notification permission is missing on Android 13 or later, when no
     * NotificationManager is available, or when the app has no launch intent.
     */
    public static void showAlertNotification(Context context, String title, String body, String targetUrl) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }

            // On Android 8.0 and later, notifications need a channel, and it is created only if it
            // does not exist yet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(UPDATE_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        UPDATE_CHANNEL_ID,
                        "Toolkit Alerts",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setDescription("Version updates and major toolkit alerts");
                manager.createNotificationChannel(channel);
            }

            Intent targetIntent;
            // A non-blank URL opens a view intent for that link. Otherwise the app's own launcher
            // activity is brought forward, with CLEAR_TOP.
            if (targetUrl != null && !targetUrl.trim().isEmpty()) {
                targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl.trim()));
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                targetIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (targetIntent == null) {
                    return;
                }
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            // The request code is the low 28 bits of the current time, always in the range 0 to
            // 268435455. Changing request codes keep separate PendingIntents, so
            // FLAG_UPDATE_CURRENT does not replace an earlier notification's target.
            // FLAG_IMMUTABLE is required when targeting Android 12 or later.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    (int) (System.currentTimeMillis() & 0x0FFFFFFF),
                    targetIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            String safeTitle = safeText(title, "USA Freelance Calculator");
            String safeBody = safeText(body, "A new toolkit alert is available.");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setContentTitle(safeTitle)
                    .setContentText(safeBody)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .addAction(android.R.drawable.ic_menu_view, "Open", pendingIntent);

            // The notification id is read from the clock again, so each alert normally posts a new
            // notification instead of replacing the last one. This id may differ from the request
            // code above.
            NotificationManagerCompat.from(context).notify((int) (System.currentTimeMillis() & 0x0FFFFFFF), builder.build());
        } catch (Exception exception) {
            storeError(context, exception.getMessage());
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing or unparsable value becomes an empty array, so callers never see a parse error and
     * the next write replaces the bad data.
     */
    private static JSONArray readAlerts(Context context) {
        String raw = getPrefs(context).getString(KEY_ALERTS, "[]");
        try {
            return new JSONArray(raw == null ? "[]" : raw);
        } catch (Exception exception) {
            return new JSONArray();
        }
    }

    /**
     * Builds a new list on each call, in a fixed order: updates, then tax.
     */
    private static List<String> getTopics() {
        List<String> topics = new ArrayList<String>();
        topics.add(TOPIC_UPDATES);
        topics.add(TOPIC_TAX);
        return topics;
    }

    /**
     * Trims the value. Null, empty or whitespace-only input returns the fallback.
     */
    private static String safeText(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        return text.isEmpty() ? fallback : text;
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes and newlines are not
     * doubled. Other control characters are left as they are.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
