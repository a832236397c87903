/*
 * Bound service that hands AccountManager the binder of a new AccountAuthenticator, creating a
 * fresh authenticator on every onBind call.
 */
package mellevel.reward.app.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
