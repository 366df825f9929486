/*
 * Lists every song returned by MediaStoreUtils.queryAllSongs in a CutterAdapter, with the cursor
 * loaded off the main thread by SongLoadTask. A tap passes the row's track id to
 * MediaStoreUtils.editTrack; a long press pauses playback and opens the track's file in the app's
 * preview activity through a FileProvider URI. The load starts whenever the view is created,
 * restarts on a "filedel" event and is cancelled when the view or fragment is destroyed, while
 * "thmclr" reapplies the row tint.
 */
package app.album.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.CutterAdapter;
import app.media.ItemClickSupport;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongFragment extends BaseFragment {

    public RecyclerView recyclerView;

    public CutterAdapter adapter;
    public SongLoadTask loadTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with no cursor; SongLoadTask supplies one through swapCursor once the query
        // finishes.
        adapter = new CutterAdapter(getActivity(), null);
        // Rows are tinted with the app's current secondary color.
        if (adapter.tintColor != MyApplication.secondaryColor)
            adapter.tintColor = MyApplication.secondaryColor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        recyclerView = view.findViewById(R.id.rv);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        ItemClickSupport.attach(recyclerView).itemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(final RecyclerView recyclerView, final int position, View v) {
                CutterAdapter adapter = (CutterAdapter) SongFragment.this.recyclerView.getAdapter();
                // Taps are ignored until a cursor has been loaded.
                if (adapter.cursor != null) {
                    // The lookup is posted to the main thread's queue, and the cursor is read
                    // again inside the runnable so it uses whichever cursor the adapter holds when
                    // it runs.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            CutterAdapter adapter = (CutterAdapter) SongFragment.this.recyclerView.getAdapter();

                            Cursor cursor = adapter.cursor;
                            if (cursor == null) return;
                            if (cursor.getCount() < 1) return;

                            try {
                                cursor.moveToPosition(position);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                                return;
                            }

                            // The _ID of the row at the tapped position is the MediaStore track id
                            // handed to editTrack.
                            final int idColumn = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
                            long id = cursor.getLong(idColumn);
                            MediaStoreUtils.editTrack(getActivity(), id);
                        }
                    });
                }
            }
        };

        ItemClickSupport.attach(recyclerView).itemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final RecyclerView recyclerView, final int position, View v) {
                // Unlike a tap, a long press is handled even before a cursor is loaded; the
                // runnable then returns early on a null or empty cursor.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        CutterAdapter adapter = (CutterAdapter) SongFragment.this.recyclerView.getAdapter();

                        Cursor cursor = adapter.cursor;
                        if (cursor == null) return;
                        if (cursor.getCount() < 1) return;

                        try {
                            cursor.moveToPosition(position);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                            return;
                        }

                        final int idColumn = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
                        long id = cursor.getLong(idColumn);
                        // Playback is paused before the file is checked, so it also stays paused
                        // when the file turns out to be missing.
                        MediaStoreUtils.pausePlayback();

                        Context c = getActivity();
                        try {
                            String filePath = MediaStoreUtils.getTrackPath(c, id);
                            if (filePath != null && new File(filePath).exists()) {
                                File mSavedFile = new File(filePath);
                                // FileProvider serves the file only if this authority matches a
                                // provider declared for the app and the path lies under one of its
                                // configured roots.
                                final Uri fileUri = FileProvider.getUriForFile(c, "com.music.player.mp3player.white.provider", mSavedFile);
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                Bundle b = new Bundle();
                                b.putBoolean("showadinopenwith", false);
                                intent.putExtras(b);
                                // The explicit component targets the preview activity in this
                                // app's own package, so the view intent goes straight there
                                // without a chooser.
                                intent.setComponent(new ComponentName(c.getPackageName(), c.getPackageName() + ".audio.activ.Audio_preview"));
                                intent.setDataAndType(fileUri, "audio/*");
                                c.startActivity(intent);
                            } else {
                                Toast.makeText(c, c.getResources().getString(R.string.filenotfound), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            // Any failure while resolving the path or starting the activity is
                            // only logged.
                            ex.printStackTrace();
                        }
                    }
                });
                // Returns true at once, before the posted work runs, so the result does not depend
                // on whether the file opens.
                return true;
            }
        };

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loaded flag is not consulted, so every view creation starts a fresh query.
        reloadSongs();
    }

    /**
     * Cancels an unfinished previous load before starting a new one, so a stale cursor never
     * reaches the adapter: a cancelled AsyncTask calls onCancelled instead of onPostExecute.
     */
    public final void reloadSongs() {
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
        }
        loadTask = new SongLoadTask();
        loadTask.execute();
    }

    @Override
    public void onDestroy() {
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoad();
        super.onDestroyView();
    }

    /**
     * The reference is cleared only for a task that was still running; a finished task stays in
     * loadTask.
     */
    public final void cancelLoad() {
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msg) {
        if (msg != null) {
            // While the load is unfinished every event except "thmclr" is dropped, so a "filedel"
            // arriving mid-load does not restart it.
            if (!MediaUtils.isTaskFinished(loadTask) && !msg.equals("thmclr")) return;

            if (msg.equals("filedel")) {
                reloadSongs();
            } else if (msg.equals("thmclr")) {
                if (adapter != null) {
                    if (adapter.tintColor != MyApplication.secondaryColor)
                        adapter.tintColor = MyApplication.secondaryColor;
                }
                // Rebinds every row so the new tint shows.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Raw AsyncTask whose result is the Cursor returned by MediaStoreUtils.queryAllSongs.
     */
    public class SongLoadTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            return MediaStoreUtils.queryAllSongs(getActivity());
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Only the result of a task that was not cancelled is swapped into the adapter.
            if (!isCancelled() && o != null) {
                adapter.swapCursor((Cursor) o);
            }
        }

        @Override
        public void onCancelled(Object o) {
            // A cursor from a cancelled query never reaches the adapter, so it is closed here.
            if (o != null) ((Cursor) o).close();
        }
    }
}
