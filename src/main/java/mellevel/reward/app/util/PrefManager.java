/*
 * Keeps the app's account, wallet, task and device values in the private "pref" SharedPreferences
 * file, with a getter and a setter per key. All writes go through a single Editor made in the
 * constructor, and each setter commits at once, so a value is on disk when the setter returns.
 * Getters supply a default when a key is unset. resetPreferences clears the file but carries the
 * mobile number, referrer code, GCM token and UUID across.
 */
package mellevel.reward.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class PrefManager {
    /**
     * The string values, not the constant names, are what is stored, so changing a value leaves
     * data saved under the old key unreadable.
     */
    public static final String KEY_RAW_REFER = "key_raw_refer";
    public static final String KEY_LAST_SYNC_TIME = "last_sync_time";

    public static final String KEY_TOTAL_TASKS = "total_tasks";
    public static final String KEY_TOTAL_COMPLETED_TASKS = "total_completed_tasks";
    public static final String KEY_TOTAL_OFFER_AMOUNT = "total_offer_amount";
    public static final String KEY_TOTAL_EARNED = "total_earned";

    public static final String KEY_MOBILE_NUMBER = "mobile_number";
    public static final String KEY_WALLET_AMOUNT = "waller_amount";
    public static final String KEY_REFERRAL_CODE = "referral_code";
    public static final String KEY_REFERRER_CODE = "referrer_code";
    public static final String KEY_REVIEW_SUGGESTION = "review_suggestion";
    public static final String KEY_REFERRAL_MESSAGE = "referral_message";

    public static final String KEY_AUTO_OFFER_FETCH_TIMESTAMP = "auto_offer_fetch_timestamp";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_OFFER_CLICK_COUNT = "noclickingoffer";
    public static final String KEY_DEVICE_INTEGRITY = "deviceintegrity";
    public static final String KEY_SAFETYNET_TOKEN = "safetynettoken";
    public static final String KEY_GCM_TOKEN = "gcm_token";
    public static final String KEY_GOOGLE_ADVERTISER_ID = "google_advertiser_id";

    private final SharedPreferences preferences;
    /**
     * Shared by every setter; since commit() writes synchronously, each setter call blocks its
     * caller until the file is written.
     */
    private final SharedPreferences.Editor editor;
    private String TAG = PrefManager.class.getSimpleName();
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;

    public PrefManager(Context context) {
        preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public long getAutoOfferFetchTimestamp() {
        // 0 when no fetch has been recorded; otherwise the epoch milliseconds set by
        // markAutoOfferFetchTimestamp.
        return preferences.getLong(KEY_AUTO_OFFER_FETCH_TIMESTAMP, 0);
    }

    public void markAutoOfferFetchTimestamp() {
        editor.putLong(KEY_AUTO_OFFER_FETCH_TIMESTAMP, new Date().getTime());
        editor.commit();
    }

    public boolean getDeviceIntegrity() {
        // Reads false until setDeviceIntegrity stores a result.
        return preferences.getBoolean(KEY_DEVICE_INTEGRITY, false);
    }

    public void setDeviceIntegrity(boolean deviceIntegrity) {
        editor.putBoolean(KEY_DEVICE_INTEGRITY, deviceIntegrity);
        editor.commit();
    }

    public String getSafetynetToken() {
        return preferences.getString(KEY_SAFETYNET_TOKEN, null);
    }

    public void setSafetyNetToken(String safetyNetToken) {
        editor.putString(KEY_SAFETYNET_TOKEN, safetyNetToken);
        editor.commit();
    }

    public float getFromPreferenceTotalOfferAmount() {
        return preferences.getFloat(KEY_TOTAL_OFFER_AMOUNT, 0);
    }

    public float getFromPreferenceTotalEarnedAmount() {
        return preferences.getFloat(KEY_TOTAL_EARNED, 0);
    }

    public void setInPreferenceTotalOfferAmount(float totalOfferAmount) {
        // The old value is removed and committed before the new one is put and committed, so the
        // file is written twice and a registered change listener is called for both commits.
        if (preferences.contains(KEY_TOTAL_OFFER_AMOUNT)) {
            editor.remove(KEY_TOTAL_OFFER_AMOUNT).commit();
        }
        editor.putFloat(KEY_TOTAL_OFFER_AMOUNT, totalOfferAmount);
        editor.commit();
    }

    public void setInPreferenceTotalEarnedAmount(float totalEarnedAmount) {
        editor.putFloat(KEY_TOTAL_EARNED, totalEarnedAmount);
        editor.commit();
    }

    public Long getLastSyncTime() {
        // The return type is a boxed Long; 0 means no sync has been recorded.
        return preferences.getLong(KEY_LAST_SYNC_TIME, 0);
    }

    public void setLastSyncTime() {
        if (preferences.contains(KEY_LAST_SYNC_TIME)) {
            editor.remove(KEY_LAST_SYNC_TIME).commit();
        }
        Date date = new Date();
        editor.putLong(KEY_LAST_SYNC_TIME, date.getTime());
        editor.commit();
    }

    public int getKeyTotalTasks() {
        return preferences.getInt(KEY_TOTAL_TASKS, 0);
    }

    public void setKeyTotalTasks(int totalTasks) {
        if (preferences.contains(KEY_TOTAL_TASKS)) {
            editor.remove(KEY_TOTAL_TASKS).commit();
        }
        editor.putInt(KEY_TOTAL_TASKS, totalTasks);
        editor.commit();
    }

    public int getKeyTotalCompletedTasks() {
        return preferences.getInt(KEY_TOTAL_COMPLETED_TASKS, 0);
    }

    public void setKeyTotalCompletedTasks(int totalCompletedTasks) {
        if (preferences.contains(KEY_TOTAL_COMPLETED_TASKS)) {
            editor.remove(KEY_TOTAL_COMPLETED_TASKS).commit();
        }
        editor.putInt(KEY_TOTAL_COMPLETED_TASKS, totalCompletedTasks);
        editor.commit();
    }

    public void setRawRefer(String rawRefer) {
        editor.putString(KEY_RAW_REFER, rawRefer);
        editor.commit();
    }

    public String getRawRefer() {
        return preferences.getString(KEY_RAW_REFER, null);
    }

    public String getMobileNumber() {
        return preferences.getString(KEY_MOBILE_NUMBER, null);
    }

    public void setMobileNumber(String mobileNumber) {
        editor.putString(KEY_MOBILE_NUMBER, mobileNumber);
        editor.commit();
    }

    public float getWalletAmount() {
        return preferences.getFloat(KEY_WALLET_AMOUNT, 0f);
    }

    public void setWalletAmount(float amount) {
        editor.putFloat(KEY_WALLET_AMOUNT, amount);
        editor.commit();
    }

    public String getReferralCode() {
        return preferences.getString(KEY_REFERRAL_CODE, null);
    }

    public void setReferralCode(String referralCode) {
        editor.putString(KEY_REFERRAL_CODE, referralCode);
        editor.commit();
    }

    public String getReferrerCode() {
        // Unlike most string getters here, an unset referrer code reads as an empty string rather
        // than null.
        return preferences.getString(KEY_REFERRER_CODE, "");
    }

    public void setReferrerCode(String referrerCode) {
        editor.putString(KEY_REFERRER_CODE, referrerCode);
        editor.commit();
    }

    public String getUUID() {
        // Created lazily: the first call with none stored saves the current epoch milliseconds as
        // decimal text, and later calls return that same value. Two installs that reach this in
        // the same millisecond get the same id.
        String incentID = preferences.getString(KEY_UUID, null);
        if (incentID == null) {
            incentID = System.currentTimeMillis() + "";
            setUUID(incentID);
        }
        return incentID;
    }

    public void setUUID(String uuid) {
        editor.putString(KEY_UUID, uuid);
        editor.commit();
    }

    public void setGoogleAdvertiserId(String g_aid) {
        editor.putString(KEY_GOOGLE_ADVERTISER_ID, g_aid);
        editor.commit();
    }

    public String getGoogleAdvertiserId() {
        return preferences.getString(KEY_GOOGLE_ADVERTISER_ID, "");
    }

    public String getGcmToken() {
        return preferences.getString(KEY_GCM_TOKEN, "");
    }

    public void setGcmToken(String token) {
        editor.putString(KEY_GCM_TOKEN, token);
        editor.commit();
    }

    public String getReviewSuggestions() {
        // The default text is returned whenever no suggestion has been saved; it is not written to
        // the file.
        return preferences.getString(KEY_REVIEW_SUGGESTION, "It is a good app . Helpful to me");
    }

    public void setReviewSuggestions(String message) {
        editor.putString(KEY_REVIEW_SUGGESTION, message);
        editor.commit();
    }

    public String getReferralMessage() {
        return preferences.getString(KEY_REFERRAL_MESSAGE, "Earn ₹5 when your friend completes his first task.");
    }

    public void setReferralMessage(String message) {
        editor.putString(KEY_REFERRAL_MESSAGE, message);
        editor.commit();
    }

    public void setOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        // SharedPreferences holds registered listeners only weakly, so the field keeps this one
        // alive. A new call registers another listener without unregistering the previous one.
        this.onSharedPreferenceChangeListener = onSharedPreferenceChangeListener;
        preferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    public void resetPreferences() {
        // The four values are read before clear(); reading the UUID here also creates one if none
        // existed, so a reset always leaves an id behind.
        String mobile_number = getMobileNumber();
        String referrer_code = getReferrerCode();
        String gcmToken = getGcmToken();
        String uuid = getUUID();

        editor.clear().commit();

        // putString with null removes the key, so an unset mobile number stays unset. An unset
        // referrer code, though, comes back stored as the empty string its getter defaults to.
        setMobileNumber(mobile_number);
        setReferrerCode(referrer_code);
        setGcmToken(gcmToken);
        setUUID(uuid);
    }
}
