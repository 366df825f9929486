/*
 * Binds cursor rows to row_item_cutter views for a fast-scrolling RecyclerView, with the title
 * from column 1, the subtitle from column 2 and artwork loaded from the album-art content URI
 * built from column 3. CutterClickListener turns a tap on a row's menu icon into a long click on
 * the whole row. The fast scroller labels sections with the first character of column 1.
 */
package app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.ui.tracklist.CursorRecyclerAdapter;
import app.util.MediaUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CutterAdapter extends CursorRecyclerAdapter implements FastScrollRecyclerView.SectionedAdapter {
    /**
     * Public tint applied as the thumbnail background's color filter on each bind; a new value
     * reaches only rows bound after it changes.
     */
    public int tintColor = MediaUtils.whiteColor;

    public CutterAdapter(Context context, Cursor cursor) {
        super(cursor);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        CutterViewHolder vh = (CutterViewHolder) holder;
        // Returns before binding anything, so with a null cursor a recycled row keeps its earlier
        // content and listener.
        if (cursor == null) return;

        // The listener needs only the holder, so nothing here depends on position; the row's own
        // long-click handler decides what happens.
        vh.menuView.setOnClickListener(new CutterClickListener(this, vh));

        vh.titleView.setText(cursor.getString(1));
        vh.subtitleView.setText(cursor.getString(2));
        vh.thumbBackground.setColorFilter(tintColor);
        String artPath = "content://media/external/audio/albumart/" + cursor.getString(3);
        // The image loader fetches the artwork asynchronously into thumbView.
        ImageLoader.getInstance().displayImage(artPath, vh.thumbView);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_cutter, parent, false);
        return new CutterViewHolder(view);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // This reads column 1 of the row at position. It gives "" when no first character can be
        // read.
        String name = "";
        if (cursor != null && cursor.moveToPosition(position)) {
            try {
                String title = cursor.getString(1);
                if (title != null && title.length() > 0) name = String.valueOf(title.charAt(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    public static class CutterViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbBackground;
        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView thumbView;
        public final ImageView menuView;

        public CutterViewHolder(View itemView) {
            super(itemView);
            thumbBackground = itemView.findViewById(R.id.img_thumb_background);
            titleView = itemView.findViewById(R.id.txt_title);
            subtitleView = itemView.findViewById(R.id.txt_subtitle);
            thumbView = itemView.findViewById(R.id.img_thumb);
            menuView = itemView.findViewById(R.id.img_menu);
        }
    }
}
