/*
 * The host's part of starting the app under Robolectric, which plays the device: the device's
 * WebView package, POST_NOTIFICATIONS granted as a user grants it when asked, the media store
 * stand-in at authority "media", public folders such as Documents in the external storage root,
 * and one stand-in app that views, shares, browses and shows files.
 * It then starts MainActivity as the launcher does and calls the bridges as the page's JavaScript
 * calls them.
 */
package com.elsazo.toolkit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.elsazo.toolkit.MainActivity;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

public final class Device {
    /** The stand-in app's one activity. */
    public static final ComponentName FILES_APP = new ComponentName("org.example.files", "org.example.files.FilesActivity");

    private Device() {
    }

    public static MainActivity start() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());

        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(FILES_APP);
        IntentFilter links = filter(Intent.ACTION_VIEW);
        links.addDataScheme("http");
        links.addDataScheme("https");
        packages.addIntentFilterForActivity(FILES_APP, links);
        IntentFilter files = filter(Intent.ACTION_VIEW);
        files.addDataType("*/*");
        packages.addIntentFilterForActivity(FILES_APP, files);
        IntentFilter send = filter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        packages.addIntentFilterForActivity(FILES_APP, send);
        IntentFilter browse = filter(Intent.ACTION_MAIN);
        browse.addCategory(Intent.CATEGORY_APP_FILES);
        packages.addIntentFilterForActivity(FILES_APP, browse);
        packages.addIntentFilterForActivity(FILES_APP, filter(DownloadManager.ACTION_VIEW_DOWNLOADS));

        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls a method of the object the app registered on its WebView under that name, as the page does. */
    public static String call(MainActivity activity, String bridge, String method, String... args) throws Exception {
        Object target = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface(bridge);
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                return (String) candidate.invoke(target, (Object[]) args);
            }
        }
        throw new NoSuchMethodException(bridge + "." + method + " with " + args.length + " arguments");
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
