/*
 * Stand-in for the system's media provider (authority "media"), its audio table alone: the rows
 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI names, kept in memory. It answers insert, and query,
 * update and delete on one row (.../media/<id>) or on the rows a selection "column = ?" picks.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class MediaProvider extends ContentProvider {
    private static final String[] COLUMNS = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID };

    private final TreeMap<Long, ContentValues> mRows = new TreeMap<Long, ContentValues>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The rows the uri names (one row, or the table) that the selection, if any, picks. */
    private List<ContentValues> select(Uri uri, String selection, String[] selectionArgs) {
        boolean oneRow = uri.getPathSegments().size() > 3;
        // Only a selection of one column before '=', with its value in selectionArgs[0] compared
        // as a string, is understood here; the system provider takes any SQL where clause.
        String column = selection == null ? null : selection.substring(0, selection.indexOf('=')).trim();
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (ContentValues row : mRows.values()) {
            if ((!oneRow || row.getAsLong(MediaStore.Audio.Media._ID) == ContentUris.parseId(uri))
                    && (column == null || selectionArgs[0].equals(row.getAsString(column)))) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.Audio.Media._ID, mNextId);
        mRows.put(mNextId, row);
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mNextId++);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : select(uri, selection, selectionArgs)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(uri, selection, selectionArgs);
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(uri, selection, selectionArgs);
        for (ContentValues row : rows) {
            mRows.remove(row.getAsLong(MediaStore.Audio.Media._ID));
        }
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        // Null for every uri, where the system provider reports the MIME type of its audio uris.
        return null;
    }
}
