/*
 * Requests the calendar read and write permissions if any are missing, and once both are held adds
 * the app's account, named by Settings.getModelName(), and starts LocalCalendarService. onCreate
 * either requests permissions or adds the account directly. In both cases it sets the shared
 * "account created" flag before returning, without waiting for the permission answer.
 * onRequestPermissionsResult re-checks with missingPermissions() and adds the account only when
 * nothing is still missing.
 */
package com.android.localcalendar;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.localcalendar.preferences.Settings;
import com.android.localcalendar.service.LocalCalendarService;

import java.util.ArrayList;

public class PermissionControlActivity extends Activity {

    private static final int REQUEST_CODE_PERMISSIONS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] needRequestPerms = missingPermissions();
        if(needRequestPerms.length>0) {
            Log.e("calsetup","PermissionControlActivity--hasPermission--");
            requestPermissions(needRequestPerms, REQUEST_CODE_PERMISSIONS);
        }else {
            Log.e("calsetup","else--addLocalCalendar--");
            addLocalCalendar();
        }
        Log.e("calsetup","only one time");
        // This runs right after requestPermissions() returns, and that call does not wait for the
        // user, so the flag is set even if the request is later denied.
        Settings.getInstance(PermissionControlActivity.this).setAccountCreated();
        Log.e("calsetup","PermissionControlActivity exit");
    }

   /**
    * addAccountExplicitly returns false rather than throwing when the account already exists; the
    * service is started either way and the activity finishes.
    */
   public void addLocalCalendar(){
       String  modelName = Settings.getInstance(PermissionControlActivity.this).getModelName();
       AccountManager accMgr = AccountManager.get(this);
       String accountType = this.getResources().getString(
               R.string.account_type);
       final Account account = new Account(modelName, accountType);
       accMgr.addAccountExplicitly(account, null, null);
       Log.e("calsetup","onReceive4");
       Intent bIntent = new Intent(PermissionControlActivity.this, LocalCalendarService.class);
       startService(bIntent);
       finish();
    }

    /**
     * Returns only the permissions not yet granted, READ_CALENDAR before WRITE_CALENDAR, so the
     * array has 0 to 2 entries; an empty array means both are held.
     */
    private String[] missingPermissions(){
        ArrayList<String> permissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CALENDAR);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_CALENDAR);
        }
        String[] needRequestPerms = new String[permissions.size()];
        for(int i=0; i < permissions.size() ; i++ ){
            needRequestPerms[i] = permissions.get(i);
        }
        return  needRequestPerms;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS: {
                if (grantResults != null && grantResults.length > 0) {
                    // finish() only marks the activity to close, so after a denial the loop and
                    // the re-check below still run.
                    for(int i=0;i<grantResults.length;i++ ){
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            Log.e("calsetup","REQUEST_CODE_PERMISSIONS--hasPermission--");
                        } else {
                            Log.e("calsetup","REQUEST_CODE_PERMISSIONS  else");
                            finish();
                        }
                    }
                    // Re-checking the live state rather than the result array also counts
                    // permissions held before the request; e.g. READ_CALENDAR already held and
                    // WRITE_CALENDAR just granted gives length 0.
                    String[] needRequestPerms = missingPermissions();
                    Log.e("calsetup","needRequestPerms"+needRequestPerms.length);
                    if(needRequestPerms.length == 0) {
                        addLocalCalendar();
                        finish();
                    }
                    break;
                }
                // No results: finish and fall through to the default handling
                finish();
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
