/*
 * Holds the list view being drag-sorted, plus an image view, a cover bitmap and a background
 * colour that are filled in separately. Only the list is fixed at construction; the colour
 * defaults to near-black.
 */
package app.dragsort;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.ListView;

import com.music.player.mp3player.white.drag.DragSortListView;

public class DragSortState implements DragSortListView.FloatViewManager {
    public final ListView listView;
    public ImageView imageView;
    public Bitmap cover;
    public int backgroundColor = Color.parseColor("#151515");

    public DragSortState(ListView listView) {
        this.listView = listView;
    }
}
