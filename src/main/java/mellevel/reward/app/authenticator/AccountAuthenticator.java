/*
 * Plugs the app into Android's AccountManager as an account authenticator, reached through the
 * binder that AuthenticatorService returns. Adding an account answers with an intent for
 * LoginActivity. A token request returns the token AccountManager already holds for the account
 * and token type, or else the same login intent carrying the caller's response so the login screen
 * can report back. Every other operation returns null.
 */
package mellevel.reward.app.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mellevel.reward.app.activity.LoginActivity;

public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Context used to build the LoginActivity intents and to reach AccountManager;
     * AuthenticatorService passes itself here.
     */
    Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        final Intent intent = new Intent(context, LoginActivity.class);

        Bundle result = new Bundle();
        // Returning KEY_INTENT instead of account data tells AccountManager to start LoginActivity
        // so the user can sign in; no account is created in this method.
        result.putParcelable(AccountManager.KEY_INTENT, intent);

        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // peekAuthToken only reads the token AccountManager already stores and makes no network
        // call, so null means no token is stored for this account and token type.
        String authToken = AccountManager.get(context).peekAuthToken(account, authTokenType);
        if (authToken != null) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }
        // No cached token: the user needs to log in again
        final Intent intent = new Intent(context, LoginActivity.class);
        // Passing the response lets LoginActivity deliver the result to the original getAuthToken
        // caller once login finishes.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }
}
