/*
 * Runs background requests from intents. The only action handled sends the messaging token from
 * EXTRA_TOKEN to the register-token endpoint.
 */
package mellevel.reward.app.service;

import android.app.IntentService;
import android.content.Intent;

import mellevel.reward.app.api.BaseAPI;
import mellevel.reward.app.app.EndPoints;

/**
 * Sends requests that are started without a screen. ACTION_REGISTER_GCM sends the messaging token.
 */
public class APIService extends IntentService {
    public static final String ACTION_REGISTER_GCM = "mellevel.reward.app.service.action.registergcm";
    public static final String EXTRA_TOKEN = "mellevel.reward.app.service.extra.token";

    public APIService() {
        super("APIService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored. IntentService calls this on its worker
        // thread, one intent at a time.
        if (intent != null && ACTION_REGISTER_GCM.equals(intent.getAction())) {
            BaseAPI api = new BaseAPI(EndPoints.REGISTER_GCM_TOKEN);
            // getStringExtra gives null when the intent carries no EXTRA_TOKEN, so a null token is
            // sent in that case.
            api.params.put("token", intent.getStringExtra(EXTRA_TOKEN));
            api.call();
        }
    }
}
