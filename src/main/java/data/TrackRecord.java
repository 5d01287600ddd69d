/*
 * Holds one row of the tracks table. It is either copied from a cursor whose columns follow
 * TrackDatabase's select order, or built from an id alone, with empty strings and date 0.
 */
package data;

import android.database.Cursor;

/** One recognised track as TrackDatabase stores it. Its strings are never null: "" when empty. */
public class TrackRecord {

    private final int id;
    private String title = "", artist = "", streamUrl = "", spotifyId = "", deezerId = "", youtubeId = "", imageUrl = "";
    private long date;

    public TrackRecord(int id) {
        this.id = id;
    }

    TrackRecord(Cursor row) {
        id = row.getInt(0);
        title = text(row, 1);
        artist = text(row, 2);
        streamUrl = text(row, 3);
        spotifyId = text(row, 4);
        deezerId = text(row, 5);
        youtubeId = text(row, 6);
        imageUrl = text(row, 7);
        date = row.getLong(8);
    }

    private static String text(Cursor row, int column) {
        // A track stored with a null YouTube id, for example, reads back as "".
        return row.isNull(column) ? "" : row.getString(column);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /** The preview's URL. */
    public String getStreamUrl() {
        return streamUrl;
    }

    public String getSpotifyId() {
        return spotifyId;
    }

    public String getDeezerId() {
        return deezerId;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** When the track was recognised, in milliseconds since 1970. */
    public long getDate() {
        return date;
    }
}
