/*
 * Builds a sign-in request for a mobile number, and sends a referrer code only when one is given.
 */
package mellevel.reward.app.api;

import android.text.TextUtils;

import mellevel.reward.app.app.EndPoints;

/**
 * Signs a mobile number in; the parsed data holds the account's "token" and "referral_code".
 */
public class RegisterAPI extends BaseAPI {
    public RegisterAPI(String mobileNumber, String referrerCode) {
        super(EndPoints.REGISTER_API);
        params.put("mobile_number", mobileNumber);
        // TextUtils.isEmpty is true for null and for an empty string, so both leave the
        // referrer_code parameter out.
        if (!TextUtils.isEmpty(referrerCode)) {
            params.put("referrer_code", referrerCode);
        }
    }
}
