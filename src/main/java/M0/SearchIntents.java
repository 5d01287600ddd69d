package M0;

/** The actions of the floating search's notification and the channels it posts on. */
public class SearchIntents {

    /** Closes the floating search (SearchReceiver). */
    public static final String ACTION_STOP = "com.rensavo.light.action.STOP";
    /** Starts a search (SearchService). */
    public static final String ACTION_SEARCH = "com.rensavo.light.action.SEARCH";
    /** Cancels the running search (SearchService). */
    public static final String ACTION_CANCEL = "com.rensavo.light.action.CANCEL";
    /** Mutes the error notification's sound (SearchService). */
    public static final String ACTION_VOLUME = "com.rensavo.light.action.VOLUME";

    public static final String CHANNEL_ID = "floating_search";
    public static final String CHANNEL_NAME = "Floating search";
    public static final String ERROR_CHANNEL_ID = "search_errors";
    public static final String ERROR_CHANNEL_NAME = "Songs not found";
}
