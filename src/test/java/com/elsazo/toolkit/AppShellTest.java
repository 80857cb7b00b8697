package com.elsazo.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.elsazo.toolkit.stubs.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Device.start();
    }

    /**
     * Gives the raw string, because some methods such as notificationsEnabled answer a bare "true"
     * or "false" rather than JSON; answer parses the result as a JSON object instead.
     */
    private String call(String method, String... args) throws Exception {
        return Device.call(activity, "AndroidAppShell", method, args);
    }

    private JSONObject answer(String method, String... args) throws Exception {
        return new JSONObject(call(method, args));
    }

    /**
     * Each call removes the next started intent from Robolectric's queue, so checks must follow
     * the order in which the activity started them.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Consumes one intent: the per-app notification settings page for this package.
     */
    private void assertNotificationSettingsOpened() {
        Intent settings = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.elsazo.toolkit", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void notificationsReportStateAskForPermissionAndOpenSettings() throws Exception {
        // With notifications on and the permission granted, enableNotifications asks for nothing
        // and answers "settings" after opening the settings page; openNotificationSettings opens
        // the same page but answers "opened".
        assertEquals("true", call("notificationsEnabled"));
        assertEquals("settings", answer("enableNotifications").getString("status"));
        assertNotificationSettingsOpened();
        assertEquals("opened", answer("openNotificationSettings").getString("status"));
        assertNotificationSettingsOpened();

        // Once notifications are off and the permission is denied, enableNotifications answers
        // "requested" and asks for POST_NOTIFICATIONS with request code 1101; the framework's
        // request also shows up as a started activity with the request-permissions action.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("false", call("notificationsEnabled"));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("requested", answer("enableNotifications").getString("status"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1101, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
    }

    @Test
    public void openFilesAppFallsBackToDownloadsThenAnError() throws Exception {
        assertEquals("files", answer("openFilesApp").getString("status"));
        assertTrue(started().hasCategory(Intent.CATEGORY_APP_FILES));

        // Clearing every filter and adding back only the downloads view filter leaves the
        // downloads fallback as the one match.
        shadowOf(activity.getPackageManager()).clearIntentFilterForActivity(Device.FILES_APP);
        IntentFilter downloads = new IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS);
        downloads.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(Device.FILES_APP, downloads);
        assertEquals("downloads", answer("openFilesApp").getString("status"));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().getAction());

        // With the activity gone, neither intent resolves and the bridge answers an error instead
        // of throwing.
        shadowOf(activity.getPackageManager()).removeActivity(Device.FILES_APP);
        assertEquals("No files app available.", answer("openFilesApp").getString("error"));
    }

    @Test
    public void shareTextOpensAChooserTitledWithTheSubject() throws Exception {
        // Subject and text are padded with spaces; both come back trimmed, and the subject is used
        // twice: as the chooser title and as EXTRA_SUBJECT.
        assertEquals("shared", answer("shareText", " Rates ", " My rate card ").getString("status"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Rates", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", share.getType());
        assertEquals("My rate card", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Rates", share.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(activity.getPackageManager()).removeActivity(Device.FILES_APP);
        assertEquals("No app available to share text.", answer("shareText", "Rates", "text").getString("error"));
    }

    @Test
    public void openExternalUrlOpensTheLink() throws Exception {
        // The URL is trimmed before it is parsed, so the view intent's data carries no spaces.
        assertEquals("opened", answer("openExternalUrl", " https://example.com/rates ").getString("status"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/rates"), view.getData());

        // A blank URL is rejected before any app lookup; a valid URL with no handler gives the
        // separate no-app error.
        assertEquals("Missing URL.", answer("openExternalUrl", " ").getString("error"));
        shadowOf(activity.getPackageManager()).removeActivity(Device.FILES_APP);
        assertEquals("No app available to open this link.", answer("openExternalUrl", "https://example.com/").getString("error"));
    }

    @Test
    public void getAppInfoGivesTheManifestsVersion() throws Exception {
        // Compared as an exact string, so key order and compact formatting are part of the
        // contract; the package, version name and version code come from the manifest under test.
        assertEquals("{\"ok\":true,\"packageName\":\"com.elsazo.toolkit\",\"versionName\":\"1.0\",\"versionCode\":1}",
                call("getAppInfo"));
    }
}
