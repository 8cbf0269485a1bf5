/*
 * Tests what PermissionControlActivity does when opened, with the Settings singleton reset before
 * each test. With both calendar permissions it adds the Build.MODEL account, starts
 * LocalCalendarService, sets the created flag and finishes at once. With only READ_CALENDAR it
 * asks for WRITE_CALENDAR alone and adds the account only after a result that grants it; a denial
 * finishes with no account.
 */
package com.android.localcalendar;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Build;

import com.android.localcalendar.preferences.Settings;
import com.android.localcalendar.service.LocalCalendarService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionControlActivityTest {
    /**
     * Both calendar permissions; holding this pair is what lets the activity skip its request.
     */
    private static final String[] CALENDAR =
            {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private Application app;

    @Before
    public void setUp() throws Exception {
        BootReceiverTest.resetSettings();
        app = RuntimeEnvironment.getApplication();
    }

    private Account[] accounts() {
        return AccountManager.get(app).getAccountsByType(BootReceiverTest.TYPE);
    }

    @Test
    public void withBothPermissionsAddsAccountAndStartsService() {
        shadowOf(app).grantPermissions(CALENDAR);
        PermissionControlActivity activity =
                Robolectric.setupActivity(PermissionControlActivity.class);
        assertArrayEquals(new Account[] {new Account(Build.MODEL, BootReceiverTest.TYPE)},
                accounts());
        assertEquals(LocalCalendarService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(Settings.getInstance(app).accountHasCreated());
    }

    @Test
    public void asksForMissingPermissionsAndAddsAccountOnlyAfterGrant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        PermissionControlActivity activity =
                Robolectric.setupActivity(PermissionControlActivity.class);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_CALENDAR},
                request.requestedPermissions);
        // The flag is already set while the request is pending and no account exists, so the flag
        // does not prove that an account was added.
        assertTrue(Settings.getInstance(app).accountHasCreated());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PERMISSION_DENIED});
        assertEquals(0, accounts().length);
        assertTrue(activity.isFinishing());

        // A new activity is opened while WRITE_CALENDAR is still missing, and both permissions are
        // granted in the shadow before its result arrives. The first request's code is reused
        // here, so this relies on the activity asking with the same code each time.
        activity = Robolectric.setupActivity(PermissionControlActivity.class);
        shadowOf(app).grantPermissions(CALENDAR);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PERMISSION_GRANTED});
        assertEquals(1, accounts().length);
    }
}
