package helpers;

import android.content.Context;

/**
 * Runs a search for the song in the capture; title and artist hold the last track found. The
 * search comes with issue [C]: until then search and setVolume do nothing.
 */
public class SearchManager {

    public static String title;
    public static String artist;

    public static void search(SearchCallback callback) {
    }

    /** Sets the volume of the error notification's sound; 0 mutes it. */
    public static void setVolume(Context context, float volume) {
    }
}
