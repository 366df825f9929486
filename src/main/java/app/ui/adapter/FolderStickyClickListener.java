/*
 * Sends a tap on the sticky icon to the adapter's FolderListener, if one is set when tapped, with
 * the tapped view.
 */
package app.ui.adapter;

import android.view.View;

public class FolderStickyClickListener implements View.OnClickListener {

    public final FolderAdapter adapter;

    public FolderStickyClickListener(FolderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        FolderAdapter.FolderListener  listener = adapter.listener;
        if (listener != null) {
            listener.onStickyClick(v);
        }
    }

}
