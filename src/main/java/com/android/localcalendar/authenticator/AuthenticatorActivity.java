/*
 * Account-creation screen used by the account authenticator: it adds the app's calendar account,
 * returns its name and type to the AccountManager caller, and starts LocalCalendarService.
 * onCreate shows a toast and closes if an account of the type already exists. On API 23 and later
 * it either requests the missing calendar permissions or adds the account at once. The permission
 * result either sends the user to the app's system settings when a denial can no longer be asked
 * again, or adds the account once both permissions are held.
 */
package com.android.localcalendar.authenticator;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.localcalendar.R;
import com.android.localcalendar.preferences.Settings;
import com.android.localcalendar.service.LocalCalendarService;

import java.util.ArrayList;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    /**
     * accMgr, modelName and accountType are set in onCreate and read by addLocalCalendar, so that
     * method must run only after onCreate.
     */
    AccountManager accMgr;
    String modelName;
    String accountType ;
    private static final int REQUEST_CODE_PERMISSIONS = 2;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        modelName = Settings.getInstance(this).getModelName();
        accMgr = AccountManager.get(this);
        // A type passed in the "auth_type" extra wins; the string resource is the fallback when
        // the caller passes none.
        accountType = getIntent().getStringExtra("auth_type");
        if (accountType == null) {
            accountType = this.getResources().getString(R.string.account_type);
        }
        Account[] accounts = accMgr.getAccountsByType(accountType);
        if (accounts.length > 0) {
            Toast.makeText(AuthenticatorActivity.this,
                    R.string.account_existed,
                    Toast.LENGTH_LONG).show();
            finish();
        } else if(isMOrLater()){
            String[] needRequestPerms = missingPermissions();
            if(needRequestPerms.length>0) {
                Log.e("calsetup","AuthenticatorActivity--hasPermission--");

                requestPermissions(needRequestPerms, REQUEST_CODE_PERMISSIONS);
            }else {
                Log.e("calsetup","else--hasPermission--");
                addLocalCalendar();
                finish();
            }
        }
    }

    public  void addLocalCalendar (){
        final Account account = new Account(modelName, accountType);
        accMgr.addAccountExplicitly(account, null, null);
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, account.type);
        // Hands the bundle to AccountAuthenticatorActivity, which delivers it to the
        // AccountManager caller when the activity finishes; the auth token extra carries the
        // account type.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        Intent bIntent = new Intent(AuthenticatorActivity.this, LocalCalendarService.class);
        startService(bIntent);
        finish();
    }

    public  static boolean  isMOrLater() {
        // SDK_INT above 22 (Lollipop MR1) means API 23 or later, where runtime permissions apply;
        // e.g. 23 gives true and 22 gives false.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Returns the ungranted ones of READ_CALENDAR and WRITE_CALENDAR, in that order, as an empty
     * array when both are held.
     */
    private String[] missingPermissions(){
        ArrayList<String> permissions = new ArrayList<String>();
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
        Log.i("calsetup","!onRequestPermissionsResult");
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS: {
                    // This check comes first, so a permanent denial shows the dialog instead of
                    // reaching the grant loop below.
                    if(neverAskHasChecked(permissions,grantResults)){
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.missing_permissions)
                                .setPositiveButton(R.string.turn_on_permission, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(
                                                "android.settings.APPLICATION_DETAILS_SETTINGS");
                                        // The settings screen is launched as a new task, and this
                                        // activity then finishes rather than waiting for the user
                                        // to come back.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.parse("package:"
                                                + getApplicationContext().getPackageName()));
                                        startActivity(intent);
                                        finish();
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
                    }
                    else if (grantResults != null && grantResults.length > 0) {
                        // Any single denial finishes the activity. After a full grant the account
                        // is added, as when the permissions were already held.
                        for (int i = 0; i < grantResults.length; i++) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                finish();
                            }
                        }
                        // Re-reads the live permission state, so a permission held before the
                        // request also counts.
                        if (missingPermissions().length == 0) {
                            addLocalCalendar();
                        }
                    } else {
                        finish();
                        return;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Returns true when some permission was denied and the system would no longer show a rationale
     * for it, as after the user chose not to be asked again. E.g. permissions [READ_CALENDAR,
     * WRITE_CALENDAR] with results [GRANTED, DENIED] and no rationale for WRITE_CALENDAR stop at
     * index 1 with true. It indexes grantResults by the length of permissions, so both arrays must
     * be the same length.
     */
    public boolean neverAskHasChecked(String[] permissions,int[] grantResults ){
        boolean neverAsk = false;
        for(int i=0; i<permissions.length ; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(permissions[i])) {
                neverAsk = true;
                break;
            }
        }
        Log.i("calsetup","neverAsk is : "+neverAsk );
        return neverAsk;
    }
}
