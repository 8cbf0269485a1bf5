/*
 * Checks what a boot-completed broadcast does on Robolectric. Each test first clears the Settings
 * singleton; boot() then sends the broadcast, drains the main looper and returns the accounts of
 * the app's type. With READ_CALENDAR and no earlier account or flag, boot gives one account named
 * Build.MODEL, a start of LocalCalendarService and the created flag. Without the permission it
 * gives none of these, and with the flag or an existing account it adds no account.
 */
package com.android.localcalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.android.localcalendar.preferences.Settings;
import com.android.localcalendar.service.LocalCalendarService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    /**
     * Account type of the app; the other test classes read it from here.
     */
    public static final String TYPE = "com.android.localcalendar";

    private Application app;

    /** Settings keeps its first context across tests; each test starts from a fresh one. */
    public static void resetSettings() throws Exception {
        // Nulling the static sMe makes the next getInstance build a fresh Settings on the current
        // test's application; the other test classes call this from their setUp as well.
        java.lang.reflect.Field me = Settings.class.getDeclaredField("sMe");
        me.setAccessible(true);
        me.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetSettings();
        app = RuntimeEnvironment.getApplication();
    }

    private Account[] boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the receiver has run only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        return AccountManager.get(app).getAccountsByType(TYPE);
    }

    @Test
    public void bootAddsAccountStartsServiceAndSetsFlag() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        assertArrayEquals(new Account[] {new Account(Build.MODEL, TYPE)}, boot());
        assertEquals(LocalCalendarService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(new Settings(app).accountHasCreated());
    }

    @Test
    public void bootWithoutReadCalendarDoesNothing() {
        assertEquals(0, boot().length);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(Settings.getInstance(app).accountHasCreated());
    }

    @Test
    public void bootWithFlagSetOrAccountThereAddsNone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The flag alone blocks the account, even though no account of the type exists.
        Settings.getInstance(app).setAccountCreated();
        assertEquals(0, boot().length);

        // Clearing the preferences drops the flag, so the second boot is blocked by the existing
        // account alone, and the flag stays unset afterwards.
        app.getSharedPreferences(Settings.SHARED_PREFS_NAME, 0).edit().clear().commit();
        Account old = new Account("old", TYPE);
        AccountManager.get(app).addAccountExplicitly(old, null, null);
        assertArrayEquals(new Account[] {old}, boot());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(Settings.getInstance(app).accountHasCreated());
    }
}
