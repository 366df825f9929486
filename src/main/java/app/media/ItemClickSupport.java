/*
 * Forwards clicks and long clicks on RecyclerView rows, together with each row's adapter position,
 * to optional listeners. An instance stores itself as a tag on the RecyclerView, so attach hands
 * back the same instance on repeat calls. Row handlers are set only at the moment a row attaches,
 * so listeners should be assigned before rows appear.
 */
package app.media;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.R;

public class ItemClickSupport {
    public final RecyclerView recyclerView;
    /**
     * Rows already attached pick up a newly assigned listener only when they attach again.
     */
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;
    public final RecyclerView.OnChildAttachStateChangeListener attachStateListener;

    /**
     * One instance serves every row; it finds the row's holder from the clicked view.
     */
    public final View.OnClickListener childClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // The position can be NO_POSITION (-1) while an adapter change awaits layout; it
                // is passed on unchecked.
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };
    public final View.OnLongClickListener childLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // Returning true consumes the long press, so no normal click follows.
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            return false;
        }
    };

    public ItemClickSupport(RecyclerView recyclerView) {
        //初始化
        this.attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {

            @Override
            public void onChildViewAttachedToWindow(View view) {
                //给子孩子加上监听事件
                if (itemClickListener != null) {
                    // The check happens at attach time; a listener that is null now leaves this
                    // row without a handler until it re-attaches.
                    view.setOnClickListener(childClickListener);
                }
                if (itemLongClickListener != null) {
                    view.setOnLongClickListener(childLongClickListener);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        };

        this.recyclerView = recyclerView;
        //为recycleview添加这个对象，以方便存取
        this.recyclerView.setTag(R.id.item_click_support, this);
        //执行子孩子和父亲的关联的监听事件
        this.recyclerView.addOnChildAttachStateChangeListener(this.attachStateListener);
    }

    //使用ItemClickSupport.attach(recyclerview)来初始化本类
    public static ItemClickSupport attach(RecyclerView view) {
        // Repeated attach calls reuse the tagged instance, so the attach-state listener is
        // registered only once.
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    /**
     * 事件回调
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View v);
    }
}
