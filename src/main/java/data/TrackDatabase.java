/*
 * Keeps recognised tracks in one SQLite table of a version-1 database and reads them back as lists
 * of TrackRecord. add stamps each row with the current time, which getAll sorts on. Every read
 * goes through query, so the column order in COLUMNS must match the indexes that TrackRecord's
 * cursor constructor reads.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The recognised tracks, kept in SQLite. */
public class TrackDatabase extends SQLiteOpenHelper {

    /**
     * TrackRecord reads these by position 0 to 8, so reordering or adding a column here shifts
     * every field it fills.
     */
    private static final String COLUMNS = "id, title, artist, stream_url, spotify_id, deezer_id, youtube_id, image_url, date";

    public TrackDatabase(Context context) {
        super(context, "tracks.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tracks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
                + " stream_url TEXT, spotify_id TEXT, deezer_id TEXT, youtube_id TEXT, image_url TEXT, date INTEGER)");
    }

    /**
     * With this empty, raising the version number leaves an existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a track recognised now and returns its id. */
    public long add(String title, String artist, String streamUrl, String spotifyId, String deezerId, String youtubeId, String imageUrl) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("stream_url", streamUrl);
        values.put("spotify_id", spotifyId);
        values.put("deezer_id", deezerId);
        values.put("youtube_id", youtubeId);
        values.put("image_url", imageUrl);
        values.put("date", System.currentTimeMillis());
        // The new row's id, or -1 when SQLite could not insert it.
        return getWritableDatabase().insert("tracks", null, values);
    }

    /** The track with this id: a list of one, or empty. */
    public List<TrackRecord> findTracks(String id) {
        // The id is bound as an argument; an id that matches no row gives an empty list.
        return query("SELECT " + COLUMNS + " FROM tracks WHERE id = ?", new String[]{id});
    }

    /** Every track, newest first. */
    public List<TrackRecord> getAll() {
        // id DESC orders tracks stored in the same millisecond, newest insert first.
        return query("SELECT " + COLUMNS + " FROM tracks ORDER BY date DESC, id DESC", null);
    }

    public void delete(TrackRecord record) {
        // Only the id is used, so a record built with just an id is enough.
        getWritableDatabase().delete("tracks", "id = ?", new String[]{String.valueOf(record.getId())});
    }

    private List<TrackRecord> query(String sql, String[] args) {
        List<TrackRecord> records = new ArrayList<>();
        // The cursor is closed even when building a record throws.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                records.add(new TrackRecord(cursor));
            }
        }
        return records;
    }
}
