/*
 * Turns a list of strings into grid rows: an entry beginning with '#' becomes a full-width white
 * text row showing the text after the '#', and any other entry is read as a file path whose
 * thumbnail comes from LoadableThumbnailCache. The only state that changes is the selected
 * position; a tap on an image cell moves it through setSelected, which rebinds the old and new
 * rows so that only the selected thumbnail gets the light-blue background.
 */
package org.lanvevex.livewallpaper;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The image grid of the wallpaper picker. Entries starting with '#' are header rows (view type 1)
 * and all others are image file paths (view type 0) shown as thumbnails; tapping one selects it,
 * and the selected one is framed.
 */
public class LiveWallpaperImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final int TYPE_IMAGE = 0;
    static final int TYPE_HEADER = 1;

    private Context context;
    private List<String> items;
    /**
     * Starts as NO_POSITION, so no thumbnail is framed until a tap or a call to setSelected.
     */
    private int selected = RecyclerView.NO_POSITION;

    public LiveWallpaperImageAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public String getItem(int position) {
        return items.get(position);
    }

    /**
     * Rebinds only the two rows whose framing changes; moving from 3 to 5, for example, redraws
     * rows 3 and 5 and leaves the rest as drawn.
     */
    public void setSelected(int position) {
        int previous = selected;
        selected = position;
        notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).startsWith("#") ? TYPE_HEADER : TYPE_IMAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 4 dp converted to pixels, e.g. 8 px on a screen of density 2.
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics());

        if(viewType == TYPE_HEADER) {
            TextView header = new TextView(context);
            header.setTextColor(Color.WHITE);
            header.setPadding(padding * 2, padding * 2, padding * 2, padding);
            header.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(header) {};
        }

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setPadding(padding, padding, padding, padding);
        // Row height is a quarter of the screen width, e.g. 270 px on a 1080 px screen, the same
        // size the thumbnail cache decodes to.
        image.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                context.getResources().getDisplayMetrics().widthPixels / 4));

        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(image) {};
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips taps that arrive while the holder has no adapter position, as during a
                // pending layout or after removal.
                if(holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    setSelected(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == TYPE_HEADER) {
            ((TextView)holder.itemView).setText(items.get(position).substring(1));
        }
        else {
            ImageView image = (ImageView)holder.itemView;
            image.setImageBitmap(LoadableThumbnailCache.getThumbnail(items.get(position)));
            // The image is cropped to the area inside the padding, so this background shows only
            // as a 4 dp frame around the selected thumbnail.
            image.setBackgroundColor(position == selected ? Color.rgb(0x4F, 0xC3, 0xF7) : Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
