/*
 * Hosts the Capacitor web app and exposes two JavaScript objects, AndroidDownloader and
 * AndroidAppShell, most of whose methods return hand-built JSON strings with an ok flag. A save
 * request goes through saveBase64File, which cleans the file name and MIME type, decodes the
 * base64 payload, writes it with writeExportFile and posts a tap-to-open notification. On Android
 * 10 and later exports are MediaStore rows under Documents in the exports folder; earlier versions
 * write plain files there, and shareableUri turns those file URIs into FileProvider content URIs
 * before they leave the app. The shell bridge lists saved exports and opens or shares one only
 * after isSavedExportUri accepts its URI; it also handles notification permission, settings, app
 * info and push calls passed to PushNotificationManager.
 */
package com.elsazo.toolkit;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends BridgeActivity {
  /**
   * Notification channel id; it is created only when missing in showExportNotification, and user
   * settings on a channel stay tied to this id, so changing it starts a fresh channel.
   */
  private static final String EXPORT_CHANNEL_ID = "ufc_exports";
  /**
   * Folder under the public Documents directory that writeExportFile, loadSavedExports and
   * isSavedExportUri all build from this one value, so saving, listing and URI checks stay in
   * step.
   */
  private static final String EXPORTS_DIR = "USA Freelance Calculator";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // getBridge() is only usable after BridgeActivity has built the bridge in super.onCreate, so
    // this call must come first.
    super.onCreate(savedInstanceState);
    PushNotificationManager.initialize(getApplicationContext());
    WebView webView = getBridge().getWebView();
    if (webView != null) {
      // These names become global JavaScript objects, so the web code must use exactly
      // "AndroidDownloader" and "AndroidAppShell".
      webView.addJavascriptInterface(new AndroidDownloaderBridge(), "AndroidDownloader");
      webView.addJavascriptInterface(new AndroidAppShellBridge(), "AndroidAppShell");
    }
  }

  /**
   * Writes the bytes and returns where they went: a MediaStore content URI on Android 10 and
   * later, or a file URI otherwise. Every failure is thrown, and saveBase64File turns it into an
   * ok:false result.
   */
  private Uri writeExportFile(String fileName, String mimeType, byte[] bytes) throws Exception {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentResolver resolver = getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + EXPORTS_DIR);
      // A pending row is hidden from other apps until IS_PENDING is cleared after the write.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);

      Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
      if (uri == null) {
        throw new IllegalStateException("Could not create export file.");
      }

      // Mode "w" opens the new row for writing; a null stream is turned into an exception rather
      // than a silent empty file.
      try (OutputStream stream = resolver.openOutputStream(uri, "w")) {
        if (stream == null) {
          throw new IllegalStateException("Could not open export output stream.");
        }
        stream.write(bytes);
        stream.flush();
      }

      ContentValues pendingOff = new ContentValues();
      pendingOff.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // Clearing IS_PENDING publishes the finished file so file managers and other apps can see
      // it.
      resolver.update(uri, pendingOff, null, null);
      return uri;
    }

    File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    File exportsDir = new File(documents, EXPORTS_DIR);
    // The exists check comes first because mkdirs returns false when the directory is already
    // there, which would wrongly throw.
    if (!exportsDir.exists() && !exportsDir.mkdirs()) {
      throw new IllegalStateException("Could not create export directory.");
    }

    File file = new File(exportsDir, fileName);
    // The false flag truncates, so saving again under the same name replaces the earlier export.
    try (OutputStream stream = new FileOutputStream(file, false)) {
      stream.write(bytes);
      stream.flush();
    }

    return Uri.fromFile(file);
  }

  /**
   * Null becomes an empty string and so decodes to an empty array. The basic decoder throws
   * IllegalArgumentException on line breaks or other characters outside the base64 alphabet, and
   * the bridge reports that as an error.
   */
  private byte[] decodeBase64(String rawBase64) {
    String payload = rawBase64 == null ? "" : rawBase64.trim();
    // Strip a data URL prefix such as "data:application/pdf;base64,"
    int commaIndex = payload.indexOf(',');
    // Everything up to and including the first comma is dropped; text without a comma is decoded
    // whole.
    if (commaIndex >= 0) {
      payload = payload.substring(commaIndex + 1);
    }
    return Base64.getDecoder().decode(payload.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A blank name falls back to the default for the MIME type, so an empty name with
   * "application/pdf" gives "premium-report.pdf".
   */
  private String sanitizeFileName(String fileName, String mimeType) {
    String candidate = fileName == null ? "" : fileName.trim();
    if (candidate.isEmpty()) {
      candidate = this.defaultFileNameForMimeType(mimeType);
    }
    // Each run of path separators, reserved characters or line breaks becomes one dash, so
    // "Q1/Q2:final.pdf" becomes "Q1-Q2-final.pdf".
    candidate = candidate.replaceAll("[\\\\/:*?\"<>|\\n\\r]+", "-");
    // A leading dot would make a hidden name, so ".pdf" becomes "export.pdf".
    if (candidate.startsWith(".")) {
      candidate = "export" + candidate;
    }
    return candidate.isEmpty() ? this.defaultFileNameForMimeType(mimeType) : candidate;
  }

  /**
   * A non-blank MIME type is passed through trimmed and unchecked; only a null or blank one is
   * guessed from the name's extension, case-insensitively, so "Report.PDF" gives "application/pdf"
   * and an unknown extension gives "application/octet-stream".
   */
  private String sanitizeMimeType(String mimeType, String fileName) {
    if (mimeType != null && !mimeType.trim().isEmpty()) {
      return mimeType.trim();
    }

    String lowerFileName = fileName == null ? "" : fileName.toLowerCase();
    if (lowerFileName.endsWith(".pdf")) {
      return "application/pdf";
    }
    if (lowerFileName.endsWith(".png")) {
      return "image/png";
    }
    if (lowerFileName.endsWith(".jpg") || lowerFileName.endsWith(".jpeg")) {
      return "image/jpeg";
    }
    if (lowerFileName.endsWith(".csv")) {
      return "text/csv";
    }
    return "application/octet-stream";
  }

  /**
   * Matches substrings in order, so both "image/jpeg" and "image/jpg" give the .jpg name, and null
   * or an unmatched type gives "premium-export.bin".
   */
  private String defaultFileNameForMimeType(String mimeType) {
    String lowerMimeType = mimeType == null ? "" : mimeType.toLowerCase();
    if (lowerMimeType.contains("pdf")) {
      return "premium-report.pdf";
    }
    if (lowerMimeType.contains("png")) {
      return "premium-report.png";
    }
    if (lowerMimeType.contains("jpeg") || lowerMimeType.contains("jpg")) {
      return "premium-report.jpg";
    }
    if (lowerMimeType.contains("csv")) {
      return "premium-report.csv";
    }
    return "premium-export.bin";
  }

  /**
   * Posts a notification whose tap and Open action both view the saved file. Any exception is only
   * logged, so a notification failure never turns a save that already succeeded into an error.
   */
  private void showExportNotification(String fileName, String mimeType, Uri uri, String pathLabel) {
    try {
      // From Android 13 posting needs the runtime permission; without it the method returns
      // without posting.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        return;
      }

      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager == null) {
        return;
      }

      // Channels exist only from Android 8; on older versions the builder's channel id has no
      // effect.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(EXPORT_CHANNEL_ID) == null) {
        NotificationChannel channel = new NotificationChannel(
            EXPORT_CHANNEL_ID,
            "Export Downloads",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Saved reports and export files");
        manager.createNotificationChannel(channel);
      }

      // The read grant lets the viewing app open the content URI, including a FileProvider URI
      // made from a pre-Android 10 file.
      Intent openIntent = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(shareableUri(uri), mimeType)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      // The long time is cut to its low 28 bits, giving a non-negative request code of at most
      // 268435455; a fresh code per save keeps FLAG_UPDATE_CURRENT from rewriting an earlier
      // notification's open target. FLAG_IMMUTABLE sets the mutability that newer Android versions
      // demand.
      PendingIntent pendingIntent = PendingIntent.getActivity(
          this,
          (int) (System.currentTimeMillis() & 0x0fffffff),
          openIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );

      String notificationBody = "Saved to " + pathLabel + ". Tap to open.";
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, EXPORT_CHANNEL_ID)
          .setSmallIcon(android.R.drawable.stat_sys_download_done)
          .setContentTitle(fileName)
          .setContentText(notificationBody)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationBody))
          .setAutoCancel(true)
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
          .setContentIntent(pendingIntent)
          .addAction(android.R.drawable.ic_menu_view, "Open", pendingIntent);

      // The notification id reads the clock again the same way, so each save adds a new
      // notification rather than replacing the last one.
      NotificationManagerCompat.from(this).notify((int) (System.currentTimeMillis() & 0x0fffffff), builder.build());
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  private void openNotificationSettingsScreen() {
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.startActivity(intent);
  }

  /**
   * Returns at most the 24 newest exports. On Android 10 and later it asks MediaStore for rows
   * directly in the exports folder, sorted by modification time; earlier it lists the folder's
   * plain files and sorts them itself.
   */
  private List<ExportRecord> loadSavedExports() {
    List<ExportRecord> items = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Uri collection = MediaStore.Files.getContentUri("external");
      String[] projection = new String[] {
          MediaStore.MediaColumns._ID,
          MediaStore.MediaColumns.DISPLAY_NAME,
          MediaStore.MediaColumns.MIME_TYPE,
          MediaStore.MediaColumns.RELATIVE_PATH,
          MediaStore.MediaColumns.DATE_MODIFIED,
          MediaStore.MediaColumns.SIZE,
      };
      // An exact equality match, so files in subfolders of the exports folder are not listed.
      String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=?";
      // MediaStore keeps RELATIVE_PATH values ending in a slash, so the compared value needs the
      // trailing one that the insert path lacks.
      String relativePath = Environment.DIRECTORY_DOCUMENTS + "/" + EXPORTS_DIR + "/";
      String[] selectionArgs = new String[] { relativePath };
      String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";

      try (Cursor cursor = this.getContentResolver().query(
          collection,
          projection,
          selection,
          selectionArgs,
          sortOrder
      )) {
        if (cursor != null) {
          while (cursor.moveToNext()) {
            ExportRecord item = new ExportRecord();
            // Column indexes follow the projection order: 0 id, 1 name, 2 MIME type, 4 modified
            // time, 5 size.
            long id = cursor.getLong(0);
            item.fileName = cursor.getString(1);
            // Rows with no stored MIME type get one guessed from the file name.
            item.mimeType = this.sanitizeMimeType(cursor.getString(2), item.fileName);
            item.path = relativePath + (item.fileName == null ? "" : item.fileName);
            // DATE_MODIFIED is in seconds
            item.modifiedAt = cursor.getLong(4) * 1000L;
            item.size = cursor.getLong(5);
            // Rebuilt as collection plus id, the exact form isSavedExportUri later accepts for
            // open and share.
            item.uri = ContentUris.withAppendedId(collection, id).toString();
            items.add(item);
          }
        }
      }
    } else {
      File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
      File exportsDir = new File(documents, EXPORTS_DIR);
      // listFiles returns null when the folder is missing or unreadable, which leaves the list
      // empty.
      File[] files = exportsDir.listFiles();
      if (files != null) {
        for (File file : files) {
          if (file == null || !file.isFile()) {
            continue;
          }
          ExportRecord item = new ExportRecord();
          item.fileName = file.getName();
          // An empty MIME type forces a guess from the extension.
          item.mimeType = this.sanitizeMimeType("", item.fileName);
          item.path = file.getAbsolutePath();
          item.modifiedAt = file.lastModified();
          item.size = file.length();
          item.uri = Uri.fromFile(file).toString();
          items.add(item);
        }
      }

      // Newest first
      Collections.sort(items, new Comparator<ExportRecord>() {
        @Override
        public int compare(ExportRecord left, ExportRecord right) {
          // Arguments are swapped to sort by descending time.
          return Long.compare(right.modifiedAt, left.modifiedAt);
        }
      });
    }

    if (items.size() > 24) {
      // subList is only a view of the full list, so it is copied into its own list.
      return new ArrayList<>(items.subList(0, 24));
    }
    return items;
  }

  /**
   * Builds the JSON by hand: strings go through escapeJson and numbers are written raw. An empty
   * list gives {"ok":true,"items":[]}, and a null field such as a missing name is written as "".
   */
  private String buildExportsJson(List<ExportRecord> items) {
    StringBuilder json = new StringBuilder();
    json.append("{\"ok\":true,\"items\":[");
    for (int index = 0; index < items.size(); index++) {
      ExportRecord item = items.get(index);
      if (index > 0) {
        json.append(',');
      }
      json.append('{');
      json.append("\"fileName\":\"").append(this.escapeJson(item.fileName)).append("\",");
      json.append("\"mimeType\":\"").append(this.escapeJson(item.mimeType)).append("\",");
      json.append("\"uri\":\"").append(this.escapeJson(item.uri)).append("\",");
      json.append("\"path\":\"").append(this.escapeJson(item.path)).append("\",");
      json.append("\"modifiedAt\":").append(item.modifiedAt).append(",");
      json.append("\"size\":").append(item.size);
      json.append('}');
    }
    json.append("]}");
    return json.toString();
  }

  private boolean isSavedExportUri(Uri uri) {
    if (uri == null) {
      return false;
    }
    try {
      if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
        Uri collection = MediaStore.Files.getContentUri("external");
        return ContentUris.withAppendedId(collection, ContentUris.parseId(uri)).equals(uri);
      }
      if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File exportsDir = new File(documents, EXPORTS_DIR).getCanonicalFile();
        // Canonical paths resolve ".." and symbolic links, so a path that steps out of the exports
        // folder does not match.
        File file = new File(uri.getPath()).getCanonicalFile();
        return exportsDir.equals(file.getParentFile());
      }
    } catch (Exception ignored) {
      return false;
    }
    return false;
  }

  private Uri shareableUri(Uri uri) {
    // Android 7 and later refuse file URIs in intents, so an export saved before Android 10 leaves
    // the app as a content URI of the app's FileProvider.
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      // The authority must match a FileProvider declared for this app with that name;
      // getUriForFile throws for a file outside that provider's configured paths, and callers turn
      // the exception into an error result.
      return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(uri.getPath()));
    }
    return uri;
  }

  /**
   * Null becomes an empty string. Backslashes are doubled first; otherwise the backslash added
   * before each quote would itself be doubled, so a"b must come out as a\"b.
   */
  private String escapeJson(String value) {
    if (value == null) {
      return "";
    }
    return value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r");
  }

  /**
   * One listed export as sent to JavaScript: modifiedAt is in milliseconds, size in bytes, and uri
   * is the string that openSavedExport and shareSavedExport take back.
   */
  private static class ExportRecord {
    String fileName;
    String mimeType;
    String uri;
    String path;
    long modifiedAt;
    long size;
  }

  /**
   * Inner class, so it can call the activity's private helpers. Its methods are called from
   * JavaScript on a WebView background thread, which is why several post startActivity to the UI
   * thread.
   */
  private class AndroidAppShellBridge {
    @JavascriptInterface
    public String notificationsEnabled() {
      try {
        return NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled() ? "true" : "false";
      } catch (Exception ignored) {
        return "false";
      }
    }

    @JavascriptInterface
    public String enableNotifications() {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
          runOnUiThread(() -> ActivityCompat.requestPermissions(
              MainActivity.this,
              new String[] { Manifest.permission.POST_NOTIFICATIONS },
              1101
          ));
          return "{\"ok\":true,\"status\":\"requested\"}";
        }

        openNotificationSettingsScreen();
        return "{\"ok\":true,\"status\":\"settings\"}";
      } catch (Exception error) {
        return "{\"ok\":false,\"error\":\"" + escapeJson(error.getMessage()) + "\"}";
      }
    }

    @JavascriptInterface
    public String openNotificationSettings() {
      try {
        openNotificationSettingsScreen();
        return "{\"ok\":true,\"status\":\"opened\"}";
      } catch (Exception error) {
        return "{\"ok\":false,\"error\":\"" + escapeJson(error.getMessage()) + "\"}";
      }
    }

    @JavascriptInterface
    public String openFilesApp() {
      try {
        Intent filesIntent = new Intent(Intent.ACTION_MAIN);
        filesIntent.addCategory(Intent.CATEGORY_APP_FILES);
        filesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (filesIntent.resolveActivity(getPackageManager()) != null) {
          startActivity(filesIntent);
          return "{\"ok\":true,\"status\":\"files\"}";
        }

        Intent downloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        downloadsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (downloadsIntent.resolveActivity(getPackageManager()) != null) {
          startActivity(downloadsIntent);
          return "{\"ok\":true,\"status\":\"downloads\"}";
        }

        return "{\"ok\":false,\"error\":\"No files app available.\"}";
      } catch (Exception error) {
        return "{\"ok\":false,\"error\":\"" + escapeJson(error.getMessage()) + "\"}";
      }
    }

    @JavascriptInterface
    public String listSavedExports() {
      try {
        return buildExportsJson(loadSavedExports());
      } catch (Exception error) {
        return "{\"ok\":false,\"error\":\"" + escapeJson(error.getMessage()) + "\",\"items\":[]}";
      }
    }

    @JavascriptInterface
    public String openSavedExport(String uriValue, String mimeTypeValue) {
      try {
        if (uriValue == null || uriValue.trim().isEmpty()) {
          return "{\"ok\":false,\"error\":\"Missing export URI.\"}";
        }

        Uri uri = Uri.parse(uriValue);
        if (!isSavedExportUri(uri)) {
          return "{\"ok\":false,\"error\":\"Unknown export URI.\"}";
        }
        String mimeType = sanitizeMimeType(mimeTypeValue, uriValue);
        Intent openIntent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(shareableUri(uri), mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (openIntent.resolveActivity(getPackageManager()) == null) {
          return "{\"ok\":false,\"error\":\"No app available to open this export.\"}";
        }

        startActivity(openIntent);
        return "{\"ok\":true,\"status\":\"opened\"}";
      } catch (Exception error) {
        return "{\"ok\":false,\"error\":\"" + escapeJson(error.getMessage()) + "\"}";
      }
    }

    @JavascriptInterface
    public String shareText(String subject, String text) {
      try {
        Intent shareIntent = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text == null ? "" : text.trim())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (subject != null && !subject.trim().isEmpty()) {
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject.trim());
        }

        if (shareIntent.resolveActivity(getPackageManager()) == null) {
          return "{\"ok\":false,\"error\":\"No app available to share text.\"}";
        }

        Intent shareChooser = Intent.createChooser(
            shareIntent,
            subject == null || subject.trim().isEmpty() ? "Share" : subject.trim()
        );
        shareChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        runOnUiThread(() -> startActivity(shareChooser));
        return "{\"ok\":true,\"status\":\"shared\"}";
      } catch (Exception error) {
        return "{\"ok\":false,\"error\":\"" + escapeJson(error.getMessage()) + "\"}";
      }
    }

    @JavascriptInterface
    public String shareSavedExport(String uriValue, String mimeTypeValue, String subject, String text) {
      try {
        if (uriValue == null || uriValue.trim().isEmpty()) {
          return "{\"ok\":false,\"error\":\"Missing export URI.\"}";
        }

        Uri uri = Uri.parse(uriValue);
        if (!isSavedExportUri(uri)) {
          return "{\"ok\":false,\"error\":\"Unknown export URI.\"}";
        }
        String mimeType = sanitizeMimeType(mimeTypeValue, uriValue);
        Uri streamUri = shareableUri(uri);
        Intent shareIntent = new Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, streamUri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (text != null && !text.trim().isEmpty()) {
          shareIntent.putExtra(Intent.EXTRA_TEXT, text.trim());
        }
        // The URI is also set as ClipData because read grants travel with an intent's clip data;
        // the chooser carries the same grant flag so the picked app can read the file.
        shareIntent.setClipData(ClipData.newRawUri("USA Freelance Calculator Export", streamUri));

        if (shareIntent.resolveActivity(getPackageManager()) == null) {
          return "{\"ok\":false,\"error\":\"No app available to share this export.\"}";
        }

        Intent shareChooser = Intent.createChooser(
            shareIntent,
            subject == null || subject.trim().isEmpty() ? "Share export" : subject.trim()
        );
        shareChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        runOnUiThread(() -> startActivity(shareChooser));
        return "{\"ok\":true,\"status\":\"shared\"}";
      } catch (Exception error) {
        return "{\"ok\":false,\"error\":\"" + escapeJson(error.getMessage()) + "\"}";
      }
    }

    @JavascriptInterface
    public String getAppInfo() {
      try {
        PackageInfo packageInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
        } else {
          packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.getLongVersionCode()
            : packageInfo.versionCode;
        return "{\"ok\":true,"
            + "\"packageName\":\"" + escapeJson(getPackageName()) + "\","
            + "\"versionName\":\"" + escapeJson(packageInfo.versionName) + "\","
            + "\"versionCode\":" + versionCode
            + "}";
      } catch (Exception error) {
        return "{\"ok\":false,\"error\":\"" + escapeJson(error.getMessage()) + "\"}";
      }
    }

    @JavascriptInterface
    public String getPushInfo() {
      // The result is passed through as it comes, without the try and ok:false wrapping the other
      // calls here add.
      return PushNotificationManager.getPushInfoJson(MainActivity.this);
    }

    @JavascriptInterface
    public String listPushAlerts() {
      return PushNotificationManager.listAlertsJson(MainActivity.this);
    }

    @JavascriptInterface
    public String markPushAlertsSeen() {
      // Any exception from marking alerts seen becomes an ok:false result.
      try {
        PushNotificationManager.markAlertsSeen(MainActivity.this);
        return "{\"ok\":true,\"status\":\"seen\"}";
      } catch (Exception error) {
        return "{\"ok\":false,\"error\":\"" + escapeJson(error.getMessage()) + "\"}";
      }
    }

    @JavascriptInterface
    public String openExternalUrl(String url) {
      try {
        if (url == null || url.trim().isEmpty()) {
          return "{\"ok\":false,\"error\":\"Missing URL.\"}";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getPackageManager()) == null) {
          return "{\"ok\":false,\"error\":\"No app available to open this link.\"}";
        }
        runOnUiThread(() -> startActivity(intent));
        return "{\"ok\":true,\"status\":\"opened\"}";
      } catch (Exception error) {
        return "{\"ok\":false,\"error\":\"" + escapeJson(error.getMessage()) + "\"}";
      }
    }
  }

  private class AndroidDownloaderBridge {
    @JavascriptInterface
    public String saveBase64File(String fileName, String mimeType, String base64Data) {
      try {
        String safeName = sanitizeFileName(fileName, mimeType);
        String safeMimeType = sanitizeMimeType(mimeType, safeName);
        byte[] bytes = decodeBase64(base64Data);
        Uri uri = writeExportFile(safeName, safeMimeType, bytes);
        // On Android 10 and later the label is the Documents-relative path; earlier it is only the
        // bare file name. It appears in both the notification and the result.
        String pathLabel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? Environment.DIRECTORY_DOCUMENTS + "/" + EXPORTS_DIR + "/" + safeName
            : safeName;
        showExportNotification(safeName, safeMimeType, uri, pathLabel);
        return "{\"ok\":true,\"uri\":\"" + escapeJson(uri.toString()) + "\",\"path\":\"" + escapeJson(pathLabel) + "\"}";
      } catch (Exception error) {
        return "{\"ok\":false,\"error\":\"" + escapeJson(error.getMessage()) + "\"}";
      }
    }
  }
}
