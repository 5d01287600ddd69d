package data;

/**
 * Counts the app's resumed screens, so that code outside them can tell whether the app is in
 * front.
 */
public class AppLifecycleLogger {

    private static int resumedScreens;

    public static synchronized void logResume() {
        resumedScreens++;
    }

    public static synchronized void logPause() {
        resumedScreens--;
    }

    public static synchronized boolean isAppInForeground() {
        return resumedScreens > 0;
    }
}
