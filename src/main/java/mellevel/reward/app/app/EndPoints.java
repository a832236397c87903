/*
 * Builds every backend URL by string concatenation from one base, so each endpoint is the base
 * plus a fixed path ending in a slash. The referral link keeps a placeholder token that
 * getReferUrl swaps for the stored referral code.
 */
package mellevel.reward.app.app;

public class EndPoints {

    /**
     * Read from the backend.url system property once, at class load; setting the property
     * afterwards changes no URL.
     */
    private static final String BASE_URL = System.getProperty("backend.url", "https://app.backend.example/");
    private static final String BASE_API_URL = BASE_URL + "api/";

    public static final String REFER_URL = BASE_URL + "r/" + "__REFERRAL_CODE__";

    public static String getReferUrl() {
        // Replaces every occurrence of the token with PrefManager's code; a null code makes
        // String.replace throw NullPointerException.
        return REFER_URL.replace("__REFERRAL_CODE__", MyApplication.getInstance().getPrefManager().getReferralCode());
    }

    private static final String BASE_ACCOUNTS_API_URL = BASE_API_URL + "accounts/";
    private static final String BASE_OFFERS_API_URL = BASE_API_URL + "offers/";
    private static final String BASE_REDEEM_API_URL = BASE_API_URL + "redeem/";

    /**
     * For example, REGISTER_API resolves to BASE_URL + "api/accounts/register/".
     */
    public static final String REGISTER_API = BASE_ACCOUNTS_API_URL + "register/";
    public static final String REGISTER_GCM_TOKEN = BASE_ACCOUNTS_API_URL + "register_gcm/";
    public static final String OFFERS_API = BASE_OFFERS_API_URL;
    public static final String CHECK_TASK_API = BASE_OFFERS_API_URL + "check_task/";
    public static final String UPDATE_TASK_API = BASE_OFFERS_API_URL + "update_task/";
    public static final String SYNC_INSTALLED_API = BASE_OFFERS_API_URL + "sync_installed/";
    public static final String VERIFY_SMS_API = BASE_ACCOUNTS_API_URL + "verify_sms/";
    public static final String REFERRAL_API = BASE_ACCOUNTS_API_URL + "referral/";

    public static final String HISTORY_API = BASE_ACCOUNTS_API_URL + "history/";
    public static final String REDEEM_API = BASE_REDEEM_API_URL;

    public static final String UPDATE_APP_API = BASE_API_URL;
}
