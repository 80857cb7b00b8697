/*
 * The start: runs the app under Robolectric, which plays the device (see Device), then plays the
 * page and Firebase from a file of calls, one a line, fields separated by tabs:
 *   AndroidAppShell.<method> or AndroidDownloader.<method>, then the method's string arguments;
 *   push, then key=value fields of a push message (data fields, and the notification payload's
 *     gcm.n.title and gcm.n.body), handed to ToolkitFirebaseMessagingService.onMessageReceived;
 *   token, then a token, handed to ToolkitFirebaseMessagingService.onNewToken.
 * Run it with: mvn -q test -Dtest=StartApp -Dcalls=FILE
 */
package com.elsazo.toolkit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.elsazo.toolkit.MainActivity;
import com.elsazo.toolkit.ToolkitFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        MainActivity activity = Device.start();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[] { "AndroidDownloader", "AndroidAppShell" }) {
            if (shadowOf(webView).getJavascriptInterface(name) != null) {
                System.out.println("interface " + name);
            }
        }

        ToolkitFirebaseMessagingService service = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.split("\t", -1);
            String[] args = Arrays.copyOfRange(fields, 1, fields.length);
            System.out.println("> " + String.join(" | ", fields));
            if (fields[0].equals("push") || fields[0].equals("token")) {
                if (service == null) {
                    service = Robolectric.buildService(ToolkitFirebaseMessagingService.class).create().get();
                }
                if (fields[0].equals("token")) {
                    service.onNewToken(args.length > 0 ? args[0] : null);
                } else {
                    Bundle message = new Bundle();
                    for (String field : args) {
                        int equals = field.indexOf('=');
                        message.putString(field.substring(0, Math.max(equals, 0)), field.substring(equals + 1));
                        if (field.startsWith("gcm.n.")) {
                            // Firebase marks a message that carries a notification payload so.
                            message.putString("gcm.n.e", "1");
                        }
                    }
                    service.onMessageReceived(new RemoteMessage(message));
                }
                System.out.println("< done");
            } else {
                int dot = fields[0].indexOf('.');
                System.out.println("< " + Device.call(activity, fields[0].substring(0, Math.max(dot, 0)), fields[0].substring(dot + 1), args));
            }
        }

        Application application = RuntimeEnvironment.getApplication();
        for (Notification notification : shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification " + notification.getChannelId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Robolectric hands the started activities back newest first.
        LinkedList<String> started = new LinkedList<>();
        for (Intent intent = shadowOf(application).getNextStartedActivity(); intent != null;
                intent = shadowOf(application).getNextStartedActivity()) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            started.addFirst("activity " + describe(intent) + (inner == null ? "" : " of " + describe(inner)));
        }
        started.forEach(System.out::println);
    }

    private static String describe(Intent intent) {
        return intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType();
    }
}
