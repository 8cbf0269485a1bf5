/*
 * Makes sure the calendar provider holds a calendar owned by the app's account, and does all of
 * that work in onCreate. The account is named by Settings.getModelName() and has the fixed type
 * com.android.localcalendar. If that account has no calendar yet, an existing "PC Sync" calendar
 * of type LOCAL is moved onto the account; if there is none, a new calendar is inserted. Each
 * start command is posted to a background handler that only calls stopSelf with its start id.
 */
package com.android.localcalendar.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract.Calendars;
import android.text.format.Time;
import android.util.Log;

import com.android.localcalendar.preferences.Settings;

public class LocalCalendarService extends Service {

    private static final String TAG = "LocalCalendarService";
    private static final boolean VDBG = Log.isLoggable(TAG, Log.VERBOSE);
    private Looper looper;
    MyHandler myHandler;
    private Context context;
    String strModelName;
    String strAccountType = "com.android.localcalendar";
    Account account;
    String calendarTypeMode;
    String calendarType;
    String insertid;
    private static String calendarURL = "content://com.android.calendar/calendars";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Built here, once the service has a context: Settings may not exist yet in this process.
        strModelName = Settings.getInstance(context).getModelName();
        account = new Account(strModelName, strAccountType);
        HandlerThread thread = new HandlerThread("MessageThread");
        thread.start();
        looper = thread.getLooper();
        myHandler = new MyHandler(looper);
        // calendarType() returns the account type when a matching calendar exists and null
        // otherwise, so a non-null value here means the account already has its calendar and
        // nothing more is done.
        calendarTypeMode = calendarType(account.name, account.type);
        Log.d(TAG, "calendarTypeMode==" + calendarTypeMode);
        calendarType = calendarType("PC Sync", "LOCAL");
        if (VDBG) {
            Log.d(TAG, "calendarType======" + calendarType);
        }
        if (calendarTypeMode != null && !"".equals(calendarTypeMode)) {

        } else {
            if (calendarType != null && !"".equals(calendarType)) {
                // calendarType() can only return the type it was asked for, so this is true
                // whenever the PC Sync lookup found a row.
                if (calendarType.equals("LOCAL")) {
                    String pcsyncID = calendarID("PC Sync", "LOCAL");
                    // The update is addressed with the PC Sync account on the sync-adapter URI and
                    // changes that row's account name and type, so the existing calendar becomes
                    // this account's instead of a second one being created.
                    updateCalendar("PC Sync", "LOCAL", account, pcsyncID);
                    insertid = calendarID(account.name, account.type);
                    if (VDBG) {
                        Log.d(TAG, "insertid=" + insertid);
                    }
                }
            } else {
                createCalendar(context, account);
                insertid = calendarID(account.name, account.type);
                if (VDBG) {
                    Log.d(TAG, "insertid" + insertid);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not recreate the service after killing it
        // while no start is pending.
        Message msg = myHandler.obtainMessage();
        msg.arg1 = startId;
        msg.what = 0;
        myHandler.sendMessage(msg);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each onCreate starts its own handler thread, so it ends with the service.
        looper.quit();
        super.onDestroy();
    }

    public long createCalendar(final Context context, final Account account) {

        final ContentResolver contentResolver = context.getContentResolver();
        final ContentValues cv = new ContentValues();
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, account.name);
        cv.put(Calendars.ACCOUNT_NAME, account.name);
        cv.put(Calendars.ACCOUNT_TYPE, account.type);
        cv.put(Calendars.SYNC_EVENTS, 1);
        cv.put(Calendars._SYNC_ID, 123456789);
        cv.put(Calendars.VISIBLE, 1);
        cv.put(Calendars.CAN_ORGANIZER_RESPOND, 0);
        cv.put(Calendars.CAN_MODIFY_TIME_ZONE, 0);
        cv.put(Calendars.MAX_REMINDERS, 1);
        cv.put(Calendars.ALLOWED_REMINDERS, "0,1");
        cv.put(Calendars.ALLOWED_ATTENDEE_TYPES, "0,1,2");
        cv.put(Calendars.ALLOWED_AVAILABILITY, "0,1,2");
        cv.put(Calendars.CALENDAR_COLOR, "-9215145");
        cv.put(Calendars.CALENDAR_TIME_ZONE, Time.getCurrentTimezone());
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        cv.put(Calendars.OWNER_ACCOUNT, account.name);
        Uri result = null;
        try {
            result = contentResolver.insert(
                    asSyncAdapter(Calendars.CONTENT_URI, account.name, account.type),
                    cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long id = -1;
        if (result != null) {
            id = Long.parseLong(result.getPathSegments().get(1));
        }
        return id;
    }

    static Uri asSyncAdapter(Uri uri, String account, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
    }

    /**
     * Looks up the id of the calendar belonging to the given account.
     * @return the calendar id, or null if none matches
     */
    private String calendarID(String accountName, String accountType) {
        // Scans every calendar row for an exact match on account name and type, and returns that
        // row's _id as a string; the cursor is closed on both the match and the no-match path. An
        // empty cursor is already after-last once moveToFirst() runs, so the loop is skipped and
        // null is returned.
        String calendarId = null;
        Uri calendarsUri = Uri.parse(calendarURL);
        Cursor userCursor = getContentResolver().query(calendarsUri, null, null, null, null);
        if (userCursor != null) {
            userCursor.moveToFirst();
            while (!userCursor.isAfterLast()) {
                String oldaccountname = userCursor.getString(userCursor
                        .getColumnIndex("ACCOUNT_NAME"));
                String oldaccounttype = userCursor.getString(userCursor
                        .getColumnIndex("ACCOUNT_TYPE"));
                if (oldaccountname.equals(accountName) && oldaccounttype.equals(accountType)) {
                    calendarId = userCursor.getString(userCursor.getColumnIndex("_id"));
                    userCursor.close();
                    return calendarId;
                }
                userCursor.moveToNext();
            }
            userCursor.close();
        }
        return null;
    }

    /**
     * Same scan as calendarID(), but returns the matched row's account type, which equals the
     * accountType argument, so the result only tells whether a match exists.
     */
    private String calendarType(String accountName, String accountType) {
        String calendarType = null;
        Uri calendarsUri = Uri.parse(calendarURL);
        Cursor userCursor = getContentResolver().query(calendarsUri, null, null, null, null);
        if (userCursor != null) {
            userCursor.moveToFirst();
            while (!userCursor.isAfterLast()) {
                String oldaccountname = userCursor.getString(userCursor
                        .getColumnIndex("ACCOUNT_NAME"));
                String oldaccounttype = userCursor.getString(
                        userCursor.getColumnIndex("ACCOUNT_TYPE"));
                if (oldaccountname.equals(accountName) && oldaccounttype.equals(accountType)) {
                    calendarType = oldaccounttype;
                    userCursor.close();
                    return calendarType;
                }
                userCursor.moveToNext();
            }
            userCursor.close();
        }
        return null;
    }

    /**
     * Rewrites the row whose _id is pcSyncID with the new account's name, type and owner, plus the
     * same calendar settings createCalendar() uses. The URI names the old account because the row
     * still belongs to it when the update is made.
     */
    public void updateCalendar(String oldAccountName, String oldAccountType,
            Account newAccount, String pcSyncID) {
        final ContentValues cv = new ContentValues();
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, newAccount.name);
        cv.put(Calendars.ACCOUNT_NAME, newAccount.name);
        cv.put(Calendars.ACCOUNT_TYPE, newAccount.type);
        cv.put(Calendars.SYNC_EVENTS, 1);
        cv.put(Calendars._SYNC_ID, 123456789);
        cv.put(Calendars.VISIBLE, 1);
        cv.put(Calendars.CAN_ORGANIZER_RESPOND, 0);
        cv.put(Calendars.CAN_MODIFY_TIME_ZONE, 0);
        cv.put(Calendars.MAX_REMINDERS, 1);
        cv.put(Calendars.ALLOWED_REMINDERS, "0,1");
        cv.put(Calendars.ALLOWED_ATTENDEE_TYPES, "0,1,2");
        cv.put(Calendars.ALLOWED_AVAILABILITY, "0,1,2");
        cv.put(Calendars.CALENDAR_COLOR, "-9215145");
        cv.put(Calendars.CALENDAR_TIME_ZONE, Time.getCurrentTimezone());
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        cv.put(Calendars.OWNER_ACCOUNT, newAccount.name);
        Log.d(TAG, "Calendars._ID_id="
                + pcSyncID);
        getContentResolver().update(
                asSyncAdapter(Calendars.CONTENT_URI, oldAccountName, oldAccountType), cv,
                "_id=" + pcSyncID, null);
    }

    class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // stopSelf(startId) stops the service only if no later start has arrived, so a newer
            // start keeps it alive until its own message is handled.
            stopSelf(msg.arg1);
        }
    }

}
