/*
 * On boot completion, creates this app's calendar account once and starts LocalCalendarService to
 * set up its calendar. It gives up if READ_CALENDAR is not granted or if the shared "account
 * created" flag in Settings is already set. Otherwise it adds an account named by
 * Settings.getModelName(), but only when no account of the configured type exists, and then sets
 * the flag.
 */
package com.android.localcalendar;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.localcalendar.preferences.Settings;
import com.android.localcalendar.service.LocalCalendarService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.e("LocalCalendar", "BootReceiver");
            if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                    Log.e("LocalCalendar", "Check READ_CALENDAR not get ");
                    return;
           }
            // The flag is shared with PermissionControlActivity, so whichever path runs first
            // keeps this one from repeating the work.
            if (Settings.getInstance(context).accountHasCreated()) {
                Log.e("LocalCalendar", "accountHasCreated ");
                return ;
            }
            Log.e("LocalCalendar", "onReceive2");
            String  modelName = Settings.getInstance(context).getModelName();
            AccountManager accMgr = AccountManager.get(context);
            String accountType = context.getResources().getString(R.string.account_type);
            Account[] accounts = accMgr.getAccountsByType(accountType);
            // When an account of this type already exists the flag stays unset here, so these
            // checks run again on the next boot.
            if (accounts.length <= 0) {
                final Account account = new Account(modelName, accountType);
                accMgr.addAccountExplicitly(account, null, null);
                Intent bIntent = new Intent(context, LocalCalendarService.class);
                context.startService(bIntent);
                Settings.getInstance(context).setAccountCreated();
            }
         }
    }
}
