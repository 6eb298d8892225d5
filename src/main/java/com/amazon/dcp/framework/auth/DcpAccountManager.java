/*
 * Reads the signed-in account and its OAuth token from AccountManager. Both public methods start
 * from getSignedInAccount. getToken turns every failure into an IOException; HttpResponseException
 * is an IOException, so the 401 cases reach callers through the same throws clause.
 */
package com.amazon.dcp.framework.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.google.inject.Inject;

import java.io.IOException;

import org.apache.http.client.HttpResponseException;

/**
 * The signed-in account of the host, read from Android's AccountManager: the first account
 * (of any type) is the signed-in one, and its name is the account id.
 */
public class DcpAccountManager {
    /**
     * The auth token type under which the account's OAuth access token is kept.
     */
    public static final String AUTH_TOKEN_TYPE = "oauth_access_token";

    /**
     * Bound to the injected Context, once per instance.
     */
    private final AccountManager mAccountManager;

    @Inject
    public DcpAccountManager(final Context context) {
        mAccountManager = AccountManager.get(context);
    }

    /**
     * @return the id of the signed-in account, or null when no account is signed in.
     */
    public String getAccount() {
        final Account account = getSignedInAccount();
        return account == null ? null : account.name;
    }

    /**
     * Gets the signed-in account's access token. Blocks; call off the main thread.
     * @return the access token.
     * @throws HttpResponseException with status 401 when no account is signed in or it has no token.
     * @throws IOException when the authenticator fails or the request is canceled.
     */
    public String getToken() throws IOException {
        final Account account = getSignedInAccount();
        if (account == null) {
            throw new HttpResponseException(401, "No account is signed in");
        }
        final String token;
        try {
            // Blocks until the authenticator answers. With notifyAuthFailure true, an account that
            // needs user input gets a notification and the call returns null.
            token = mAccountManager.blockingGetAuthToken(account, AUTH_TOKEN_TYPE, true);
        } catch (OperationCanceledException e) {
            throw new IOException("Getting the auth token was canceled", e);
        } catch (AuthenticatorException e) {
            throw new IOException("The authenticator failed to give an auth token", e);
        }
        // That null result is reported as 401, like a missing account.
        if (token == null) {
            throw new HttpResponseException(401, "No auth token for the signed-in account");
        }
        return token;
    }

    private Account getSignedInAccount() {
        final Account[] accounts = mAccountManager.getAccounts();
        // The order is AccountManager's: with several accounts of any type, the first one listed
        // counts.
        return accounts.length == 0 ? null : accounts[0];
    }
}
