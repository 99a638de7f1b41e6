/*
 * Background cursor loader for the notification list. It queries every row and column of the
 * notification table, newest date first, through the NotificationDatabase singleton. A query
 * failure yields null instead of an exception; a non-null cursor is passed to registerObserver
 * with notificationUri and its count is logged.
 */
package app.recharge.listener;

import android.database.Cursor;
import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import database.NotificationDatabase;
import loader.CursorLoaderBase;

public final class NotificationCursorLoader extends CursorLoaderBase {
    public NotificationCursorLoader(androidx.fragment.app.FragmentActivity context) {
        super(context);
    }

    @Override
    public final Cursor loadInBackground() {
        Cursor data = null;
        try {
            NotificationDatabase notificationDatabase = NotificationDatabase.getInstance(this.context);
            Cursor queryDatabase;
            try {
                // Null columns, selection and grouping mean all columns of all rows, ordered by
                // date with the newest first.
                queryDatabase = notificationDatabase.helper.getReadableDatabase()
                        .query("notification", null, null, null, null, null, "date desc");
            } catch (Exception e) {
                e.printStackTrace();
                // Query failures are printed and turned into a null cursor, so the loader returns
                // null rather than throwing.
                queryDatabase = null;
            }
            if (queryDatabase != null) {
                // Makes the query run here instead of on first access
                queryDatabase.getCount();
            }
            data = queryDatabase;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Only a real cursor is registered and counted; on failure null is returned untouched.
        if (data != null) {
            registerObserver(data, NotificationDatabase.notificationUri);
            logging.AppLog.logger.info("count:  %s", data.getCount());
        }
        return data;
    }
}
