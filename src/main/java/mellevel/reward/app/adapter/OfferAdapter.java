/*
 * Shows offers from a database cursor, turning the row at each position into an Offer before
 * binding it. swapCursor replaces the cursor and redraws the whole list, and a null cursor shows
 * no items.
 */
package mellevel.reward.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import mellevel.reward.app.R;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.model.Offer;

/**
 * One card per offer row of the cursor.
 */
public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.ViewHolder> {
    private final Context context;
    private Cursor cursor;

    public OfferAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public void swapCursor(Cursor cursor) {
        // The previous cursor is not closed by this method.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_offer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // All binds share this cursor, so its position is set each time before Offer reads the
        // row.
        cursor.moveToPosition(position);
        Offer offer = new Offer(cursor);
        // Color.parseColor accepts strings such as #RRGGBB or a color name and throws
        // IllegalArgumentException for anything else.
        holder.itemView.setBackgroundColor(Color.parseColor(offer.getBrandColor()));
        holder.name.setText(offer.getName());
        holder.thumbnail.setImageUrl(offer.getThumbnail(), MyApplication.getInstance().getImageLoader());
        holder.hotText.setText(offer.getHotText());
        // Rows are recycled, so visibility is set in both cases; otherwise a hidden or shown label
        // would carry over into a reused row.
        holder.hotText.setVisibility(offer.isHot() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final NetworkImageView thumbnail;
        final TextView hotText;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.offer_name);
            thumbnail = view.findViewById(R.id.offer_thumbnail);
            hotText = view.findViewById(R.id.offer_hot_text);
        }
    }
}
