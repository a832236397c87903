/*
 * Runs the redeem form: the user enters a mobile number and an amount, and the amount is sent as a
 * redeem request through RedeemAPI. rechargeClicked checks the amount first and the number second,
 * then shows a blocking progress dialog and starts the request. Its listener closes the progress
 * dialog and shows either a toast or the server's message in a dialog. onDestroyView detaches the
 * listener and closes the progress dialog, so a late reply does not touch the destroyed view.
 */
package mellevel.reward.app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;

import mellevel.reward.app.R;
import mellevel.reward.app.api.BaseAPI;
import mellevel.reward.app.api.RedeemAPI;
import mellevel.reward.app.app.AppConfig;
import mellevel.reward.app.app.MyApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemFragment extends BaseFragment {

    private static final String TAG = RedeemFragment.class.getSimpleName();
    TextInputLayout mobileNumberInput;
    EditText mobileNumberField;
    Button rechargeButton;
    TextInputLayout amountInput;
    EditText amountField;
    TextView balanceText;
    ProgressDialog progressDialog;
    RedeemAPI redeemAPI;
    /**
     * These builders stay null here; the response dialog is the one actually used.
     */
    private AlertDialog.Builder operatorListDialog = null;
    private AlertDialog.Builder circleListDialog = null;
    /**
     * This holds the shown response dialog so its OK button can dismiss it.
     */
    private AlertDialog responseDialog = null;

    private void rechargeClicked() {
        String mobileNumber = mobileNumberField.getText().toString();

        String amountStr = amountField.getText().toString();
        // The empty check comes first, so blank input shows "Mandatory field." rather than
        // "Invalid amount!".
        if (TextUtils.isEmpty(amountStr)) {
            amountInput.setError("Mandatory field.");
            return;
        }

        // Checks that the text parses as a positive int. "50" passes; "0", "5.5" and "99999999999"
        // fail.
        if (!validateAmount(amountStr)) {
            return;
        }

        // Unlike validateAmount, which sets its own error, this check leaves setting the error to
        // its caller.
        if (!validateMobileNumber(mobileNumber)) {
            mobileNumberInput.setError("Invalid mobile number!");
            return;
        }

        // This parse cannot fail, because validateAmount already parsed the same text.
        int amount = Integer.parseInt(amountStr);
        // Non-cancelable, so every ending callback except onSuccessful dismisses it. Errors are
        // shown in a toast.
        progressDialog = ProgressDialog.show(getActivity(),
                "Please wait ...", "Processing ...", true);
        progressDialog.setCancelable(false);
        // Each tap builds a new RedeemAPI and replaces the field, so onDestroyView detaches only
        // the most recent request.
        redeemAPI = new RedeemAPI(getActivity(), AppConfig.REDEEM_TYPE_PAYTM, mobileNumber, amount);
        redeemAPI.setApiListener(new BaseAPI.ApiListener() {
            @Override
            public void onVolleyError(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Could not reach the server.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessful() {

            }

            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onParsedData(Object data) {
                progressDialog.dismiss();
                JSONObject resp = (JSONObject) data;
                try {
                    final AlertDialog.Builder responseDialogBuilder = new AlertDialog.Builder(getActivity());
                    responseDialogBuilder.setTitle("Redeeem").setMessage(resp.getString("message"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // responseDialog is assigned when the builder is shown below,
                                    // so it is set by the time OK can be pressed.
                                    responseDialog.dismiss();
                                }
                            });
                    responseDialog = responseDialogBuilder.show();
                } catch (JSONException e) {
                    // A reply without "message" shows no dialog; the progress dialog was already
                    // dismissed above.
                    MyApplication.getInstance().trackException(e);
                }
            }
        });

        redeemAPI.call();
    }

    private boolean validateAmount(String amountStr) {
        try {
            if (Integer.parseInt(amountStr) <= 0) {
                amountInput.setError("Invalid amount!");
                return false;
            }
        } catch (NumberFormatException e) {
            amountInput.setError("Invalid amount!");
            return false;
        }
        return true;
    }

    private boolean validateMobileNumber(String phoneNumber) {
        // This needs exactly ten digits: "9876543210" passes, while "98765 43210" and
        // "+919876543210" fail.
        Pattern VALID_PHONE_NUMBER_REGEX =
                Pattern.compile("^[0-9]{10}$");
        Matcher matcher = VALID_PHONE_NUMBER_REGEX.matcher(phoneNumber);
        return matcher.matches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_redeem, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("PayTM Cash");
        mobileNumberInput = rootView.findViewById(R.id.mobile_number_text_input);
        rechargeButton = rootView.findViewById(R.id.recharge_button);
        amountInput = rootView.findViewById(R.id.amount_text_input);
        balanceText = rootView.findViewById(R.id.balance_textview);
        // The balance is read once, when the view is built, and does not update while the screen
        // is open.
        balanceText.setText("₹ " + MyApplication.getInstance().getPrefManager().getWalletAmount());
        mobileNumberField = mobileNumberInput.getEditText();
        // The field is prefilled with the mobile number stored in PrefManager.
        mobileNumberField.setText(MyApplication.getInstance().getPrefManager().getMobileNumber());
        amountField = amountInput.getEditText();
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rechargeClicked();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A redeem still pending calls back into no destroyed view, and its dialog goes with it.
        if (redeemAPI != null) redeemAPI.setApiListener(null);
        if (progressDialog != null) progressDialog.dismiss();
    }
}
