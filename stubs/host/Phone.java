/*
 * Unlike a phone, answers only the launcher activity's last permission request and runs started
 * services at once, in start order, including any started while the loop runs.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;

import com.android.providers.calendar.CalendarProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start: not a test. It plays the phone's part at first use on Robolectric, the app's host
 * here: boots, opens the launcher activity, grants what it asks for, runs the services that the
 * app started, then prints every account and every calendar row. Run: mvn -q test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test
    @SuppressWarnings("unchecked")
    public void firstUse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                launch.getComponent().getClassName()), launch).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Every requested permission is granted with no choice, where a phone would show the
            // permission dialog to the user.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode,
                    request.requestedPermissions, granted);
        }
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService((Class<? extends Service>) Class.forName(
                    start.getComponent().getClassName()), start).create().startCommand(0, 1);
        }

        for (Account account : AccountManager.get(app).getAccounts()) {
            System.out.println("account: " + account.name + ", " + account.type);
        }
        try (Cursor c = app.getContentResolver().query(Calendars.CONTENT_URI, new String[] {
                Calendars._ID, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE,
                Calendars.CALENDAR_DISPLAY_NAME}, null, null, null)) {
            while (c.moveToNext()) {
                System.out.println("calendar: " + c.getString(0) + ", " + c.getString(1) + ", "
                        + c.getString(2) + ", " + c.getString(3));
            }
        }
    }
}
