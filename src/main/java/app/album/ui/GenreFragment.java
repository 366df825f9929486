/*
 * Shows the rows that queryLibrary returns for type 102 in a GenreAdapter, loaded in the
 * background by LoadGenresTask. A tap opens the detail screen for the row's id. A long press
 * fetches that id's song ids with getGenreSongIds and offers play, queue, playlist, share and
 * delete actions. The fragment is retained, so the adapter and its cursor survive configuration
 * changes. EventBus events reload the list or reapply the tint. startLoad must run only after
 * onCreateView has set progressBar.
 */
package app.album.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.ItemClickSupport;
import app.media.ItemPopupMenu;
import app.ui.adapter.GenreAdapter;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the entries returned by queryLibrary with type 102 in a GenreAdapter. A tap opens their
 * detail list, and a long press opens an action popup.
 */
public class GenreFragment extends BaseFragment {

    /**
     * Built once in onCreate, so it keeps its cursor between view recreations.
     */
    public GenreAdapter adapter;
    /**
     * Referenced after it finishes, so onMessageEvent can tell whether a load is still running.
     */
    public LoadGenresTask loadTask;
    /**
     * Set in onCreateView and read by LoadGenresTask on the main thread.
     */
    public ProgressBar progressBar;
    /**
     * Overwritten by every tap and long press with the text of that row.
     */
    public String genre;
    public String genreId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Created once with no cursor; the retained instance keeps the adapter and its cursor
        // across configuration changes.
        adapter = new GenreAdapter(getActivity(), null);
        int color = MyApplication.secondaryColor;
        // The tint is only written when it differs from the current secondary color.
        if (adapter.tintColor != color)
            adapter.tintColor = color;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses fragment_album, which must contain the rv, progressBar2 and row views used below.
        View root = inflater.inflate(R.layout.fragment_album, container, false);

        RecyclerView recyclerView = root.findViewById(R.id.rv);
        progressBar = root.findViewById(R.id.progressBar2);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        ItemClickSupport.attach(recyclerView).itemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Name and id are taken from the row's text views, not from the cursor.
                // txt_genre_id must hold a numeric id, because the long press parses it with
                // Long.valueOf.
                genre = ((TextView) v.findViewById(R.id.txt_genre)).getText().toString();
                genreId = ((TextView) v.findViewById(R.id.txt_genre_id)).getText().toString();

                // The id is passed as the bucket name with type 102, which
                // DetailsFragment.loadCursor parses back into a long.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).showBucketDetail(genreId, 102, true);
            }
        };

        ItemClickSupport.attach(recyclerView).itemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                genre = ((TextView) v.findViewById(R.id.txt_genre)).getText().toString();
                genreId = ((TextView) v.findViewById(R.id.txt_genre_id)).getText().toString();
                // trim lets padded text such as " 7 " parse to 7. Non-numeric text throws
                // NumberFormatException.
                final long id = Long.valueOf(genreId.trim());
                // If no song ids come back, no menu is shown, but the press is still consumed. The
                // menu cases query the ids again when an item is picked.
                final long[] ids = MediaStoreUtils.getGenreSongIds(getActivity(), id);

                if (genre == null || ids == null) return true;

                // Item order must match the case numbers in the switch below.
                String[] items = {getActivity().getResources().getString(R.string.play), getActivity().getResources().getString(R.string.playnext),
                        getActivity().getResources().getString(R.string.addtoqueue),
                        getActivity().getResources().getString(R.string.addtoplaylist), getActivity().getResources().getString(R.string.send),
                        getActivity().getResources().getString(R.string.delete)};
                // The popup is anchored on the row's img_menu view.
                ItemPopupMenu popupMenu = new ItemPopupMenu(getActivity(), v.findViewById(R.id.img_menu), items);
                popupMenu.onPopupItemClickListener = new ItemPopupMenu.OnPopupItemClickListener() {
                    @Override
                    public void onPopupItemClick(View view, int position) {
                        switch (position) {
                            case 0: // play all
                                if (getActivity() instanceof MainActivity)
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // queryGenreMembers gives a cursor that playCursor
                                            // plays from index 0.
                                            MediaStoreUtils.playCursor(getActivity(), MediaStoreUtils.queryGenreMembers(getActivity(), id), 0);
                                        }
                                    });
                                break;
                            case 1: // play next
                                if (getActivity() instanceof MainActivity)
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The argument 2 goes with the "playnext" label and 3
                                            // with the "addtoqueue" label.
                                            MediaStoreUtils.addToQueue(getActivity(), MediaStoreUtils.getGenreSongIds(getActivity(), id), 2);
                                        }
                                    });
                                break;
                            case 2: // add to queue
                                if (getActivity() instanceof MainActivity)
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            MediaStoreUtils.addToQueue(getActivity(), MediaStoreUtils.getGenreSongIds(getActivity(), id), 3);
                                        }
                                    });
                                break;
                            case 3: // add to playlist
                                if (getActivity() instanceof MainActivity)
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            MediaStoreUtils.showPlaylistPicker(getActivity(), MediaStoreUtils.getGenreSongIds(getActivity(), id));
                                        }
                                    });
                                break;
                            case 4: // share
                                // Share and delete run at once, without the MainActivity check or
                                // a posted Handler.
                                MediaStoreUtils.shareTracks(getActivity(), MediaStoreUtils.getGenreSongIds(getActivity(), id), false);
                                break;
                            case 5: // delete
                                MediaStoreUtils.deleteTracks(getActivity(), MediaStoreUtils.getGenreSongIds(getActivity(), id));
                                break;
                        }
                    }
                };
                popupMenu.show();

                return true;
            }
        };


        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads when there is no saved state, or when the adapter has no cursor yet because
        // onDestroyView cancelled the first load. Otherwise the retained adapter keeps its cursor.
        if (savedInstanceState == null || adapter.cursor == null)
            startLoad();
    }

    @Override
    public void onResume() {
        // Adds nothing to the base class.
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a
        // cancelled load never reaches the adapter.
        cancelLoad();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        cancelLoad();
        super.onDestroy();
    }

    /**
     * Only a running task is cleared. A finished one stays referenced so onMessageEvent can see
     * that it has finished.
     */
    public final void cancelLoad() {
        // cancel(true) makes AsyncTask call onCancelled, which closes any cursor the task
        // returned.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public final void startLoad() {
        // Any running load is cancelled first, so only the newest result is swapped in.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        loadTask = new LoadGenresTask();
        loadTask.execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        // Events other than "thmclr" that arrive while a load is still running are dropped, so a
        // "filedel" during loading does not start a second load.
        if (message == null || !MediaUtils.isTaskFinished(loadTask) && !message.equals("thmclr")) return;

        if (message.equals("filedel")) {
            startLoad();
        } else if (message.equals("thmclr")) {
            if (adapter != null) {
                int color = MyApplication.secondaryColor;
                if (adapter.tintColor != color)
                    adapter.tintColor = color;
            }
            // Redraws every row so the new tint shows.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A raw AsyncTask whose result is the Cursor returned by queryLibrary.
     */
    public class LoadGenresTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] objects) {
            // Runs on the background thread, so the query stays off the main thread.
            return MediaStoreUtils.queryLibrary(getContext(), 102);
        }

        @Override
        public void onPostExecute(Object cursor) {
            super.onPostExecute(cursor);
            // The progress bar is hidden before the cancel check, so it never stays visible.
            if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);

            if (isCancelled()) return;

            // The adapter takes this cursor as its data.
            adapter.swapCursor((Cursor) cursor);
        }

        @Override
        public void onCancelled(Object cursor) {
            if (cursor != null) ((Cursor) cursor).close();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the thread that called execute(). progressBar must already exist, so
            // startLoad has to run after onCreateView.
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
