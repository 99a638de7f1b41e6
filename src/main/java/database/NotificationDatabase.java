package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The app's message store: the messages table and the URIs its observers watch. */
public class NotificationDatabase {
    public static final Uri MESSAGES_URI = Uri.parse("content://com.sndana.k23432.notifications/messages");
    public static final Uri FILES_URI = Uri.parse("content://com.sndana.k23432.notifications/files");
    private static NotificationDatabase instance;

    public final Context context;
    public final SQLiteOpenHelper helper;

    private NotificationDatabase(Context context) {
        this.context = context.getApplicationContext();
        this.helper = new SQLiteOpenHelper(this.context, "notifications.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, messagecontent TEXT, deliverystatus INTEGER, messagetype INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized NotificationDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationDatabase(context);
        }
        return instance;
    }
}
