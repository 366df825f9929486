/*
 * Forwards a tap on a folder row's home icon to the adapter's FolderListener, read when tapped,
 * passing the tapped view.
 */
package app.ui.adapter;

import android.view.View;

public class FolderHomeClickListener implements View.OnClickListener {

    public final FolderAdapter adapter;

    public FolderHomeClickListener(FolderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        FolderAdapter.FolderListener  listener = adapter.listener;
        if (listener != null) {
            listener.onHomeClick(v);
        }
    }

}
