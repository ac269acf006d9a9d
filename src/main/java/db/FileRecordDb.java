/*
 * An SQLite store with two tables keyed by what the SDK looks files up with. Upload rows are keyed
 * by local path and carry the server file name, url and length; download rows are keyed by url and
 * carry the local path and a status. Every lookup goes through one helper that reads the first
 * column of the first row, so a missing row reads as null, which the typed getters turn into false
 * or 0.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Records of the files uploaded (by path) and downloaded (by url).
 */
public class FileRecordDb extends SQLiteOpenHelper {

    private static FileRecordDb instance;

    private FileRecordDb(Context context) {
        super(context, "bmob_file_record.db", null, 1);
    }

    public static synchronized FileRecordDb getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no Activity.
            instance = new FileRecordDb(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Primary keys make path and url unique, which the replace-on-conflict saves rely on.
        db.execSQL("CREATE TABLE upload (path TEXT PRIMARY KEY, filename TEXT, url TEXT, length INTEGER)");
        db.execSQL("CREATE TABLE download (url TEXT PRIMARY KEY, path TEXT, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isUploaded(String path) {
        // Decided by the filename column: a row saved with a null filename counts as not uploaded.
        return getUploadFileName(path) != null;
    }

    public long getUploadedLength(String path) {
        String length = query("SELECT length FROM upload WHERE path = ?", path);
        return length == null ? 0 : Long.parseLong(length);
    }

    public String getUploadFileName(String path) {
        return query("SELECT filename FROM upload WHERE path = ?", path);
    }

    public String getUploadUrl(String path) {
        return query("SELECT url FROM upload WHERE path = ?", path);
    }

    public boolean isDownloaded(String url) {
        return getDownloadPath(url) != null;
    }

    public int getDownloadStatus(String url) {
        String status = query("SELECT status FROM download WHERE url = ?", url);
        return status == null ? 0 : Integer.parseInt(status);
    }

    public String getDownloadPath(String url) {
        return query("SELECT path FROM download WHERE url = ?", url);
    }

    public void saveUpload(String path, String filename, String url, long length) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("filename", filename);
        values.put("url", url);
        values.put("length", length);
        // Saving a path already recorded replaces its whole row.
        getWritableDatabase().insertWithOnConflict("upload", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveDownload(String url, String path, int status) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("path", path);
        values.put("status", status);
        getWritableDatabase().insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clear() {
        // Empties both tables; the tables and the database file remain.
        getWritableDatabase().delete("upload", null, null);
        getWritableDatabase().delete("download", null, null);
    }

    private String query(String sql, String arg) {
        // The value is bound as a parameter, and the cursor is closed even when reading throws.
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{arg});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
