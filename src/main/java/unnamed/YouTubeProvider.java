/*
 * Stores channels and their videos in two SQLite tables behind a content provider with four URI
 * patterns. Each request is matched to a code that both indexes TABLES and, by its parity, picks a
 * whole table (even) or one row by id (odd). For a row URI, selection and args add an id
 * condition, so query, update and delete share one path. Writes notify observers of the request
 * URI, and query registers its cursor on that URI so it hears them.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Channels and their videos in SQLite. Inserting a channel whose link is there already gives that
 * channel's row.
 */
public class YouTubeProvider extends ContentProvider {
    /**
     * Codes 0 to 3 double as indexes into TABLES: an even code is a table and the next odd code is
     * one row of that table. selection, args and getType all depend on that pairing.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"channels", "channels", "videos", "videos"};

    static {
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels", 0);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels/#", 1);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos", 2);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos/#", 3);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE link column backs insert's lookup of an existing channel by its link.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, "
                        + "video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** A row's URI narrows the selection to that row; args adds the row's id to the arguments. */
    private static String selection(Uri uri, String selection) {
        // For a row URI the id condition comes first. For example, videos/7 with "channel_id = ?"
        // becomes "(_id = ?) AND (channel_id = ?)", which matches the argument order that args
        // builds.
        return match(uri) % 2 == 0 ? selection : DatabaseUtils.concatenateWhere("_id = ?", selection);
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (match(uri) % 2 == 0) {
            return selectionArgs;
        }
        // The row id goes first so that it binds to the "_id = ?" placed first by selection. With
        // caller args {"3"} on videos/7, the result is {"7", "3"}.
        String[] row = {String.valueOf(ContentUris.parseId(uri))};
        return selectionArgs == null ? row : DatabaseUtils.appendSelectionArgs(row, selectionArgs);
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the videos table URI (code 2) gets a default order, newest pubdate first. A single
        // video or any channel URI keeps the caller's order, which may be null.
        Cursor cursor = helper.getReadableDatabase().query(TABLES[match(uri)], projection, selection(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder == null && match(uri) == 2 ? "pubdate DESC" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // For example, a videos/5 URI gives "vnd.android.cursor.item/vnd." followed by the
        // authority and ".videos".
        return "vnd.android.cursor." + (match(uri) % 2 == 0 ? "dir" : "item") + "/vnd." + YouTubeContract.AUTHORITY + "." + TABLES[match(uri)];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = TABLES[match(uri)];
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = -1;
        if ("channels".equals(table)) {
            // MAX over no matching row is NULL, so IFNULL turns "no channel with this link" into
            // -1 and the insert below runs. A match yields that channel's id, and then nothing is
            // written or notified.
            id = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), -1) FROM channels WHERE link = ?",
                    new String[]{values.getAsString("link")});
        }
        if (id < 0) {
            id = db.insert(table, null, values);
            notifyChange(uri);
        }
        // db.insert returns -1 when the row cannot be written, and that case is reported as a null
        // URI.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLES[match(uri)], values, selection(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLES[match(uri)], selection(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }
}
