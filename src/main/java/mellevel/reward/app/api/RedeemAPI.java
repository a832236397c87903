/*
 * Builds a redeem request from a type, a mobile number and an amount, and stores the reply's
 * wallet balance as the local wallet amount.
 */
package mellevel.reward.app.api;

import android.content.Context;

import mellevel.reward.app.app.EndPoints;
import mellevel.reward.app.app.MyApplication;

import org.json.JSONObject;

/**
 * Redeems an amount of the wallet; the parsed data holds the server's "message" and the new "wallet".
 */
public class RedeemAPI extends BaseAPI {
    public RedeemAPI(Context context, int type, String mobileNumber, int amount) {
        super(EndPoints.REDEEM_API);
        params.put("type", type + "");
        params.put("mobile_number", mobileNumber);
        // The amount is sent as decimal text, so 50 goes as "50".
        params.put("amount", amount + "");
    }

    @Override
    protected void onData(Object data) {
        // The data is cast to JSONObject. A reply without "wallet" makes optDouble return NaN, and
        // NaN is then stored as the wallet.
        MyApplication.getInstance().getPrefManager().setWalletAmount((float) ((JSONObject) data).optDouble("wallet"));
    }
}
