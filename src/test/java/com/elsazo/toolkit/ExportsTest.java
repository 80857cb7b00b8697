package com.elsazo.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.elsazo.toolkit.stubs.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExportsTest {
    /**
     * Relative folder under external storage where saves land, with the trailing slash the media
     * store keeps on RELATIVE_PATH, so it joins straight onto a file name.
     */
    private static final String FOLDER = "Documents/USA Freelance Calculator/";
    /**
     * Bytes written in the first test and compared byte for byte with the file on disk.
     */
    private static final byte[] PDF = "%PDF-1.4".getBytes(StandardCharsets.UTF_8);

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Device.start();
    }

    private JSONObject call(String bridge, String method, String... args) throws Exception {
        return new JSONObject(Device.call(activity, bridge, method, args));
    }

    private JSONObject save(String fileName, String mimeType, String base64) throws Exception {
        return call("AndroidDownloader", "saveBase64File", fileName, mimeType, base64);
    }

    /**
     * Lists every row as "name mime". No sort order is given, and the assertion expects the rows
     * in save order.
     */
    private List<String> savedNamesAndTypes() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE }, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void saveWritesTheBytesWithSafeNamesAndNotifies() throws Exception {
        String base64 = Base64.getEncoder().encodeToString(PDF);
        // An empty MIME type is derived from the extension, case-insensitively: "Report.PDF"
        // becomes application/pdf while the name keeps its case.
        JSONObject saved = save("Report.PDF", "", base64);
        assertEquals("content://media/external/file/1", saved.getString("uri"));
        assertEquals(FOLDER + "Report.PDF", saved.getString("path"));
        assertArrayEquals(PDF, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), FOLDER + "Report.PDF").toPath()));
        // One notification per successful save while the permission is granted; its title is the
        // file name and its text gives the saved path.
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Report.PDF", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Saved to " + FOLDER + "Report.PDF. Tap to open.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // With the permission denied, later saves still succeed but post nothing, which is why the
        // count below is still 1.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A blank name with application/pdf becomes "premium-report.pdf", and the
        // "data:...;base64," prefix is stripped before decoding; the file check below proves the
        // PDF bytes were written.
        assertEquals(true, save(" ", "application/pdf", "data:application/pdf;base64," + base64).getBoolean("ok"));
        // Empty name, type and data still save: the default name is "premium-export.bin" with
        // application/octet-stream, and the file is empty.
        save("", "", "");
        // Each run of slashes or colons collapses to one dash, so "a//b:c.csv" becomes
        // "a-b-c.csv", typed text/csv from its extension.
        save("a//b:c.csv", "", "");
        // A name that is only an extension gets the base "export", and a given MIME type wins over
        // the one the extension would give.
        save(".png", "image/webp", "");
        assertEquals(1, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
        assertArrayEquals(PDF, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), FOLDER + "premium-report.pdf").toPath()));
        assertEquals(List.of("Report.PDF application/pdf", "premium-report.pdf application/pdf",
                "premium-export.bin application/octet-stream", "a-b-c.csv text/csv", "export.png image/webp"), savedNamesAndTypes());

        // Input that is not base64 gives ok false, with the decoder's exception message passed
        // through as the error.
        JSONObject bad = save("bad.pdf", "", "not base64!");
        assertFalse(bad.getBoolean("ok"));
        assertEquals("Illegal base64 character 20", bad.getString("error"));
    }

    @Test
    public void listShowsTheNewest24OfTheExportsFolder() throws Exception {
        // A row in another folder must not appear: the listing keeps only rows whose relative path
        // is FOLDER.
        ContentValues elsewhere = new ContentValues();
        elsewhere.put(MediaStore.MediaColumns.DISPLAY_NAME, "other.pdf");
        elsewhere.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download");
        activity.getContentResolver().insert(MediaStore.Files.getContentUri("external"), elsewhere);
        // Updating a row with IS_PENDING 0 makes the stub re-read the file's size and modification
        // time, in seconds, into the row.
        ContentValues rescan = new ContentValues();
        rescan.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // 25 saves, one more than the listing keeps, so the oldest export must drop out.
        for (int index = 0; index < 25; index++) {
            Uri uri = Uri.parse(save("export-" + index + ".pdf", "", "JVBERg==").getString("uri"));
            // Each later export is a minute newer; the media store reads the time off the file.
            new File(Environment.getExternalStorageDirectory(), FOLDER + "export-" + index + ".pdf")
                    .setLastModified(1_700_000_000_000L + index * 60_000L);
            // Runs after setLastModified, so the row's DATE_MODIFIED holds the new time: for index
            // 24 that is 1_700_001_440 seconds.
            activity.getContentResolver().update(uri, rescan, null, null);
        }

        JSONArray items = call("AndroidAppShell", "listSavedExports").getJSONArray("items");
        // Newest first and capped at 24 items.
        assertEquals(24, items.length());
        JSONObject newest = items.getJSONObject(0);
        assertEquals("export-24.pdf", newest.getString("fileName"));
        assertEquals("application/pdf", newest.getString("mimeType"));
        // Ids count the other.pdf row as 1, so exports 0 to 24 take ids 2 to 26 and export-24 is
        // file/26.
        assertEquals("content://media/external/file/26", newest.getString("uri"));
        assertEquals(FOLDER + "export-24.pdf", newest.getString("path"));
        // modifiedAt is milliseconds, stored as seconds and multiplied back: 1_700_001_440 s gives
        // 1_700_001_440_000 ms, exact because every time set here is a whole second.
        assertEquals(1_700_000_000_000L + 24 * 60_000L, newest.getLong("modifiedAt"));
        // Size is taken from the written file, here the 4 decoded bytes.
        assertEquals(4, newest.getLong("size"));
        // The 24th item is export-1, because export-0 is the oldest of 25 and falls off.
        assertEquals("export-1.pdf", items.getJSONObject(23).getString("fileName"));
    }

    @Test
    public void openShowsASavedExportInAViewer() throws Exception {
        String uri = save("report.pdf", "", "JVBERg==").getString("uri");
        // Opening starts ACTION_VIEW on the content URI with the given type and a read grant, so
        // the viewer can read the file.
        assertEquals("opened", call("AndroidAppShell", "openSavedExport", uri, "application/pdf").getString("status"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(uri), opened.getData());
        assertEquals("application/pdf", opened.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void shareHandsTheExportToAChooserWithTheReadGrant() throws Exception {
        String uri = save("report.pdf", "", "JVBERg==").getString("uri");
        // The empty MIME type falls back to application/octet-stream, the subject "My report"
        // titles the chooser, and the padded text is trimmed.
        assertEquals("shared", call("AndroidAppShell", "shareSavedExport", uri, "", "My report", " See attached ").getString("status"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("My report", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The read grant sits on the chooser, and the URI is in both EXTRA_STREAM and ClipData;
        // those checks follow.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/octet-stream", share.getType());
        assertEquals(Uri.parse(uri), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("See attached", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse(uri), share.getClipData().getItemAt(0).getUri());
    }

    @Test
    public void beforeAndroid10AnExportLeavesTheAppThroughTheFileProvider() throws Exception {
        // SDK_INT is a static field, so it is saved here and restored in finally to keep other
        // tests on the original level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            String uri = save("report.pdf", "", "JVBERg==").getString("uri");
            // Below Android 10 the save answers a file: URI instead of a media store content URI.
            assertEquals("file", Uri.parse(uri).getScheme());
            Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            // The notification's tap intent carries a FileProvider URI for the same file, read
            // back through the resolver to prove it serves the saved bytes.
            Uri served = shadowOf(posted.contentIntent).getSavedIntent().getData();
            // Android 7 and later refuse file URIs in intents; the app's own provider must serve the file.
            assertEquals("com.elsazo.toolkit.fileprovider", served.getAuthority());
            assertArrayEquals(Base64.getDecoder().decode("JVBERg=="), activity.getContentResolver().openInputStream(served).readAllBytes());

            // Open and share, given the file: URI, both convert it to the same provider URI before
            // starting their intents.
            call("AndroidAppShell", "openSavedExport", uri, "application/pdf");
            assertEquals(served, shadowOf(activity).getNextStartedActivity().getData());
            call("AndroidAppShell", "shareSavedExport", uri, "", "", "");
            Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(served, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            assertEquals(served, share.getClipData().getItemAt(0).getUri());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void openAndShareRejectMissingAndUnknownUrisAndNoApp() throws Exception {
        String uri = save("report.pdf", "", "JVBERg==").getString("uri");
        // Both methods validate the URI the same way, before any app lookup: blank is "missing",
        // and a URI outside the files collection or one whose last segment is not a numeric id is
        // "unknown".
        for (String method : new String[] { "openSavedExport", "shareSavedExport" }) {
            assertEquals("Missing export URI.", error(method, " "));
            assertEquals("Unknown export URI.", error(method, "content://media/external/images/media/1"));
            assertEquals("Unknown export URI.", error(method, "content://media/external/file/report"));
        }
        shadowOf(activity.getPackageManager()).removeActivity(Device.FILES_APP);
        assertEquals("No app available to open this export.", error("openSavedExport", uri));
        assertEquals("No app available to share this export.", error("shareSavedExport", uri));
        // Null proves neither failed call started an intent.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Opens or shares (with no subject or text) the URI as a PDF and gives the error answered. */
    private String error(String method, String uri) throws Exception {
        // The two methods take 2 and 4 arguments, and Device.call picks a bridge method by name
        // and argument count, so the count must match.
        JSONObject answer = method.equals("openSavedExport")
                ? call("AndroidAppShell", method, uri, "application/pdf")
                : call("AndroidAppShell", method, uri, "application/pdf", "", "");
        return answer.getString("error");
    }
}
