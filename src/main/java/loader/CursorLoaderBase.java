/*
 * Caches the last cursor produced by a subclass's loadInBackground and hands it back on each
 * start. It loads again only when a content change was flagged or nothing is cached. deliverResult
 * replaces the cached cursor and closes the one it replaced, and onReset closes the cached one.
 * Subclasses call registerObserver on each new cursor so that changes under its URI trigger a
 * reload.
 */
package loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Loads a cursor in the background and loads again when the data under its URI changes.
 */
public abstract class CursorLoaderBase extends AsyncTaskLoader<Cursor> {

    public final Context context;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public CursorLoaderBase(Context context) {
        super(context);
        // Only the application context is kept, so the loader does not hold on to the context it
        // was built with.
        this.context = context.getApplicationContext();
    }

    @Override
    public abstract Cursor loadInBackground();

    public void registerObserver(Cursor cursor, Uri uri) {
        cursor.registerContentObserver(observer);
        // Notifications on uri reach the observer, which forces a new load.
        cursor.setNotificationUri(context.getContentResolver(), uri);
    }

    @Override
    public void deliverResult(Cursor data) {
        Cursor old = cursor;
        cursor = data;
        // While the loader is stopped, the result is cached but not delivered, and onStartLoading
        // delivers it later.
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one is delivered. It is never closed when
        // the same cursor is delivered again, as onStartLoading does.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // takeContentChanged also clears the flag, so a change seen while stopped causes exactly
        // one reload.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
