/*
 * Finds external audio tracks whose file contents hash to the same MD5 as another track, and lists
 * them with play, queue, share and delete actions. onViewCreated or a sort choice calls startScan,
 * which runs a DuplicateTask. On the main thread it shows progress. In the background it hashes
 * every file, compares the hashes pairwise, stores the matching ids in duplicateIds and queries
 * those tracks. The resulting cursor is then swapped into mTrackAdapter. mActionMode decides
 * whether a row click plays or toggles selection, and mSelectedPositions is shared with the
 * adapter and read when a contextual action runs. A "filedel" event re-queries the stored ids
 * without hashing again.
 */
package app.album.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.AlbumTrackAdapter;
import app.media.ItemClickSupport;
import app.media.ItemPopupMenu;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists audio tracks whose files share an MD5 digest with at least one other track.
 */
public class DuplicatesFragment extends BaseFragment implements AlbumTrackAdapter.OnAlbumTrackClickListener {


    /**
     * The current or last scan. cancelScan sets it to null only when it stops an unfinished task,
     * so a finished task stays here and tells onViewCreated that no rescan is needed.
     */
    public DuplicateTask mTaskDuplicate;
    public TextView mTextTitle;
    public TextView mTextScanning;
    public TextView mTextProgress;
    /**
     * Written in doInBackground on the background thread and read on the main thread by
     * onMessageEvent.
     */
    public Long[] duplicateIds;
    /**
     * Adapter positions, not track ids. onActionItemClicked turns them into ids through the
     * current cursor, so they are valid only for the cursor they were picked on.
     */
    public ArrayList<Integer> mSelectedPositions;
    public AlbumTrackAdapter mTrackAdapter;
    public RecyclerView mRecycler;
    /**
     * Non-null exactly while the contextual bar is open. It makes clicks toggle selection, blocks
     * a second long-click mode and makes the back key be consumed.
     */
    public ActionMode mActionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The retained instance keeps the adapter, the selection list and the task across
        // configuration changes. That is why onViewCreated only scans when there is no saved
        // state or no finished scan.
        setRetainInstance(true);

        mSelectedPositions = new ArrayList<>();
        // The adapter shares this selection list, so toggling a position here changes its
        // highlight after notifyItemChanged.
        mTrackAdapter = new AlbumTrackAdapter(getActivity(), null, mSelectedPositions);
        mTrackAdapter.clickListener = this;

        if (mTrackAdapter != null) {
            // The adapter draws selected rows in the app's secondary color.
            int accentColor = MyApplication.secondaryColor;
            if (mTrackAdapter.highlightColor != accentColor) {
            	mTrackAdapter.highlightColor = accentColor;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The items of frg_songs are the sort choices handled in onOptionsItemSelected.
        inflater.inflate(R.menu.frg_songs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle savedInstanceState) {
        View v = inf.inflate(R.layout.frag_same, parent, false);

        mTextTitle = v.findViewById(R.id.txt_titles);
        mTextProgress = v.findViewById(R.id.txt_prog);
        mTextScanning = v.findViewById(R.id.txt_scanning);
  
        mRecycler = v.findViewById(R.id.rv);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(getActivity());
        mRecycler.setLayoutManager(lm);
        
        mRecycler.setAdapter(mTrackAdapter);
   
        ItemClickSupport.attach(mRecycler).itemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {

            	// While the contextual bar is open, a click toggles selection instead of playing.
            	if (mActionMode != null) {
                    if (null!=mSelectedPositions) {
                        toggleSelection(DuplicatesFragment.this, position);
                        ((AlbumTrackAdapter) mRecycler.getAdapter()).notifyItemChanged(position);
                    }
                	return;
                }

                // Reads the cursor currently held by the adapter, which is the last one passed to
                // swapCursor, or null before any scan result.
                final Cursor cursor = ((AlbumTrackAdapter) mRecycler.getAdapter()).cursor;
                if (cursor == null) {
                    return;
                } 
                try{
                	cursor.moveToPosition(position);
                
                } catch (Exception e) {
                	e.printStackTrace(); 
                	return;
                }
                // The result cursor must contain an _ID column, or getColumnIndex returns -1 and
                // getLong fails.
                final long id = cursor.getLong(cursor.getColumnIndex(AudioColumns._ID));

                // Posting defers playback until the click handling has returned. The Handler uses
                // the main looper of the thread that creates it.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                	@Override
                	public void run() {
                		 // Plays a one-track list starting at index 0, so only the clicked
                		 // duplicate plays.
                		 MediaStoreUtils.playTracks(getActivity(), new long[] {id}, 0, false);
	                	}
	     		});
            }
        };
        
        ItemClickSupport.attach(mRecycler).itemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
            	if (mActionMode != null) {
                    // Returning false leaves a long click unconsumed while a mode is already
                    // active.
                    return false;
                }
                // Start the contextual action bar
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                if (null!=mSelectedPositions) {
                	toggleSelection(DuplicatesFragment.this, position);
                    ((AlbumTrackAdapter) mRecycler.getAdapter()).notifyItemChanged(position);
                    }
                // Runs after the mode has started, so the newly shown contextual bar gets the
                // color.
                MediaUtils.applyActionBarColor(getActivity());
                return true;

            }
        };
        
        // Consume the back key while the action mode is active
        v.setFocusableInTouchMode(true);
        // Key events go only to the focused view, so the listener below needs this focus.
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            { 
                // Only ACTION_DOWN is consumed, and only while the action mode is open. This works
                // only while this view holds focus.
                if (keyCode == KeyEvent.KEYCODE_BACK  
                		&& event.getAction() == KeyEvent.ACTION_DOWN) {
                	if (mActionMode!=null)
                		return true;
                
                }
                return false; 
            }
        });

        return v;
    }
    
    public final void startScan(){
        // An AsyncTask can execute only once, so a new task is built each time. Cancelling the
        // running one first means its result is dropped rather than shown over the new scan.
        if (mTaskDuplicate!=null && mTaskDuplicate.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) only flags and interrupts the thread. The loops in doInBackground poll
            // isCancelled and return null at their next check.
            mTaskDuplicate.cancel(true);
        }
        mTaskDuplicate = new DuplicateTask();
        mTaskDuplicate.execute();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new scan runs on first creation, and after recreation when onDestroyView cancelled
        // the scan (which clears mTaskDuplicate). After a finished scan, the retained adapter
        // still holds the last result cursor.
        if (savedInstanceState == null || mTaskDuplicate == null) {
            startScan();
        }

		if (savedInstanceState!=null) {
			boolean actionMode = savedInstanceState.getBoolean("actnmd", false);
			if (actionMode) {
					// The contextual bar is restored after recreation. The retained
					// mSelectedPositions still holds the selection.
					mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
					MediaUtils.applyActionBarColor(getActivity());
				
			}
		}
    }

    /**
     * Unlike startScan, it also drops the reference, so the next onViewCreated starts a fresh
     * scan.
     */
    public final void cancelScan() {
        if (mTaskDuplicate!=null && mTaskDuplicate.getStatus() != AsyncTask.Status.FINISHED) {
            mTaskDuplicate.cancel(true);
            mTaskDuplicate = null;
        }
    }
    @Override
    public void onDestroyView() {
        // Also runs on rotation, because a retained fragment still loses its view.
        cancelScan();
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        cancelScan();
        super.onDestroy();
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// This flag is read back in onViewCreated to reopen the contextual bar.
    	if (mActionMode!=null) {
			// The key "actnmd" must match the one read in onViewCreated.
			outState.putBoolean("actnmd",true);
    	}else {
			outState.putBoolean("actnmd",false);
    	}
        super.onSaveInstanceState(outState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every sort choice stores the sort column and rescans from the start.
        switch (item.getItemId()) {
            case R.id.action_title:
            	MediaStoreUtils.saveSongSort(getActivity(),AudioColumns.TITLE);
            	startScan();
                return true;
            case R.id.action_album:
            	MediaStoreUtils.saveSongSort(getActivity(), AudioColumns.ALBUM);
            	startScan();
                return true;
            case R.id.action_artist:
            	MediaStoreUtils.saveSongSort(getActivity(), AudioColumns.ARTIST);
            	startScan();
                return true;
            case R.id.action_date:
            	MediaStoreUtils.saveSongSort(getActivity(), AudioColumns.DATE_ADDED);
            	startScan();
                return true;
            case R.id.action_duration:
            	MediaStoreUtils.saveSongSort(getActivity(), AudioColumns.DURATION);
            	startScan();
                return true;
            case R.id.action_defaulto:
            	MediaStoreUtils.saveSongSort(getActivity(), AudioColumns.TITLE_KEY);
            	startScan();
                return true;
        }
        // Returning false leaves other menu items to other handlers.
        return false;
    }

    /**
     * Shows or hides the scan progress views.
     */
    public static void setProgressVisible(final DuplicatesFragment fragment, final boolean visible) {
        // Only mTextProgress is checked. mTextScanning comes from the same layout in onCreateView,
        // so it is set at the same time.
        if (fragment.mTextProgress!=null){
        // INVISIBLE rather than GONE keeps the space these views take, so the layout does not
        // shift when a scan starts or ends.
        fragment.mTextProgress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        fragment.mTextScanning.setVisibility(visible ? View.VISIBLE : View.INVISIBLE); 
    }
    }

    /**
     * progress is a percent from 0 to 100. fileName is the full path from MediaColumns.DATA.
     */
    public class ProgressInfo {
    	public final int progress;
    	public final String fileName;
		public ProgressInfo(int progress, String fileName) {
			this.progress = progress;
			this.fileName = fileName;
	}
    }

    /**
     * Hashes every external audio file in the background and returns a cursor over the tracks
     * found to have duplicates, or null.
     */
    public class DuplicateTask extends AsyncTask<Void, ProgressInfo, Cursor> {
        /**
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground starts, so touching views is allowed
            // here.
            setProgressVisible(DuplicatesFragment.this, true);
        }

        /**
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Cursor doInBackground(Void... params) {
             // Empty arrays make the duplicate search run zero times and return null when the
             // query gives no cursor.
             String[] md5s = new String[0];
             Long[] id = new Long[0];
            // The projection order fixes the column indexes used below: 0 is the file path and 1
            // is the track id. Null selection and sort return every external audio row.
            Cursor cursor = MediaStoreUtils.safeQuery(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                    MediaColumns.DATA,
                    AudioColumns._ID},
                    null, null, null);
            if (cursor!=null) {
                try {
                // An empty library returns null, and onPostExecute shows the no-duplicates
                // message.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return null;
                }
                // md5s and id are parallel arrays, so the hash at index i belongs to the track id
                // at index i.
                md5s = new String[cursor.getCount()];
                id = new Long[md5s.length];
                for (int i = 0; i < md5s.length; ++i) {
                    if (isCancelled()) {
                        cursor.close();
                        return null;
                    }
                    // The cursor starts before the first row, so the i-th moveToNext lands on row
                    // i.
                    cursor.moveToNext();
                    // Integer percent before processing row i. For example, i = 5 of 20 gives 25.
                    // The loop never reaches 100, so 100 is published after it.
                    int progress = (int) ((((float) i / (float) md5s.length)) * 100f);
                    // publishProgress hands the value to onProgressUpdate on the main thread.
                    publishProgress(new ProgressInfo(progress, cursor.getString(0)));
                    // computeMd5 returns "" for a missing or unreadable file, and the search below
                    // skips that entry.
                    md5s[i] = computeMd5(DuplicatesFragment.this, cursor.getString(0));
                    // The id is read after hashing, so the cursor must still be on row i. Nothing
                    // between the two calls moves it.
                    id[i] = cursor.getLong(1);
                }

                // An empty file name clears the title line on the last update.
                publishProgress(new ProgressInfo(100, ""));
                cursor.close();// end of find files
        } catch (Exception e){
    e.printStackTrace();
    cursor.close();
        }

            // find duplicates
            ArrayList<Long> foundFiles = new ArrayList<>();
            // totalItems is 0 when the query returned no cursor, and then both loops are skipped.
            int totalItems = md5s.length;
            // Compares every pair of hashes, so the cost grows with n². Once a hash is shared by k
            // files, all k ids are added, each only once, in order of first appearance.
            for (int i = 0; i < totalItems; i++) {
                if (isCancelled())
                    return null;
                // An empty hash means the file was missing or unreadable, and a null one that the
                // cursor failed before reaching it. Skipping them keeps such files from being
                // matched with each other.
                if (md5s[i] == null || md5s[i].equals(""))
                    continue;
                // Example with hashes [A, B, A, ""] and ids [1, 2, 3, 4]. At i = 0 the match at j
                // = 2 adds 1 then 3. i = 1 finds nothing. At i = 2 both ids are already present. i
                // = 3 is skipped, so the result is [1, 3].
                boolean gotOne = false;
                for (int j = 0; j < totalItems; j++) {
                    if (isCancelled())
                        return null;
                    if (i == j)
                        continue;
                    if (md5s[i].equals(md5s[j])) {
                        // gotOne makes id[i] be added at most once for this i, however many other
                        // files share its hash.
                        if (!gotOne) {
                            gotOne = true;
                            // contains is a linear search of the list, which adds to the pairwise
                            // cost when many files match.
                            if (!foundFiles.contains(id[i]))
                                foundFiles.add(id[i]);
                        }
                        if (!foundFiles.contains(id[j]))
                            foundFiles.add(id[j]);
                    }
                }
            }
            if (foundFiles.size() > 0) {
                // The ids are kept so that onMessageEvent can query the same tracks again after a
                // deletion.
                duplicateIds = new Long[foundFiles.size()];
                // The array was sized to the list, so toArray fills it in place and keeps the
                // order the ids were found in.
                duplicateIds = foundFiles.toArray(duplicateIds);
                // The query runs on the background thread, and the returned cursor becomes the
                // adapter's data in onPostExecute.
                return MediaStoreUtils.queryTracksByIds(getContext(), duplicateIds);
            }
    }
            return null;

    }

        /**
         * @see android.os.AsyncTask#onProgressUpdate(Progress[])
         */
        @Override
        protected void onProgressUpdate(ProgressInfo... values) {
            if (mTextProgress != null) {
                try {
                    // For example, progress 25 is shown as "25 % ".
                    String mdia = String.valueOf(values[0].progress)+ " % ";
                    mTextProgress.setText(mdia);
                    // getName strips the directories from the path.
                    mTextTitle.setText(FilenameUtils.getName(values[0].fileName));
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
            super.onProgressUpdate(values);
        }

        /**
         * @see android.os.AsyncTask#onPostExecute(Object)
         */
        @Override
		protected void onPostExecute(Cursor c) {
            super.onPostExecute(c);
            // Checked again because cancel may land after doInBackground has returned.
            if (isCancelled())
            	return;
            
            // The view may have been destroyed while the scan ran in the background.
            if (mTextTitle == null)
            	return;
            
            setProgressVisible(DuplicatesFragment.this, false);
            // Null covers no duplicates, an empty library, a failed query and a cancelled scan.
            if (c == null) {
            	mTextTitle.setText(getString(R.string.nodupfiles));
            	mTextTitle.setVisibility(View.VISIBLE);
                // Swapping in null empties the list, so the tracks from an earlier scan are not
                // left on screen.
                if (mTrackAdapter != null) mTrackAdapter.swapCursor(null);
            } else {
            	// The title line showed file names during the scan and is hidden once the list has
            	// results.
            	mTextTitle.setVisibility(View.GONE);
                if (mTrackAdapter != null)
                	mTrackAdapter.swapCursor(c);
            }
        }

        @Override
        protected void onCancelled(Cursor c) {
            // A cancelled task still returns its cursor, and onPostExecute is not called, so it is
            // closed here.
            if (c != null) c.close();
        }

    }

    /**
     * Contextual action bar callback, started by a long click on a list item.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // The items of frg_action_mod arrive in onActionItemClicked as item ids.
            inflater.inflate(R.menu.frg_action_mod, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False means the menu inflated in onCreateActionMode is never changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            Cursor cursor = ((AlbumTrackAdapter) mRecycler.getAdapter()).cursor;
            if (cursor != null) {
                // Must run before the mode finishes, because finishing clears mSelectedPositions.
                long[] ids = MediaStoreUtils.getIdsForPositions(getActivity(),cursor, mSelectedPositions);
                // The menu item id tells performAction which operation to apply to all selected
                // ids. The mode closes only when its callback reports completion.
                MediaStoreUtils.performAction(getActivity(),ids, item.getItemId(), false, new MediaStoreUtils.ActionCallback() {
                    @Override
                    public void onComplete() {
                        // Finishing the mode calls onDestroyActionMode, which clears the
                        // selection.
                        if (mode!=null) mode.finish();
                    }
                });
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing this lets clicks play again and lets a long click start a new mode.
            mActionMode = null;
            if (null!=mSelectedPositions){
                mSelectedPositions.clear();
                // Every row is redrawn, because any of them may have been highlighted.
                mRecycler.getAdapter().notifyDataSetChanged();
            }
        }
    };
    
    /**
     * Returns the upper-case MD5 hex digest of the file, or an empty string if it does not exist.
     */
    public static String computeMd5(DuplicatesFragment fragment, String file) {
    	// Returns the upper-case MD5 hex digest of the file. Returns "" when the file does not
    	// exist or any Throwable is thrown before the digest is formatted.
    	String md5Hex = "";
    	try {
    		File x = new File(file);
    		if (!x.exists()){
    			return md5Hex.toUpperCase();
    		}
	    	
	    	InputStream is = new FileInputStream(file);
			// The file is read in 1024-byte chunks, so memory use does not grow with file size.
			byte[] buffer = new byte[1024];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int numRead = 0;

			// Reads until read() returns -1. Only positive counts are fed to the digest.
			try {
				while (numRead != -1) {
					numRead = is.read(buffer);
					if (numRead > 0)
						digest.update(buffer, 0, numRead);

				}
			} finally {
				// The stream is closed even when a read throws. The Throwable is then caught below
				// and "" is returned.
				is.close();
			}
			// An MD5 digest is 16 bytes, so the loop produces 32 hex digits.
			byte[] md5Bytes = digest.digest();
			for (byte b : md5Bytes) {
				// Each byte becomes two hex digits with a leading zero: (b & 0xff) + 0x100 always
				// has three hex digits, and substring(1) drops the first. For byte 0x0a, 10 + 256
				// = 266 = "10a", which gives "0a". The result is 32 characters, upper-cased on
				// return.
				md5Hex += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
			}
			
			
        }catch(Throwable t) {
            t.printStackTrace();
        } 
    	
    	return md5Hex.toUpperCase();
	}

    
    /**
     * For example, with selection [2, 5], toggling 5 gives [2] and toggling 7 gives [2, 7].
     */
    public static void toggleSelection(DuplicatesFragment fragment, int position) {
        // remove(Integer) removes by value. remove(int) would treat the position as a list index.
        if (fragment.mSelectedPositions.contains(position)) {
            fragment.mSelectedPositions.remove(Integer.valueOf(position));
        } else {
            fragment.mSelectedPositions.add(Integer.valueOf(position));
        }
    }

    /**
     * Runs on the main thread, so both the query and swapCursor happen there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event){
        // Replaces the list with a fresh query over the ids from the last scan.
        if (null!=event && event.equals("filedel")){
    		if (mTrackAdapter!=null && null!=duplicateIds && duplicateIds.length>0)
    			mTrackAdapter.swapCursor(MediaStoreUtils.queryTracksByIds(getContext(), duplicateIds));
        }
    }

	/**
	 * Called by the adapter through the clickListener set in onCreate. It opens a popup of
	 * per-track actions anchored on the row's img_menu view.
	 */
	@Override
	public void onItemClick(View view, int position) {

		// The order of these labels must match the case numbers in the switch below.
		String[] listItems = {getResources().getString(R.string.play), getResources().getString(R.string.playnext), getResources()
				.getString(R.string.addtoqueue), getResources().getString(R.string.addtoqueueall),
				getResources().getString(R.string.addtoplaylist), getResources().getString(R.string.send),
				getResources().getString(R.string.delete),
				getResources().getString(R.string.cut),
				getResources().getString(R.string.setasringtone),  
				getResources().getString(R.string.details), getResources().getString(R.string.search)		
		};
		
		final Cursor cursor = ((AlbumTrackAdapter) mRecycler.getAdapter()).cursor;
		if (cursor == null) {
				return;
		}
		// An empty cursor has no row to move to, so nothing is shown.
		int aa = cursor.getCount();
		if (aa<1){
			return;
		}
		try{
			cursor.moveToPosition(position);
		
		} catch (Exception e) {
			e.printStackTrace(); 
			return;
		}
		cursor.getString(cursor.getColumnIndex(AudioColumns.TITLE));
		// The id is captured in a final local, so each popup action applies to the row that was
		// clicked even if the cursor moves later.
		final long id = cursor.getLong(cursor.getColumnIndex(AudioColumns._ID));
		ItemPopupMenu dialog = new ItemPopupMenu(getActivity(),view.findViewById(R.id.img_menu), listItems);

		dialog.onPopupItemClickListener = new ItemPopupMenu.OnPopupItemClickListener() {
			@Override
			public void onPopupItemClick(View source, int pos) {
				// pos is the index into listItems. For example, 6 is the delete label and calls
				// deleteTracks.
				switch (pos) {
				case 0: {
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							MediaStoreUtils.playTracks(getActivity(), new long[] { id }, 0, false);
						}
					});
					break;
				}
				case 1:
					// The argument 2 goes with the "playnext" label and 3 with the "addtoqueue"
					// label.
					MediaStoreUtils.addToQueue(getActivity(), new long[] { id }, 2);
					break;
				case 2:
					MediaStoreUtils.addToQueue(getActivity(), new long[] { id }, 3);
					break;
				case 3: {
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Uses every track in the current list, not just the clicked one.
							MediaStoreUtils.addToQueue(getActivity(), MediaStoreUtils.cursorToIds(getActivity(), cursor), 3);
						}
					});
					break;
				}
				case 4:
					MediaStoreUtils.showPlaylistPicker(getActivity(), new long[] { id });
					break;
				case 5:
					MediaStoreUtils.shareTracks(getActivity(), new long[] { id }, false);
					break;
				case 6:
					MediaStoreUtils.deleteTracks(getActivity(), new long[] { id });
					break;
				case 7:
					MediaStoreUtils.editTrack(getActivity(), id);
					break;
				case 8:
					MediaStoreUtils.setAsRingtone(getActivity(), Long.valueOf(id), "");
					break;
				case 9:
					MediaStoreUtils.showTrackInfo(getActivity(), Long.valueOf(id));
					break;
				case 10:
					MediaStoreUtils.searchTrack(getActivity(), Long.valueOf(id), 103);
					break;
				}

			}
		};
		dialog.show();

	}
}
