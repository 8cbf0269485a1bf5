/*
 * Answers the account manager for the local calendar account type without creating accounts
 * itself. addAccount replies with a bundle that holds an explicit intent for
 * AuthenticatorActivity. That activity, started from the intent, does the work and reports back
 * through the response object carried inside the intent. Every other operation returns null, and
 * the constructor keeps its context only to build that intent.
 */
package com.android.localcalendar.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Authenticator of the local calendar account type. Adding an account is left to
 * AuthenticatorActivity; the account has no credentials, features or tokens.
 */
public class Authenticator extends AbstractAccountAuthenticator {
    /**
     * Used only as the package context of the explicit intent built in addAccount.
     */
    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        // The caller's response travels with the intent so the activity can reply to whoever
        // asked. The "auth_type" extra carries the account type, and authTokenType,
        // requiredFeatures and options are not passed on.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("auth_type", accountType);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        return null;
    }
}
