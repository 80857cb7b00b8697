package com.elsazo.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.elsazo.toolkit.stubs.Device;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePageAndRegistersBothBridges() throws Exception {
        MainActivity activity = Device.start();
        WebView webView = activity.getBridge().getWebView();
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("public/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("USA Freelance Calculator"));
        }
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidDownloader"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidAppShell"));
        assertEquals(false, PushNotificationManager.isFirebaseConfigured(activity));
    }
}
