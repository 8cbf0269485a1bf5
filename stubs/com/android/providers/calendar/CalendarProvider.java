/*
 * Keeps one in-memory SQLite calendars table and ignores the uri argument throughout, so unlike
 * the system calendar provider it does not tell row URIs or other tables apart.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;

/**
 * Stand-in for the system's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: the calendars table on SQLite, with query, insert and update. Register it with
 * Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
 */
public class CalendarProvider extends ContentProvider {
    private static final String TABLE = "Calendars";
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (" + Calendars._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + String.join(", ", Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME,
                        Calendars.ACCOUNT_TYPE, Calendars.SYNC_EVENTS, Calendars._SYNC_ID,
                        Calendars.VISIBLE, Calendars.CAN_ORGANIZER_RESPOND,
                        Calendars.CAN_MODIFY_TIME_ZONE, Calendars.MAX_REMINDERS,
                        Calendars.ALLOWED_REMINDERS, Calendars.ALLOWED_ATTENDEE_TYPES,
                        Calendars.ALLOWED_AVAILABILITY, Calendars.CALENDAR_COLOR,
                        Calendars.CALENDAR_TIME_ZONE, Calendars.CALENDAR_ACCESS_LEVEL,
                        Calendars.OWNER_ACCOUNT) + ")");
        return true;
    }

    /**
     * The rows are copied into a MatrixCursor, which finds columns ignoring case, as the cursor
     * from the real provider in another process does.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        try (Cursor rows = mDb.query(TABLE, projection, selection, selectionArgs, null, null,
                sortOrder)) {
            MatrixCursor result = new MatrixCursor(rows.getColumnNames());
            while (rows.moveToNext()) {
                Object[] row = new Object[rows.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rows.getString(i);
                }
                result.addRow(row);
            }
            return result;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(Calendars.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0, whereas the system calendar provider removes the matching
        // rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
