/*
 * Wraps AccountManager for accounts of ACCOUNT_TYPE. It finds the first such account, adds one
 * with a stored token, and reads that token back without prompting.
 */
package mellevel.reward.app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The app's single account, and the token the backend gave it at register.
 */
public class AccountUtil {
    /**
     * The same type as res/xml/authenticator.xml.
     */
    public static final String ACCOUNT_TYPE = "mellevel.reward.app";
    public static final String AUTH_TOKEN_TYPE = "full_access";

    private final AccountManager accountManager;

    public AccountUtil(Context context) {
        accountManager = AccountManager.get(context);
    }

    public boolean hasAccount() {
        return getAccount() != null;
    }

    public Account getAccount() {
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        // With several accounts the first one returned is used. With none the result is null.
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * The token is cached where AccountAuthenticator.getAuthToken peeks for it.
     */
    public Account addAccount(String name, String token) {
        Account account = new Account(name, ACCOUNT_TYPE);
        // The account gets no password and no user data. The token is stored separately under
        // AUTH_TOKEN_TYPE.
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, token);
        return account;
    }

    public String getToken() {
        Account account = getAccount();
        // peekAuthToken returns only what is cached and never starts the authenticator. So null
        // means there is no account or no token set.
        return account == null ? null : accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);
    }
}
