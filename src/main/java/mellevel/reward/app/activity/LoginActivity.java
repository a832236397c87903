/*
 * Collects a mobile number and an optional referrer code and sends them through RegisterAPI, with
 * this activity as listener. On a parsed reply it stores the account, the preferences and the sync
 * settings before moving on. A three-page pager of PlaceholderFragments sits above the form. The
 * button alone starts login, and the listener callbacks decide the outcome: a field error, a toast
 * or the account path.
 */
package mellevel.reward.app.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;

import mellevel.reward.app.R;
import mellevel.reward.app.api.BaseAPI;
import mellevel.reward.app.api.RegisterAPI;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.fragment.PlaceholderFragment;
import mellevel.reward.app.util.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a mobile number in, adds the account with its token, turns sync on and opens MainActivity.
 * When AccountManager opened it, the new account is handed back to the waiting caller.
 */
public class LoginActivity extends AppCompatActivity implements BaseAPI.ApiListener {

    TextInputLayout mobileNumberInput;
    EditText mobileNumberField;
    EditText referrerCodeField;
    /**
     * Kept in fields so that onParsedData, called later by the API, can store the exact values
     * that were sent.
     */
    String mobileNumber;
    String referrerCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ViewPager pager = findViewById(R.id.pager);
        // With this behavior only the visible page reaches RESUMED; each page gets its index under
        // the POSITION argument.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putInt("POSITION", position);
                Fragment fragment = new PlaceholderFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                // A fixed count, so pages 0, 1 and 2.
                return 3;
            }
        });

        mobileNumberInput = findViewById(R.id.mobile_number_text_input);
        mobileNumberField = mobileNumberInput.getEditText();
        referrerCodeField = ((TextInputLayout) findViewById(R.id.referrer_code_text_input)).getEditText();
        findViewById(R.id.login_button).setOnClickListener(v -> login());
    }

    private void login() {
        mobileNumber = mobileNumberField.getText().toString().trim();
        // The number must be exactly ten ASCII digits after trimming: " 9876543210 " passes,
        // "98765 43210" fails on the space, and "+919876543210" fails on the plus and the length.
        if (!mobileNumber.matches("^[0-9]{10}$")) {
            mobileNumberInput.setError("Enter your 10 digit mobile number.");
            return;
        }
        // Clears any earlier validation or server error before the new request goes out.
        mobileNumberInput.setError(null);
        referrerCode = referrerCodeField.getText().toString().trim();
        RegisterAPI api = new RegisterAPI(mobileNumber, referrerCode);
        api.setApiListener(this);
        api.call();
    }

    @Override
    public void onSuccessful() {
    }

    @Override
    public void onError(String message) {
        // Both error replies from the server and JSON parse errors passed on by BaseAPI show up
        // under the number field.
        mobileNumberInput.setError(message);
    }

    @Override
    public void onVolleyError(VolleyError error) {
        Toast.makeText(this, "Could not reach the server.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onParsedData(Object data) {
        JSONObject reply = (JSONObject) data;
        MyApplication app = MyApplication.getInstance();
        try {
            // The steps run in order and stop at the first missing field; the catch below then
            // skips opening MainActivity, while any steps already done stay done.
            Account account = app.getAccountUtil().addAccount(mobileNumber, reply.getString("token"));
            PrefManager pref = app.getPrefManager();
            pref.setMobileNumber(mobileNumber);
            pref.setReferrerCode(referrerCode);
            pref.setReferralCode(reply.getString("referral_code"));
            app.getSyncUtil().setSyncSettings();
            app.getSyncUtil().syncNow();

            // Present only when AccountManager started this activity to add an account; the
            // waiting caller gets the name, type and token through onResult.
            AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            if (response != null) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, reply.getString("token"));
                response.onResult(result);
            }
        } catch (JSONException e) {
            app.trackException(e);
            return;
        }
        // Reached only when every JSON read above succeeded.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
