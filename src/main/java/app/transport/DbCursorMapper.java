/*
 * Maps event store database inputs to results and follows up finished review tasks, with mode
 * choosing the branch in both apply and onComplete. Cursor branches join blobs, test for rows,
 * read a first long or build TransportContext objects, and mode 2 queries an SQLiteDatabase and
 * maps the rows through a new mode 6 instance. In onComplete, mode 11 starts the review
 * confirmation flow and chains a mode 12 instance whose default branch clears
 * MainActivity.awaitingResult.
 */
package app.transport;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Base64;

import androidx.activity.h_2;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import common.MathUtil;

import java.util.ArrayList;
import java.util.List;

import mapping.PriorityMapper;

import mojo.Platform;

import net.brinevio.flt.MainActivity;

import persistence.DbFunction;
import persistence.SQLiteEventStore;

import review.CallbackReceiver;
import review.ConfirmationInfo;

import runtime.TransportContext;
import runtime.TransportContextBuilder;

import synchronization.DatabaseTimeoutException;

import tasks.CompleteListener;
import tasks.HttpFuture;
import tasks.TaskSource;

/**
 * Numbered callbacks for the event store queries and the review flow, selected by {@code mode}.
 */
public final class DbCursorMapper implements DbFunction, CompleteListener {
    /**
     * apply handles 2 to 9 and onComplete handles 11; any other value takes each switch's default
     * branch.
     */
    public final int mode;

    public DbCursorMapper(int mode) {
        this.mode = mode;
    }

    /**
     * The argument is a Throwable for modes 3 and 5, an SQLiteDatabase for 2, and a Cursor
     * otherwise.
     */
    @Override
    public Object apply(Object c) {
        switch (mode) {
            default -> {
                // Joins the column 0 blobs in row order and sizes the output once. Blobs of 3 and
                // 5 bytes give 8 bytes, with the second copied from offset 3, and no rows give an
                // empty array.
                var cursor = (Cursor) c;
                var blobs = new ArrayList<byte[]>();
                var blobSize = 0;
                while (cursor.moveToNext()) {
                    byte[] blob = cursor.getBlob(0);
                    blobs.add(blob);
                    blobSize += blob.length;
                }
                byte[] result = new byte[blobSize];
                var pos = 0;
                for (var blob : blobs) {
                    System.arraycopy(blob, 0, result, pos, blob.length);
                    pos += blob.length;
                }
                return result;
            }
            case 9 -> {
                return ((Cursor) c).moveToNext();
            }
            case 8 -> {
                return ((Cursor) c).getCount() > 0;
            }
            case 7 -> {
                var cursor = (Cursor) c;
                // No row yields null here, whereas mode 4 yields 0L.
                return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : null;
            }
            case 6 -> {
                var cursor = (Cursor) c;
                var contexts = new ArrayList<>();
                while (cursor.moveToNext()) {
                    TransportContextBuilder builder = TransportContext.builder();
                    // Column 0, the _id, is skipped, and a null extras column stays null instead
                    // of being Base64-decoded.
                    builder.setBackendName(cursor.getString(1));
                    builder.setPriority(PriorityMapper.fromValue(cursor.getInt(2)));
                    String extras = cursor.getString(3);
                    builder.extras = extras == null ? null : Base64.decode(extras, 0);
                    contexts.add(builder.build());
                }
                return contexts;
            }
            case 5 -> {
                // The Throwable becomes the cause, so the original failure stays visible under the
                // timeout.
                throw new DatabaseTimeoutException("Timed out while trying to acquire the lock.", (Throwable) c);
            }
            case 4 -> {
                var cursor = (Cursor) c;
                return cursor.moveToNext() ? cursor.getLong(0) : 0L;
            }
            case 3 -> {
                throw new DatabaseTimeoutException("Timed out while trying to open db.", (Throwable) c);
            }
            case 2 -> {
                var database = (SQLiteDatabase) c;
                // Lists each transport context referenced by at least one event, once each because
                // of distinct.
                return (List) SQLiteEventStore.tryWithCursor(database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        new String[0]), new DbCursorMapper(6));
            }
        }
    }

    @Override
    public void onComplete(HttpFuture t) {
        switch (mode) {
            default -> MainActivity.awaitingResult = false;
            case 11 -> {
                // A failed task does nothing. Success sets awaitingResult so that resumeApp skips
                // restarting billing meanwhile.
                if (t.isSuccessful()) {
                    ConfirmationInfo resultBase = (ConfirmationInfo) t.getResult();
                    Activity activity = Platform.activity;
                    MainActivity.awaitingResult = true;
                    h_2 reviewManager = MathUtil.reviewManager;
                    HttpFuture task;
                    // With skipDialog, a task is completed at once with a null result and its
                    // listeners are flushed, so no UI is shown.
                    if (resultBase.skipDialog) {
                        task = new HttpFuture();
                        synchronized (task.lock) {
                            task.checkNotComplete();
                            task.complete = true;
                            task.result = null;
                        }

                        task.listenerQueue.flush(task);
                    } else {
                        // Otherwise the dialog activity gets the confirmation intent, the UI
                        // visibility flags and a CallbackReceiver tied to a new TaskSource, whose
                        // task completes later.
                        Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
                        intent.putExtra("confirmation_intent", resultBase.confirmationIntent);
                        intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());

                        TaskSource tcs = new TaskSource();
                        intent.putExtra("result_receiver", new CallbackReceiver((Handler) reviewManager.c, tcs));
                        activity.startActivity(intent);
                        task = tcs.task;
                    }

                    if (task != null) {
                        // The mode 12 listener clears awaitingResult through the default branch.
                        task.addOnCompleteListener(new DbCursorMapper(12));
                    }
                }
            }
        }
    }
}
