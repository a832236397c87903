package mellevel.reward.app.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import mellevel.reward.app.R;
import mellevel.reward.app.adapter.HistoryAdapter;
import mellevel.reward.app.api.BaseAPI;
import mellevel.reward.app.api.HistoryAPI;
import mellevel.reward.app.app.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the user's transactions fetched once from HistoryAPI each time the view is created.
 */
public class HistoryFragment extends BaseFragment implements BaseAPI.ApiListener {

    ProgressDialog progressDialog;
    RecyclerView recyclerView;
    HistoryAdapter adapter;
    HistoryAPI historyAPI;
    private String TAG = HistoryFragment.class.getSimpleName();
    /**
     * The adapter holds this same array, so rows are changed in it in place and the adapter is
     * notified; replacing the instance would detach the adapter.
     */
    JSONArray historyItems = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("History");

        recyclerView = rootView.findViewById(R.id.recycler_view);

        adapter = new HistoryAdapter(getActivity(), historyItems);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Non-cancelable, so every callback that ends the request must dismiss it. Volley errors,
        // server errors and parsed data all do.
        progressDialog = ProgressDialog.show(getActivity(),
                "Please wait ...", "Fetching ...", true);
        progressDialog.setCancelable(false);

        historyAPI = new HistoryAPI();
        historyAPI.setApiListener(this);
        historyAPI.call();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still pending calls back into no destroyed view, and its dialog goes with it.
        historyAPI.setApiListener(null);
        progressDialog.dismiss();
    }

    @Override
    public void onVolleyError(VolleyError error) {
        progressDialog.dismiss();
    }

    @Override
    public void onSuccessful() {
    }

    @Override
    public void onError(String message) {
        progressDialog.dismiss();
    }

    @Override
    public void onParsedData(Object data) {
        progressDialog.dismiss();
        // The payload must be a JSONArray. An empty one shows a toast.
        JSONArray arr = (JSONArray) data;
        if (arr.length() == 0)
            Toast.makeText(getActivity(), "No Transactions yet. :(", Toast.LENGTH_SHORT).show();
        // The fetched rows replace any already present. Entries that are not JSON objects are
        // reported and skipped, and the rest are still added.
        while (historyItems.length() > 0)
            historyItems.remove(0);
        for (int i = 0; i < arr.length(); i++) {
            try {
                historyItems.put(arr.getJSONObject(i));
            } catch (JSONException e) {
                MyApplication.getInstance().trackException(e);
            }
        }

        adapter.notifyDataSetChanged();
    }
}
