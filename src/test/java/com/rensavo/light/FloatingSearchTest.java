/*
 * Tests the floating search, which runs as SearchService while no screen of the app is resumed.
 * The service shows overlay windows and an ongoing notification whose actions start a search,
 * cancel it, mute errors or close the service. Each test drives the service through the same
 * ServiceController: startService builds it, and tap and searchUntilNotFound hand it later intents
 * as new start commands with a rising start id, the way the system would. The music server and the
 * overriding system property are set up before each test, and reset() puts back every static that
 * a test changes, so that tests don't leak into each other.
 */
package com.rensavo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rensavo.light.activities.ActivityDetail;
import com.rensavo.light.activities.FloatingActivity;
import com.rensavo.light.activities.MainActivity;
import com.rensavo.light.service.SearchService;

import data.AppLifecycleLogger;

import helpers.LevelReader;
import helpers.SearchManager;

import music.MusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingSearchTest {

    private static final String USE_REQUESTED_SIZE = "robolectric.windowManager.useRequestedSize";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<SearchService> service;
    private int startId;
    private int resumedScreens;

    @Before
    public void startInTheBackground() throws Exception {
        // The server listens on the port taken from the music_service_url string, and it is
        // started before any service or activity is built.
        MusicServer.start(URI.create(app.getString(R.string.music_service_url)).getPort());
        // Overlay windows take their own size where their gravity puts them, as on a device.
        System.setProperty(USE_REQUESTED_SIZE, "true");
        // No screen of the app is resumed, whatever earlier tests left.
        resumedScreens = ReflectionHelpers.getStaticField(AppLifecycleLogger.class, "resumedScreens");
        // The real count is saved first, so that reset() can restore it after the test.
        ReflectionHelpers.setStaticField(AppLifecycleLogger.class, "resumedScreens", 0);
    }

    @After
    public void reset() {
        System.clearProperty(USE_REQUESTED_SIZE);
        ReflectionHelpers.setStaticField(AppLifecycleLogger.class, "resumedScreens", resumedScreens);
        MusicServer.stop();
        // The level reader, the shadow microphone source and these statics outlive a single test,
        // so each one is closed or cleared here.
        LevelReader.from(app).close();
        ShadowAudioRecord.clearSource();
        MainActivity.searchSwitch = null;
        SearchManager.title = null;
        SearchManager.artist = null;
    }

    private void startService(Intent intent) {
        // The pre-increment gives each start command a new id (1, 2, 3, …), and the controller
        // kept in the field is the one that tap() feeds later.
        service = Robolectric.buildService(SearchService.class, intent).create().startCommand(0, ++startId);
    }

    /** The overlay windows on the screen. */
    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View window : windowManager.getViews()) {
            // Only overlay-type windows are counted, so other windows the shadow window manager
            // holds don't change the expected count of two.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(window);
            }
        }
        return overlays;
    }

    /** The titles of the ongoing notification's actions. */
    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        // Notification id 2 is the ongoing notification; its action titles are compared against
        // string resources.
        for (Notification.Action action : shadowOf(notifications).getNotification(2).actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** Taps the ongoing notification's action; the system hands its intent to the service. */
    private void tap(int title) {
        // A title that is not among the actions gives index -1, so the array access throws and the
        // test fails there.
        PendingIntent tapped = shadowOf(notifications).getNotification(2).actions[actions().indexOf(app.getString(title))].actionIntent;
        // The PendingIntent is not sent; its saved intent goes straight to the same controller as
        // the next start command.
        service.withIntent(shadowOf(tapped).getSavedIntent()).startCommand(0, ++startId);
    }

    /** Searches from the notification until the error notification is posted, then restarts the service as asked. */
    private Notification searchUntilNotFound() throws Exception {
        tap(R.string.search);
        SearchTest.await(() -> shadowOf(notifications).getNotification(205) != null);
        // The service asks to be started again after the error; that intent is delivered to the
        // same controller, so the next tap still finds notification 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        return shadowOf(notifications).getNotification(205);
    }

    @Test
    public void floatingSearchInTheBackgroundOpensTheFoundTrack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SearchTest.microphoneHears(SearchTest.preview("5CsiqyM9kvKaxcDkxYZxsK"));
        FloatingActivity offer = Robolectric.buildActivity(FloatingActivity.class).setup().get();
        // The offer screen asks for notification permission before anything else.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(offer).getLastRequestedPermission().requestedPermissions[0]);
        // Activities started during setup are cleared, so the later peek only sees the detail
        // screen that the search opens.
        shadowOf(app).clearNextStartedActivities();
        offer.findViewById(R.id.confirm).performClick();
        assertTrue(offer.isFinishing());
        startService(shadowOf(app).getNextStartedService());
        // One of the two overlay windows holds the floating search button, as
        // tapAfterADragStillSearches looks it up.
        assertEquals(2, windows().size());
        assertEquals(List.of(app.getString(R.string.search), app.getString(R.string.close)), actions());

        tap(R.string.search);
        // While a search runs, the notification title changes, and its first action becomes cancel
        // instead of search.
        assertEquals(app.getString(R.string.searching), shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(android.R.string.cancel), actions().get(0));
        SearchTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
        // The detail intent is flagged as coming from the floating search and carries the matched
        // song's name.
        assertTrue(detail.getBooleanExtra("fromFloating", false));
        assertEquals("Together Tonight", detail.getStringExtra("songName"));
    }

    @Test
    public void noMatchPostsTheErrorWithAMuteActionThatMutes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Five tones stand in for audio that finds no match, so the search ends with the error
        // notification.
        SearchTest.microphoneHears(SearchTest.tune(2100, 2500, 2900, 2300, 2700));
        startService(new Intent(app, SearchService.class));
        // The first error alerts with the whole group.
        assertEquals(Notification.GROUP_ALERT_ALL, searchUntilNotFound().getGroupAlertBehavior());
        tap(R.string.mute);
        // After mute, the next error alerts only for the group summary, so the error itself stays
        // quiet.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, searchUntilNotFound().getGroupAlertBehavior());
    }

    @Test
    public void closeStopsTheServiceAndUnchecksTheSwitch() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.searchSwitch.setChecked(true);
        // Checking the main screen's switch starts the floating offer screen first.
        assertEquals(FloatingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        startService(new Intent(app, SearchService.class));
        // Unlike tap(), this really sends the close action's PendingIntent, and idling the main
        // looper lets it reach the service and the switch.
        shadowOf(notifications).getNotification(2).actions[actions().indexOf(app.getString(R.string.close))].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SearchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(MainActivity.searchSwitch.isChecked());
    }

    private static void touch(View view, int action, float x) {
        // The y coordinate is fixed at 100, so only x moves; the down time is 0 for every event.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapAfterADragStillSearches() {
        startService(new Intent(app, SearchService.class));
        View button = null;
        for (View window : windows()) {
            if (window.findViewById(R.id.search_floating_button) != null) {
                button = window.findViewById(R.id.search_floating_button);
            }
        }
        // Idling runs the layout and any posted work on the overlay before the first touch.
        shadowOf(Looper.getMainLooper()).idle();
        touch(button, MotionEvent.ACTION_DOWN, 100);
        // Moving 60 px between down and up makes a drag, which must not start a search.
        touch(button, MotionEvent.ACTION_MOVE, 160);
        touch(button, MotionEvent.ACTION_UP, 160);
        assertFalse(LevelReader.from(app).searching);
        // A plain down and up in the same place after the drag is still a tap and starts
        // searching.
        touch(button, MotionEvent.ACTION_DOWN, 160);
        touch(button, MotionEvent.ACTION_UP, 160);
        assertTrue(LevelReader.from(app).searching);
    }
}
