/*
 * Lets RecyclerView rows be reordered by long-press vertical dragging. Each move step reorders the
 * adapter's positions array and animates just that row.
 */
package app.dragsort.touch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.tracklist.TrackListAdapter;

public class ItemMoveCallback extends ItemTouchHelper.Callback {

    public final ItemMoveHandler adapter;


    public ItemMoveCallback(ItemMoveHandler adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        //定义上下拖动的标识
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // The swipe flags are zero, so no swipe direction is allowed.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // The handler must really be a TrackListAdapter, or this cast throws ClassCastException.
        TrackListAdapter trackAdapter = (TrackListAdapter) adapter;
        //逐个交换相邻位置，把条目移到目标位置
        if (from < to) {
            // Example: from 1 to 3 with positions [a,b,c,d] gives [a,c,b,d], then [a,c,d,b]. The
            // dragged entry lands at 3 and the entries between shift up one place.
            for (int i = from; i < to; i++) {
                int[] positions = trackAdapter.positions;
                int temp = positions[i];
                positions[i] = positions[i + 1];
                positions[i + 1] = temp;
            }
        } else {
            for (int i = from; i > to; i--) {
                int[] positions = trackAdapter.positions;
                int temp = positions[i];
                positions[i] = positions[i - 1];
                positions[i - 1] = temp;
            }
        }
        // This matches the array rotation, so the displayed order stays in step with positions.
        trackAdapter.notifyItemMoved(from, to);
        // Returning true tells ItemTouchHelper the move happened, so dragging continues from the
        // new position.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        //滑动不会删除条目
        viewHolder.getAdapterPosition();
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        //是否支持滑动
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        //是否支持长按拖拽
        return true;
    }
}
