/*
 * Makes one text row per Label for the navigation drawer, showing each Label's label field. The
 * list is held as given, not copied.
 */
package app.ui.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.Label;

import com.music.player.mp3player.white.R;

import java.util.List;

/**
 * Rows of the navigation drawer, one label each, in the order of the list.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.LabelHolder> {
    public final List<Label> data;
    public final LayoutInflater inflater;

    public DrawerAdapter(Context context, List<Label> data) {
        // The inflater is taken once from the given context and reused for every row.
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public LabelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView attaches the row itself, so attachToRoot is false.
        return new LabelHolder(inflater.inflate(R.layout.row_nav_drawer, parent, false));
    }

    @Override
    public void onBindViewHolder(LabelHolder holder, int position) {
        holder.title.setText(data.get(position).label);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class LabelHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public LabelHolder(View itemView) {
            super(itemView);
            // row_nav_drawer must contain a TextView with id title.
            title = itemView.findViewById(R.id.title);
        }
    }
}
