package utils;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the music service's web API answers. Values the answer lacks stay "". */
public class SpotifyJsonParser {

    private String imageUrl = "", artistId = "", title = "", artistName = "", albumId = "", coverUrl = "";

    /** An artist: its first image. */
    public SpotifyJsonParser(String artistJson) {
        try {
            imageUrl = new JSONObject(artistJson).getJSONArray("images").getJSONObject(0).getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A track: its album's id, name and first image, and its first artist. TabbedDialog, the
     * only caller, passes (json, false, "", "", false); the other arguments change nothing.
     */
    public SpotifyJsonParser(String trackJson, boolean unused, String unused2, String unused3, boolean unused4) {
        try {
            JSONObject track = new JSONObject(trackJson);
            JSONObject artist = track.getJSONArray("artists").getJSONObject(0);
            artistId = artist.getString("id");
            artistName = artist.getString("name");
            JSONObject album = track.getJSONObject("album");
            albumId = album.getString("id");
            title = album.getString("name");
            coverUrl = album.getJSONArray("images").getJSONObject(0).getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getArtistId() {
        return artistId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
