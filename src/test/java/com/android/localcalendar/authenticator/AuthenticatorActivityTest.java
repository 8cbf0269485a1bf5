/*
 * Tests AuthenticatorActivity as reached through the account manager's add-account path.
 * addAccount() finds the authenticator service by its bind action, calls addAccount on its binder,
 * keeps the returned bundle in result and starts AuthenticatorActivity from the KEY_INTENT intent
 * inside it. The same response object rides in that intent, so the activity's own onResult later
 * overwrites result with the account name and type that assertAccountAddedAndReturned reads.
 * Cases: both permissions held, an account already present, permissions requested then granted,
 * and denial with and without the rationale flag.
 */
package com.android.localcalendar.authenticator;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.android.localcalendar.BootReceiverTest;
import com.android.localcalendar.R;
import com.android.localcalendar.service.LocalCalendarService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {
    private static final String[] CALENDAR =
            {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private Application app;
    /**
     * Written only by the response callback: first the bundle holding KEY_INTENT, later the
     * activity's reply with the account name and type.
     */
    private Bundle result;

    @Before
    public void setUp() throws Exception {
        BootReceiverTest.resetSettings();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The host's part of "Add account": binds the authenticator that the manifest declares, calls
     * its addAccount and starts the activity of the intent that it returns.
     */
    @SuppressWarnings("unchecked")
    private AuthenticatorActivity addAccount() throws Exception {
        // The binder of AbstractAccountAuthenticator checks that its caller holds ACCOUNT_MANAGER,
        // so the direct call below needs this grant.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage(app.getPackageName());
        // Resolving by action and package finds the service that the manifest declares, so the
        // test goes through that declaration rather than a class named here.
        String name = app.getPackageManager().resolveService(bind, 0).serviceInfo.name;
        Service service = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(name), bind).create().get();
        // asInterface on an in-process binder returns the stub itself, so the call and its
        // onResult run synchronously and result is set before it is read below.
        IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(
                new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle value) {
                        result = value;
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                }, BootReceiverTest.TYPE, null, null, new Bundle());
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        // setup() runs create, start and resume, so by the time the activity is returned it has
        // already acted on the permissions it finds.
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    private Account[] accounts() {
        return AccountManager.get(app).getAccountsByType(BootReceiverTest.TYPE);
    }

    private void assertAccountAddedAndReturned() {
        assertArrayEquals(new Account[] {new Account(Build.MODEL, BootReceiverTest.TYPE)},
                accounts());
        assertEquals(Build.MODEL, result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(BootReceiverTest.TYPE, result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(LocalCalendarService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withBothPermissionsAddsAccountAndReturnsIt() throws Exception {
        shadowOf(app).grantPermissions(CALENDAR);
        assertTrue(addAccount().isFinishing());
        assertAccountAddedAndReturned();
    }

    @Test
    public void refusesSecondAccount() throws Exception {
        shadowOf(app).grantPermissions(CALENDAR);
        AccountManager.get(app).addAccountExplicitly(
                new Account("old", BootReceiverTest.TYPE), null, null);
        assertTrue(addAccount().isFinishing());
        // An existing account of the type is refused with the account_existed toast, and the count
        // stays at one.
        assertEquals(app.getString(R.string.account_existed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, accounts().length);
    }

    @Test
    public void asksForPermissionsAndAddsAccountAfterGrant() throws Exception {
        AuthenticatorActivity activity = addAccount();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With nothing granted, both permissions are asked for, in this order.
        assertArrayEquals(CALENDAR, request.requestedPermissions);
        shadowOf(app).grantPermissions(CALENDAR);
        activity.onRequestPermissionsResult(request.requestCode, CALENDAR,
                new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertAccountAddedAndReturned();
    }

    @Test
    public void denialFinishesAndNeverAskOffersAppSettings() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_CALENDAR, true);
        AuthenticatorActivity activity = addAccount();
        // Request code 2 is written out rather than read from the request. The results deny
        // READ_CALENDAR and grant WRITE_CALENDAR, since 0 is PERMISSION_GRANTED; with the
        // rationale flag true, this denial only finishes the activity.
        activity.onRequestPermissionsResult(2, CALENDAR, new int[] {PERMISSION_DENIED, 0});
        assertTrue(activity.isFinishing());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_CALENDAR, false);
        activity = addAccount();
        activity.onRequestPermissionsResult(2, CALENDAR, new int[] {PERMISSION_DENIED, 0});
        // With the rationale flag false, the same denial shows a missing_permissions dialog, and
        // its positive button opens the app's details page in system settings.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.missing_permissions),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's queued work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.android.localcalendar", settings.getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(0, accounts().length);
    }
}
