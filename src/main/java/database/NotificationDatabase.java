/*
 * One application-wide SQLite helper over notifications.db that creates the mobilemoneylog,
 * messages and notification tables on first open. getTransactionIds reads the ids of log rows with
 * status 2, and updateTransactionStatus rewrites a row's status and notifies observers of logUri.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/** The app's database: the mobile-money log, the messages table and the notifications shown to the user. */
public class NotificationDatabase {
    public static Uri logUri = Uri.parse("content://com.sndana.k23432/mobilemoneylog");
    public static Uri notificationUri = Uri.parse("content://com.sndana.k23432/notification");
    public static final Uri MESSAGES_URI = Uri.parse("content://com.sndana.k23432/messages");
    public static final Uri FILES_URI = Uri.parse("content://com.sndana.k23432/files");
    private static NotificationDatabase instance;
    public final Context context;
    public final SQLiteOpenHelper helper;

    private NotificationDatabase(Context context) {
        this.context = context;
        // Tables are created only when the file does not exist yet; the file is opened lazily on
        // the first getReadableDatabase or getWritableDatabase call.
        this.helper = new SQLiteOpenHelper(context, "notifications.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE mobilemoneylog (transactionid INT, number TEXT, amount TEXT, date LONG, status INT)");
                db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, messagecontent TEXT, deliverystatus INTEGER, messagetype INTEGER)");
                db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, date LONG)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized NotificationDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no Activity.
            instance = new NotificationDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /** Ids of the transactions still in progress (status 2). */
    public String[] getTransactionIds() {
        ArrayList<String> ids = new ArrayList<>();
        // transactionid is read with getString, so ids come back as decimal text; no matching rows
        // give an empty array.
        Cursor cursor = helper.getReadableDatabase().query("mobilemoneylog", new String[]{"transactionid"}, "status = ?", new String[]{"2"}, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids.toArray(new String[0]);
    }

    public void updateTransactionStatus(int transactionId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Updates every row with that transactionid, possibly none, and notifyChange is sent
        // either way.
        helper.getWritableDatabase().update("mobilemoneylog", values, "transactionid = ?", new String[]{String.valueOf(transactionId)});
        context.getContentResolver().notifyChange(logUri, null);
    }
}
