package helpers;

/** Hears how a search ended. */
public interface SearchCallback {

    /** The track was found and stored in TrackDatabase under trackId. */
    void onFound(Long trackId);

    /** Nothing was found, or the search failed; code tells which. */
    void onNotFound(String title, String message, int code);
}
