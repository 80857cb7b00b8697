/*
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks. It keeps the
 * MediaStore.Files rows in a SQLite table and the files themselves under the external storage
 * folder, and answers only what MainActivity calls: insert, openFile, update and query. Like the
 * real media store it keeps RELATIVE_PATH with a trailing slash and takes DATE_MODIFIED (seconds)
 * and SIZE from the written file when a row is updated.
 */
package com.elsazo.toolkit.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, date_modified INTEGER, _size INTEGER,"
                + " is_pending INTEGER, _data TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String relativePath = values.getAsString(MediaColumns.RELATIVE_PATH);
        relativePath = relativePath.endsWith("/") ? relativePath : relativePath + "/";
        File file = new File(Environment.getExternalStorageDirectory(),
                relativePath + values.getAsString(MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        row.put(MediaColumns.RELATIVE_PATH, relativePath);
        row.put(MediaColumns.DATA, file.getAbsolutePath());
        return ContentUris.withAppendedId(uri, database.insert("files", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            File file = file(uri);
            ContentValues row = new ContentValues(values);
            row.put(MediaColumns.SIZE, file.length());
            row.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000L);
            return database.update("files", row, "_id=?", new String[] { String.valueOf(ContentUris.parseId(uri)) });
        } catch (FileNotFoundException missing) {
            return 0;
        }
    }

    /**
     * The URI is ignored, so any collection URI lists every row, unlike the real media store,
     * which limits rows to the URI's collection or item.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Always null here, while the real media store answers an item's MIME type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Throws, whereas the real media store deletes the row and its file.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("MainActivity deletes no exports.");
    }

    private File file(Uri uri) throws FileNotFoundException {
        try (Cursor cursor = database.query("files", new String[] { MediaColumns.DATA }, "_id=?",
                new String[] { String.valueOf(ContentUris.parseId(uri)) }, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return new File(cursor.getString(0));
        }
    }
}
