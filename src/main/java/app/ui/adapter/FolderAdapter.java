/*
 * Shows a folder browser list built from an array of paths and picks each row's icon by kind: a
 * "..." back row, a folder, or an audio file as judged by FolderFragment.isAudioFile. Folder rows
 * whose path is in the excluded-directories list from MediaStoreUtils get the fainter
 * selectedTint. Taps on the menu, sticky and home icons go through small listener classes that
 * read the public listener field when tapped. setData swaps in new paths and selection but does
 * not itself notify RecyclerView.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.R;

import java.io.File;
import java.util.ArrayList;

import app.album.ui.FolderFragment;
import app.util.MediaStoreUtils;

public class FolderAdapter extends RecyclerView.Adapter {

    /**
     * ARGB white with alpha 0x50, fainter than defaultTint's 0xb0, used to mark folder rows found
     * in pinnedPaths.
     */
    public final int selectedTint = Color.parseColor("#50ffffff");
    public String[] paths;
    public ArrayList<Integer> selectedPositions;
    public int stickyIcon=  R.drawable.ic_unpin;
    /**
     * Loaded once in the constructor and not reloaded by setData; matching is by exact path
     * string.
     */
    public ArrayList<String> pinnedPaths;
    public int defaultTint = Color.parseColor("#b0ffffff");

    public FolderListener listener;

    public FolderAdapter(Context context, String[] paths, ArrayList<Integer> selectedPositions){
        this.paths = paths;
        this.selectedPositions = selectedPositions;
        pinnedPaths = MediaStoreUtils.getExcludedDirs(context);
    }

    public void setData(String[] paths, ArrayList<Integer> selectedPositions) {
        this.paths = paths;
        this.selectedPositions = selectedPositions;
    }

    @Override
    public int getItemCount() {
        try {
            // A null paths array throws here and is reported as zero rows.
            return paths.length;
        }catch (Exception e){e.printStackTrace();}
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {


        FolderViewHolder viewHolder = (FolderViewHolder) holder;

        String path = paths[position];
        String title = null;

        try {
            File f = new File(path);
            // The shown title is the last path segment, for example /sdcard/Music/Live gives
            // "Live"; a null path makes File throw, and title stays null.
            title = f.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception in this block, such as the equals call on a null title, stops the rest of
        // this row's binding with no log.
        try {
            viewHolder.title.setText(title);
            // Every row starts with defaultTint so that a recycled row does not keep a pinned
            // tint; the folder branch may override it.
            viewHolder.folderIcon.setColorFilter(defaultTint);
            // A row whose name is exactly "..." is the back entry, so its menu is hidden and its
            // sticky and home icons are shown.
            if (title.equals("...")) {
                viewHolder.menu.setVisibility(View.INVISIBLE);
                viewHolder.stickyIcon.setVisibility(View.VISIBLE);
                viewHolder.homeIcon.setVisibility(View.VISIBLE);

                viewHolder.stickyIcon.setImageResource(stickyIcon);
                viewHolder.folderIcon.setImageResource(R.drawable.def_dir_back);

            } else if (!FolderFragment.isAudioFile(title)) {
                viewHolder.folderIcon.setImageResource(R.drawable.default_dir);
                viewHolder.stickyIcon.setVisibility(View.INVISIBLE);
                viewHolder.homeIcon.setVisibility(View.INVISIBLE);

                viewHolder.menu.setVisibility(View.VISIBLE);

                if(pinnedPaths != null && pinnedPaths.contains(path)){
                    viewHolder.folderIcon.setColorFilter(selectedTint);
                }else {
                    viewHolder.folderIcon.setColorFilter(defaultTint);
                }

            } else {

                viewHolder.folderIcon.setImageResource(R.drawable.def_img_sml);
                viewHolder.stickyIcon.setVisibility(View.INVISIBLE);
                viewHolder.homeIcon.setVisibility(View.INVISIBLE);

                viewHolder.menu.setVisibility(View.VISIBLE);

            }

            if (selectedPositions != null) {
                viewHolder.itemView.setSelected(selectedPositions.contains(position));
            }

            // Listeners are rebuilt on every bind; every row gets sticky and home listeners, but
            // those icons are visible only on the back row.
            viewHolder.menu.setOnClickListener(new FolderMenuClickListener(this, position));
            viewHolder.stickyIcon.setOnClickListener(new FolderStickyClickListener(this));
            viewHolder.homeIcon.setOnClickListener(new FolderHomeClickListener(this));
        }catch (Exception e){}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_folder_list, parent, false);

        return new FolderViewHolder(v);
    }

    public static class FolderViewHolder
            extends RecyclerView.ViewHolder {

        public final ImageView homeIcon;
        public final ImageView menu;
        public final TextView title;
        public final ImageView folderIcon;
        public final ImageView stickyIcon;

        public FolderViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.txt_title);
            menu = itemView.findViewById(R.id.img_menu);
            folderIcon = itemView.findViewById(R.id.img_folder);
            stickyIcon = itemView.findViewById(R.id.img_sticky);
            homeIcon = itemView.findViewById(R.id.img_home);
        }
    }

    public interface FolderListener {
        /**
         * Receives the tapped menu icon, not the row, and the position from the last bind.
         */
        void onMenuClick(View v, int pos);
        void onStickyClick(View v);
        void onHomeClick(View v);
    }

}
