/*
 * Binds a JSONArray of transaction objects to a RecyclerView, inflating item_history rows and
 * filling each from the object at its position. The array is kept as passed, so the item count
 * follows its current length.
 */
package mellevel.reward.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import mellevel.reward.app.R;

/**
 * One row per transaction: its description, amount and date.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    private final Context context;
    private final JSONArray items;

    public HistoryAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The opt getters return defaults for missing keys: no description gives an empty string,
        // and the amount is printed as a double, so 50 shows as "₹ 50.0".
        JSONObject item = items.optJSONObject(position);
        holder.description.setText(item.optString("description"));
        holder.amount.setText("₹ " + item.optDouble("amount"));
        holder.date.setText(item.optString("created_at"));
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView description;
        final TextView amount;
        final TextView date;

        ViewHolder(View view) {
            super(view);
            description = view.findViewById(R.id.history_description);
            amount = view.findViewById(R.id.history_amount);
            date = view.findViewById(R.id.history_date);
        }
    }
}
