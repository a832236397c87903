/*
 * Wraps one Volley string POST. call reads the token and queues a request whose params and headers
 * come from this object, and onResponse decodes the reply envelope. Subclasses supply the url and
 * override onData to store results, and params is public so that callers can fill it before
 * calling call.
 */
package mellevel.reward.app.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import mellevel.reward.app.app.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A POST of form parameters to one endpoint, sent with the signed-in account's token.
 * Every reply is a JSON object: {"success": true, "data": ...} or {"success": false, "message": "..."}.
 * On success the listener hears onSuccessful, then onParsedData with "data"; an error reply calls
 * onError with its message; a network or HTTP failure calls onVolleyError.
 */
public class BaseAPI {

    public interface ApiListener {
        void onSuccessful();

        void onError(String message);

        void onVolleyError(VolleyError error);

        void onParsedData(Object data);
    }

    private final String url;
    /**
     * Filled before call; Volley is handed this same map as the form body.
     */
    public final Map<String, String> params = new HashMap<>();
    private ApiListener apiListener;

    public BaseAPI(String url) {
        this.url = url;
    }

    public void setApiListener(ApiListener apiListener) {
        this.apiListener = apiListener;
    }

    /**
     * Stores what the reply carries before the listener hears of it.
     */
    protected void onData(Object data) throws JSONException {
    }

    public void call() {
        // Read once, when the request is built; a null token sends no Authorization header, as for
        // registration before any account exists.
        final String token = MyApplication.getInstance().getAccountUtil().getToken();
        StringRequest request = new StringRequest(Request.Method.POST, url, this::onResponse, error -> {
            if (apiListener != null) apiListener.onVolleyError(error);
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (token != null) headers.put("Authorization", "Token " + token);
                return headers;
            }
        };
        MyApplication.getInstance().addToRequestQueue(request);
    }

    private void onResponse(String response) {
        String error;
        try {
            JSONObject reply = new JSONObject(response);
            if (reply.getBoolean("success")) {
                Object data = reply.opt("data");
                // onData runs before the listener; if it throws JSONException, the listener gets
                // onError with that exception's message instead of the success calls.
                onData(data);
                if (apiListener != null) {
                    apiListener.onSuccessful();
                    apiListener.onParsedData(data);
                }
                return;
            }
            // A reply with success false and no message passes an empty string to onError.
            error = reply.optString("message");
        } catch (JSONException e) {
            // Malformed JSON or a missing success key lands here.
            MyApplication.getInstance().trackException(e);
            error = e.getMessage();
        }
        if (apiListener != null) apiListener.onError(error);
    }
}
