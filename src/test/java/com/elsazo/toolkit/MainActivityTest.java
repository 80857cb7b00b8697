/*
 * Starts MainActivity through Device and checks the start-up wiring: the WebView has loaded the
 * bridge's app URL, the bundled page asset carries the app's title, both JavaScript bridges are
 * registered, and push set-up reports that it is unconfigured without storing an error.
 */
package com.elsazo.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.elsazo.toolkit.stubs.Device;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePageAndRegistersBothBridges() throws Exception {
        MainActivity activity = Device.start();
        WebView webView = activity.getBridge().getWebView();
        // The shadow records the last URL given to loadUrl, so this proves the page load was
        // issued during set-up.
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("public/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("USA Freelance Calculator"));
        }
        // The shadow answers null for a name that was never added, so these prove both bridges
        // were registered.
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidDownloader"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidAppShell"));
        // With no Firebase configuration the push set-up is skipped and keeps no error.
        JSONObject push = new JSONObject(Device.call(activity, "AndroidAppShell", "getPushInfo"));
        assertFalse(push.getBoolean("configured"));
        assertEquals("", push.getString("lastError"));
    }
}
