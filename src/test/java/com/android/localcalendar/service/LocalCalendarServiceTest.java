/*
 * Tests LocalCalendarService against the stub CalendarProvider, with both calendar permissions
 * granted and Settings reset. bootAndRunService sends the boot broadcast, takes the service intent
 * the boot left and runs it through create and startCommand. Cases: a fresh owner-level calendar
 * for the Build.MODEL account, creation when nothing has built Settings, adoption of a row named
 * "PC Sync" of type "LOCAL", and an existing calendar of the account left as it is.
 */
package com.android.localcalendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;

import com.android.localcalendar.BootReceiverTest;
import com.android.providers.calendar.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalCalendarServiceTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        BootReceiverTest.resetSettings();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Without this registration the resolver has no provider for the calendar authority.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // Boot starts the service only with READ_CALENDAR held, as BootReceiverTest shows, and the
        // service writes calendar rows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
    }

    private long insertCalendar(String accountName, String accountType) {
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, accountName);
        values.put(Calendars.ACCOUNT_TYPE, accountType);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, accountName);
        // Returns the row id parsed from the URI the provider gives back.
        return ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, values));
    }

    /** Boots as the phone does, then creates and starts the service that the boot asked for. */
    private LocalCalendarService bootAndRunService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1.
        return Robolectric.buildService(LocalCalendarService.class, started)
                .create().startCommand(0, 1).get();
    }

    private Cursor calendars() {
        return resolver.query(Calendars.CONTENT_URI, null, null, null, null);
    }

    @Test
    public void createsCalendarOwnedByAccountAndStops() {
        LocalCalendarService service = bootAndRunService();
        try (Cursor c = calendars()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(Build.MODEL, c.getString(c.getColumnIndex(Calendars.ACCOUNT_NAME)));
            assertEquals(BootReceiverTest.TYPE,
                    c.getString(c.getColumnIndex(Calendars.ACCOUNT_TYPE)));
            assertEquals(Build.MODEL,
                    c.getString(c.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME)));
            assertEquals(Calendars.CAL_ACCESS_OWNER,
                    c.getInt(c.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL)));
        }
        // The calendar is already there before this idle, so it is written inside startCommand;
        // the stop shows only after the handler's looper runs its queued messages.
        shadowOf(service.myHandler.getLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void createsCalendarWhenStartedWithoutSettingsInProcess() {
        // The system may start the service in a new process where nothing has built Settings.
        Robolectric.buildService(LocalCalendarService.class).create().startCommand(0, 1);
        try (Cursor c = calendars()) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void adoptsPcSyncCalendar() {
        // A "PC Sync" row of type "LOCAL" must come out with the same id and with the account's
        // name and type, so it is changed in place, not copied.
        long id = insertCalendar("PC Sync", "LOCAL");
        bootAndRunService();
        try (Cursor c = calendars()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(id, c.getLong(c.getColumnIndex(Calendars._ID)));
            assertEquals(Build.MODEL, c.getString(c.getColumnIndex(Calendars.ACCOUNT_NAME)));
            assertEquals(BootReceiverTest.TYPE,
                    c.getString(c.getColumnIndex(Calendars.ACCOUNT_TYPE)));
        }
    }

    @Test
    public void leavesExistingCalendarOfAccountAlone() {
        long id = insertCalendar(Build.MODEL, BootReceiverTest.TYPE);
        bootAndRunService();
        try (Cursor c = calendars()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(id, c.getLong(c.getColumnIndex(Calendars._ID)));
            // insertCalendar set no access level, so null here shows the service left this row
            // untouched.
            assertNull(c.getString(c.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL)));
        }
    }
}
