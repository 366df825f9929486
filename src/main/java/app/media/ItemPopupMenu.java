/*
 * Builds a PopupMenu from an array of labels, giving each entry its array index as both id and
 * order. The chosen id goes to a single listener together with the anchor view.
 */
package app.media;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A row's popup menu anchored at its menu icon. Choosing an entry reports its index in items.
 */
public class ItemPopupMenu {

    public interface OnPopupItemClickListener {
        void onPopupItemClick(View v, int position);
    }

    public final PopupMenu popupMenu;
    public OnPopupItemClickListener onPopupItemClickListener;

    public ItemPopupMenu(Context context, final View anchor, String[] items) {
        popupMenu = new PopupMenu(context, anchor);
        for (int i = 0; i < items.length; i++) {
            // All entries use group 0, and ids start at 0, so items[0] reports position 0.
            popupMenu.getMenu().add(0, i, i, items[i]);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (onPopupItemClickListener != null) {
                    onPopupItemClickListener.onPopupItemClick(anchor, item.getItemId());
                }
                // The click is always reported as handled, even when no listener is set.
                return true;
            }
        });
    }

    public void setOnPopupItemClickListener(OnPopupItemClickListener listener) {
        onPopupItemClickListener = listener;
    }

    public void show() {
        popupMenu.show();
    }
}
