/*
 * Tests of the QueueFragment inside Activity_queue against the playback service. The list rows
 * must follow the queue order and mark the playing row. Tapping, dragging, multi-select removal,
 * the row menu and the clear menu must each change the service queue, with the adapter following.
 * setUp queues all sample tracks from position 0 and plays them before the activity is built, so
 * the fragment loads a live queue. Rows are rendered fresh through adapter.getView from the
 * current cursor, not read from laid-out children.
 */
package com.music.player.mp3player.white.audio.activ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.album.ui.QueueFragment;
import app.queue.cursor.QueueCursor;
import com.music.player.mp3player.white.R;
import media.playback.IMediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueueScreenTest {
    IMediaPlaybackService binder;
    long[] ids;
    QueueFragment fragment;
    Activity_queue activity;

    @Before
    public void setUp() throws Exception {
        PlayerHost.start();
        binder = PlayerHost.binder;
        ids = PlayerHost.ids;
        binder.open(ids, 0);
        binder.play();
        activity = Robolectric.buildActivity(Activity_queue.class).setup().get();
        PlayerHost.idle(100);
        fragment = (QueueFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /**
     * A null convertView makes the adapter build a new row, so no state from an earlier row
     * carries over.
     */
    View row(int position) {
        return fragment.adapter.getView(position, null, fragment.listView);
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.line1)).getText().toString();
    }

    @Test
    public void listsTheQueueInOrderWithThePlayingRowMarkedAndPlaysATappedRow() throws Exception {
        assertEquals(ids.length, fragment.adapter.getCount());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(PlayerHost.title(ids[i]), rowTitle(i));
        }
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.play_indicator).getVisibility());
        // Rows that are not playing hide the indicator with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.play_indicator).getVisibility());

        ListView list = fragment.listView;
        // Clicking position 2 must move the service to queue position 2 and move the indicator to
        // that row.
        list.performItemClick(row(2), 2, ids[2]);
        PlayerHost.idle(100);
        assertEquals(2, binder.getQueuePosition());
        assertEquals(ids[2], binder.getAudioId());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.play_indicator).getVisibility());
    }

    @Test
    public void dragReordersTheServiceQueueAndTheActionModeRemovesRows() throws Exception {
        Cursor replaced = ((QueueCursor) fragment.adapter.getCursor()).activeCursor;
        // ItemDropListener is an inner class, so it is created on the fragment. drop(0, 1) swaps
        // the first two entries, giving ids[1], ids[0], ids[2] and so on.
        fragment.new ItemDropListener().drop(0, 1);
        PlayerHost.idle(100);
        // The drop shows a new queue cursor; the replaced one let go of its media-store rows.
        assertTrue(replaced.isClosed());
        assertEquals(ids[1], binder.getQueue()[0]);
        assertEquals(ids[0], binder.getQueue()[1]);
        assertEquals(PlayerHost.title(ids[1]), rowTitle(0));

        ListView list = fragment.listView;
        // The long click starts action mode with row 0 selected, and the item click adds row 2.
        // After the drop these hold ids[1] and ids[2], so removing both leaves ids[0] first and
        // two fewer entries.
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        list.performItemClick(row(2), 2, 0);
        assertNotNull(fragment.actionMode);
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, fragment.actionMode.getMenu().findItem(R.id.action_remove));
        PlayerHost.idle(100);
        long[] queue = binder.getQueue();
        assertEquals(ids.length - 2, queue.length);
        assertEquals(ids[0], queue[0]);
        assertEquals(ids.length - 2, fragment.adapter.getCount());
        assertEquals(PlayerHost.title(ids[0]), rowTitle(0));
    }

    @Test
    public void theMenuClearsTheQueueAndTheRowMenuRemovesOneRow() throws Exception {
        // menuPosition is set directly in place of opening the row's popup, so remove acts on row
        // 1 (ids[1]), leaving ids[0] and ids[2] at the front. The adapter count is already lower
        // before any idle.
        fragment.adapter.menuPosition = 1;
        fragment.adapter.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(R.id.action_remove));
        assertArrayEquals(new long[]{ids[0], ids[2]}, java.util.Arrays.copyOf(binder.getQueue(), 2));
        assertEquals(ids.length - 1, fragment.adapter.getCount());
        PlayerHost.idle(100);

        shadowOf(activity).clickMenuItem(R.id.action_clear_playlist);
        PlayerHost.idle(100);
        // Clearing leaves an empty queue and no current track, reported as audio id -1.
        assertEquals(0, binder.getQueue().length);
        assertEquals(-1, binder.getAudioId());
        assertEquals(0, fragment.adapter.getCount());
    }
}
