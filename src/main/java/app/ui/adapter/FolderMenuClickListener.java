/*
 * Forwards a tap on a folder row's menu icon to the adapter's current FolderListener, with the
 * tapped icon and the position captured at bind.
 */
package app.ui.adapter;

import android.view.View;

public class FolderMenuClickListener implements View.OnClickListener {

    public final FolderAdapter adapter;
    public final int position;

    public FolderMenuClickListener(FolderAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        FolderAdapter.FolderListener  listener = adapter.listener;
        if (listener != null) {
            listener.onMenuClick(v, position);
        }
    }

}
