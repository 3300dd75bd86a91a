/*
 * Persists download records in one SQLite table keyed by the AdInfo id. Each AdInfo field maps to
 * one column through toValues for writes and back through query for reads. One helper is kept per
 * application context and is replaced when a different context object is passed. Writes are an
 * upsert through insert or an update by id, and reads rebuild a fresh AdInfo.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps a record of each app download (one row per AdInfo id) in SQLite.
 */
final class AdStore extends SQLiteOpenHelper {
    private static final String TABLE = "download";
    /**
     * Shared across calls and guarded by the synchronized getInstance.
     */
    private static AdStore instance;
    private final Context context;

    private AdStore(Context context) {
        super(context, "ssp_download.db", null, 1);
        this.context = context;
    }

    /**
     * The store of the context's application (a new one when the application changes).
     */
    static synchronized AdStore getInstance(Context context) {
        // Falls back to the given context itself when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The comparison is by reference, so only a different context object creates a new helper.
        if (instance == null || instance.context != app) {
            instance = new AdStore(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, file_name TEXT, url TEXT,"
                + " package_name TEXT, extra_info TEXT, status INTEGER, download_type INTEGER,"
                + " total_bytes INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all stored downloads rather than migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    void insert(AdInfo info) {
        // CONFLICT_REPLACE makes this an upsert: a second insert with the same id replaces the
        // whole existing row.
        getWritableDatabase().insertWithOnConflict(TABLE, null, toValues(info),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    void update(AdInfo info) {
        // Unlike insert, updating an id that has no row changes nothing and creates no row.
        getWritableDatabase().update(TABLE, toValues(info), "id = ?", new String[]{info.getId()});
    }

    void delete(String id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    /**
     * The stored record of the id, or null.
     */
    AdInfo query(String id) {
        // Try-with-resources closes the cursor on every path; since id is the primary key, at most
        // one row can match.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, "id = ?", new String[]{id},
                null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The id comes from the argument, not the row, and the other fields are read by column
            // name, so column order does not matter.
            AdInfo info = new AdInfo(id);
            info.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("file_name")));
            info.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
            info.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow("package_name")));
            info.setExtraInfo(cursor.getString(cursor.getColumnIndexOrThrow("extra_info")));
            info.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
            info.setDownloadType(cursor.getInt(cursor.getColumnIndexOrThrow("download_type")));
            info.setTotalBytes(cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes")));
            return info;
        }
    }

    /**
     * Every column is written, so an update overwrites all stored fields with the AdInfo's current
     * values.
     */
    private static ContentValues toValues(AdInfo info) {
        ContentValues values = new ContentValues();
        values.put("id", info.getId());
        values.put("file_name", info.getFileName());
        values.put("url", info.getUrl());
        values.put("package_name", info.getPackageName());
        values.put("extra_info", info.getExtraInfo());
        values.put("status", info.getStatus());
        values.put("download_type", info.getDownloadType());
        values.put("total_bytes", info.getTotalBytes());
        return values;
    }
}
