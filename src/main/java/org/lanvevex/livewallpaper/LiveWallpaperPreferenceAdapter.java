/*
 * Lists preference items as centred white text cells, each showing the item's icon text on one
 * line and its label on the next. A tap is turned back into the item at the holder's current
 * position and handed to the listener set with setOnItemClickListener; with no listener set, taps
 * do nothing.
 */
package org.lanvevex.livewallpaper;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The row of preferences at the bottom of the settings screen: one cell per item, its icon
 * character above its label.
 */
public class LiveWallpaperPreferenceAdapter extends RecyclerView.Adapter<LiveWallpaperPreferenceAdapter.ViewHolder> {
    private Context context;
    private List<LiveWallpaperPreferenceItem> items;
    /**
     * Optional; it can be set or replaced after the adapter is attached, since the click handler
     * reads it on each tap.
     */
    private OnItemClickListener listener;

    public LiveWallpaperPreferenceAdapter(Context context, List<LiveWallpaperPreferenceItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 12 dp in pixels, e.g. 24 px at density 2, used on all four sides.
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());

        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(padding, padding, padding, padding);
        cell.setTextColor(Color.WHITE);
        cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        final ViewHolder holder = new ViewHolder(cell);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at creation, because a
                // holder is rebound to other positions as the list recycles it.
                int position = holder.getAdapterPosition();
                if(listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(items.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LiveWallpaperPreferenceItem item = items.get(position);
        holder.cell.setText(item.getIcon() + "\n" + item.getLabel());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Kept typed so binding can set the text without casting itemView.
         */
        TextView cell;

        ViewHolder(TextView cell) {
            super(cell);
            this.cell = cell;
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(LiveWallpaperPreferenceItem item);
    }
}
