/*
 * Notification list backed by a loader: the adapter starts with no cursor, the loader's cursor is
 * swapped in when loaded and dropped on reset, and each row shows the message with its formatted
 * date.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sndana.k23432.R;

import adapter.ActivityHolder;
import app.recharge.listener.CopyMessageListener;
import app.recharge.listener.NotificationCursorLoader;
import app.recharge.ui.ViewHolder;

/**
 * The notifications received, newest first; a long click copies a message.
 */
public class NotificationActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public ListView list;
    public CursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        list = findViewById(R.id.notification_list);
        final ActivityHolder owner = new ActivityHolder(this);
        // Null cursor and flags 0: rows appear only once onLoadFinished supplies data.
        adapter = new CursorAdapter(this, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View row = LayoutInflater.from(context).inflate(R.layout.notification_row, parent, false);
                // The holder keeps the row's two text views in the tag, so bindView skips
                // findViewById on recycled rows.
                ViewHolder holder = new ViewHolder();
                holder.labelView = row.findViewById(R.id.notification_date);
                holder.valueView = row.findViewById(R.id.notification_message);
                row.setTag(holder);
                return row;
            }

            @Override
            public void bindView(View row, Context context, Cursor cursor) {
                ViewHolder holder = (ViewHolder) row.getTag();
                // getColumnIndexOrThrow throws if the cursor has no message or date column.
                String message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                holder.valueView.setText(message);
                // The date column is read as a long time value and shown as day-month-year with
                // 24-hour time.
                holder.labelView.setText(DateFormat.format("dd-MM-yyyy HH:mm:ss",
                        cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
                // The listener is replaced on each bind because rows are recycled, so a long click
                // copies the message now shown.
                row.setOnLongClickListener(new CopyMessageListener(owner, message));
            }
        };
        list.setAdapter(adapter);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new NotificationCursorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor, unlike changeCursor, does not close the previous cursor.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
