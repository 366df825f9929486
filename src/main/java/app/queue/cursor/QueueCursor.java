/*
 * Presents the playback service's queue as a cursor whose rows follow queue order, including
 * repeated tracks. reload takes the queued ids from the service and runs one media store query for
 * all of them, sorted by id. It copies the sorted ids into loadedIds and asks the service to drop
 * queued ids the store lacks. onMove binary-searches loadedIds to move the backing cursor to the
 * queued track's row, and the getters read that row. Failed int, long and string reads return 0 or
 * "" and call onChange.
 */
package app.queue.cursor;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.MediaStore;

import app.util.MediaStoreUtils;
import media.playback.IMediaPlaybackService;

import java.util.Arrays;

public class QueueCursor extends AbstractCursor {
    /**
     * Queue cursor context
     */
    public final Context context;
    /**
     * Cursor projection
     */
    public final String[] projection;
    /**
     * Service binder
     */
    public final IMediaPlaybackService service;
    /**
     * Service queue
     */
    public long[] queueIds;
    /**
     * Queue size
     */
    public int queueSize;
    /**
     * Active cursor
     */
    public Cursor activeCursor;
    /**
     * Loaded queue ids
     */
    public long[] loadedIds;
    /**
     * Current cursor position
     */
    public int currentPosition;

    /**
     * Create new play queue cursor
     *
     * @param context    App context
     * @param service    Service binder instance
     * @param projection Cursor projection
     */
    public QueueCursor(final Context context, final IMediaPlaybackService service, final String[] projection) {
        this.context = context;
        this.projection = projection;
        this.service = service;
        // Get queue cursor
        reload();
    }

    /**
     * Load play queue cursor
     */
    public final void reload() {
        // Closes the previous backing cursor before it is replaced, so a requery does not leak it.
        if (activeCursor != null) {
            activeCursor.close();
        }
        activeCursor = null;
        try {
            queueIds = service.getQueue();
        } catch (final Exception ignored) {
            // A failed service call counts as an empty queue, so getCount returns 0.
            queueIds = new long[0];
        }
        queueSize = queueIds.length;
        if (queueSize == 0) {
            // With an empty queue no query runs and activeCursor stays null; getCount is 0, so no
            // row is read.
            return;
        }
        // For queue ids {12, 7, 30} this builds "_id IN (12,7,30)".
        final StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media._ID + " IN (");
        for (int i = 0; i < queueSize; i++) {
            where.append(queueIds[i]);
            if (i < queueSize - 1) {
                where.append(",");
            }
        }
        where.append(")");
        // Sorting by _ID keeps the rows in ascending id order, which is what lets onMove
        // binary-search loadedIds.
        activeCursor = MediaStoreUtils.safeQuery(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                where.toString(), null, MediaStore.Audio.Media._ID);
        // Make sure the cursor was created successfully
        if (activeCursor == null) {
            // A failed query leaves the cursor with no rows.
            queueSize = 0;
            return;
        }
        // Get database quick ids
        final int n = activeCursor.getCount();
        // loadedIds[i] is the id at backing row i, in ascending order.
        loadedIds = new long[n];
        activeCursor.moveToFirst();
        final int colIdx = activeCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        for (int i = 0; i < n; i++) {
            loadedIds[i] = activeCursor.getLong(colIdx);
            activeCursor.moveToNext();
        }
        activeCursor.moveToFirst();
        currentPosition = -1;
        // Remove queue ids that were not found in the media store
        try {
            int missing = 0;
            // Each queued id that has no media store row is removed from the service queue, and
            // missing adds up the counts the service returns.
            for (int i = queueIds.length - 1; i >= 0; i--) {
                final long queueId = queueIds[i];
                if (Arrays.binarySearch(loadedIds, queueId) < 0) {
                    missing += service.removeAudioIds(new long[]{queueId});
                }
            }
            if (missing > 0) {
                // Re-reads the queue after removals so positions match the service; an empty
                // result clears loadedIds, and onMove then refuses every move.
                queueIds = service.getQueue();
                queueSize = queueIds.length;
                if (queueSize == 0) {
                    loadedIds = null;
                }
            }
        } catch (final RemoteException ignored) {
            queueIds = new long[0];
            queueSize = 0;
        }
    }

    @Override
    public void deactivate() {
        if (activeCursor != null) {
            activeCursor.close();
        }
    }

    @Override
    public void close() {
        super.close();
        if (activeCursor != null) {
            activeCursor.close();
        }
    }

    @Override
    public String[] getColumnNames() {
        // The query used this same projection, so a column index here is also valid on
        // activeCursor.
        return projection;
    }

    @Override
    public int getCount() {
        // The count is the queue length, not the number of store rows; a track queued twice gives
        // two rows backed by one store row.
        return queueSize;
    }

    @Override
    public double getDouble(final int column) {
        return activeCursor.getDouble(column);
    }

    @Override
    public float getFloat(final int column) {
        return activeCursor.getFloat(column);
    }

    @Override
    public int getInt(final int column) {
        try {
            return activeCursor.getInt(column);
        } catch (final Exception ignored) {
            // Notifies content observers so the list can reload, then returns 0 in place of the
            // unreadable value.
            onChange(true);
            return 0;
        }
    }

    @Override
    public long getLong(final int column) {
        try {
            return activeCursor.getLong(column);
        } catch (final Exception ignored) {
            onChange(true);
            return 0;
        }
    }

    @Override
    public short getShort(final int column) {
        return activeCursor.getShort(column);
    }

    @Override
    public String getString(final int column) {
        try {
            return activeCursor.getString(column);
        } catch (final Exception ignored) {
            onChange(true);
            return "";
        }
    }

    @Override
    public int getType(final int column) {
        return activeCursor.getType(column);
    }

    @Override
    public boolean isNull(final int column) {
        return activeCursor.isNull(column);
    }

    @Override
    public boolean onMove(final int oldPosition, final int newPosition) {
        if (oldPosition == newPosition) {
            return true;
        }
        // Refuses moves when no ids are loaded or the position is past the queue's end.
        if ((queueIds == null) || (loadedIds == null) || (newPosition >= queueIds.length)) {
            return false;
        }
        // For queueIds {30, 12} and loadedIds {12, 30}, position 0 finds id 30 at index 1, so
        // backing row 1 is used.
        final int row = Arrays.binarySearch(loadedIds, queueIds[newPosition]);
        activeCursor.moveToPosition(row);
        currentPosition = newPosition;
        return true;
    }

    @Override
    public boolean requery() {
        // A requery rebuilds all state through reload.
        reload();
        return true;
    }
}
