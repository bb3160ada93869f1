/*
 * SQLite store with a single table keyed by fileid, where every column is TEXT, size included. All
 * reads go through list(), which runs an optional selection ordered by rowid and turns each row
 * into a map from column name to value. get() takes the first match or an empty map, and most
 * public getters are thin wrappers over it. insert records a download as DOWNLOADING, setState
 * changes its state and message, and delete removes it.
 */
package com.download.music4share.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One record a download. States: DOWNLOADING, PAUSE, FAILED, MOVING, FINISHED.
 */
public class DownloadDB extends SQLiteOpenHelper {
    private static final String TABLE = "download";
    private static final String[] COLUMNS = {"fileid", "filename", "filepath", "size", "md5", "thumb", "mime", "state", "msg"};

    public DownloadDB(Context context) {
        // Database version 1; raising the number runs onUpgrade.
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (fileid TEXT PRIMARY KEY, filename TEXT, filepath TEXT, size TEXT, md5 TEXT, thumb TEXT, mime TEXT, state TEXT, msg TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, so every recorded download is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void insert(String fileid, String filename, String filepath, String size, String md5, String thumb, String mime) {
        ContentValues values = new ContentValues();
        values.put("fileid", fileid);
        values.put("filename", filename);
        values.put("filepath", filepath);
        values.put("size", size);
        values.put("md5", md5);
        values.put("thumb", thumb);
        values.put("mime", mime);
        values.put("state", "DOWNLOADING");
        values.put("msg", "");
        // With CONFLICT_REPLACE, inserting an existing fileid replaces the whole record and resets
        // its state to DOWNLOADING with an empty message.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setState(String fileid, String state, String msg) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("msg", msg);
        // Updating a fileid that has no record changes nothing.
        getWritableDatabase().update(TABLE, values, "fileid = ?", new String[]{fileid});
    }

    public void delete(String fileid) {
        getWritableDatabase().delete(TABLE, "fileid = ?", new String[]{fileid});
    }

    public int getCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    public boolean check(String fileid) {
        // True when a record exists, whatever its state.
        return !get(fileid).isEmpty();
    }

    public HashMap<String, String> getFilePathSize(String fileid) {
        // Returns the full record, not only path and size; an empty map when the record is absent.
        return get(fileid);
    }

    public String getState(String fileid) {
        // Null when no record exists.
        return get(fileid).get("state");
    }

    public HashMap<String, String> getDataForPlay(String fileid) {
        return get(fileid);
    }

    public String getMsg(String fileid) {
        return get(fileid).get("msg");
    }

    public ArrayList<HashMap<String, String>> getDownloadList() {
        return list(null, null);
    }

    /**
     * Finished audio as {"0": {title, url, thumb}, "1": ...}, what MusicPlayer takes as its
     * playlist; empty when there is none.
     */
    public JSONObject playlist_audio() {
        JSONObject playlist = new JSONObject();
        try {
            // Only FINISHED rows whose mime starts with "audio/", in rowid order.
            for (HashMap<String, String> row : list("state = ? AND mime LIKE ?", new String[]{"FINISHED", "audio/%"})) {
                JSONObject audio = new JSONObject();
                audio.put("title", row.get("filename"));
                // The absolute file path, which MediaPlayer.setDataSource accepts as a source.
                audio.put("url", row.get("filepath") + "/" + row.get("filename"));
                audio.put("thumb", row.get("thumb"));
                // The key is the count so far, giving consecutive keys 0, 1, 2 and so on, which
                // MusicPlayer's next and previous rely on.
                playlist.put(String.valueOf(playlist.length()), audio);
            }
        } catch (JSONException ignored) {
        }
        return playlist;
    }

    private HashMap<String, String> get(String fileid) {
        ArrayList<HashMap<String, String>> rows = list("fileid = ?", new String[]{fileid});
        // fileid is the primary key, so there is at most one match.
        return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
    }

    private ArrayList<HashMap<String, String>> list(String selection, String[] args) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // The rowid order makes lists come back in the order the rows were inserted.
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "rowid");
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<>();
            for (int i = 0; i < COLUMNS.length; i++) {
                // Values are read with getString, so a NULL column stays null in the map.
                row.put(COLUMNS[i], cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

}
