/*
 * Tests the history screen over tracks stored straight into TrackDatabase. The screen is opened
 * from the main screen's history button with the Choreographer paused, so frames, animations and
 * timed dismissals only advance through TrackDetailTest.pass. The tests check newest-first order,
 * the subtitle count, the zoom toward the detail screen, deletion behind an undo snackbar, and
 * paging. selectAndDelete selects through action mode, and storedIds reads the database back to
 * see what was really deleted.
 */
package com.rensavo.light;

import static com.rensavo.light.TrackDetailTest.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavo.light.activities.ActivityDetail;
import com.rensavo.light.activities.HistoryActivity;
import com.rensavo.light.activities.MainActivity;

import data.TrackDatabase;
import data.TrackRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HistoryActivity> controller;

    /** Stores tracks "Song 0" to "Song n-1" and returns their ids, oldest first. */
    private List<Long> insert(int n) {
        TrackDatabase database = new TrackDatabase(app);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // add returns the new id, so ids.get(i) is the id of "Song i".
            ids.add(database.add("Song " + i, "Band", "", "", "", "", ""));
        }
        database.close();
        return ids;
    }

    /** Opens the history the way the main screen does and waits for its first page. */
    private HistoryActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.open_history).performClick();
        // While paused, frames wait for the clock, which pass() advances.
        ShadowChoreographer.setPaused(true); // frames wait for the clock, as on a device
        controller = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        pass(10);
        return controller.get();
    }

    private static RecyclerView list(HistoryActivity screen) {
        return screen.findViewById(R.id.recyclerView);
    }

    private static String title(HistoryActivity screen, int row) {
        // The row is a child index in the laid-out list, which matches the adapter position only
        // while all rows from the top are laid out.
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private static String subtitle(HistoryActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getSubtitle().toString();
    }

    private List<Long> storedIds() {
        TrackDatabase database = new TrackDatabase(app);
        List<Long> ids = new ArrayList<>();
        for (TrackRecord record : database.getAll()) {
            ids.add((long) record.getId());
        }
        database.close();
        return ids;
    }

    /** Long-presses the first row, taps the others given, and deletes them all. */
    private static void selectAndDelete(HistoryActivity screen, int... more) {
        // The long press starts action mode with row 0 selected, and each later tap adds a row to
        // the selection.
        list(screen).getChildAt(0).performLongClick();
        for (int row : more) {
            list(screen).getChildAt(row).performClick();
        }
        View bar = screen.findViewById(R.id.action_mode_bar);
        ArrayList<View> delete = new ArrayList<>();
        // The Delete button is found by its visible text in the action mode bar.
        bar.findViewsWithText(delete, "Delete", View.FIND_VIEWS_WITH_TEXT);
        delete.get(0).performClick();
        pass(5);
    }

    @Test
    public void showsTheTracksNewestFirstAndATapOpensThatRecord() {
        List<Long> ids = insert(3);
        HistoryActivity screen = open();

        assertEquals(3, list(screen).getAdapter().getItemCount());
        // Newest first: with 3 tracks, row 0 is "Song 2" and row 2 is "Song 0".
        assertEquals("Song 2", title(screen, 0));
        assertEquals("Song 0", title(screen, 2));
        assertEquals("3 Beats", subtitle(screen));
        ViewGroup banner = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.bannerContainer)).getChildAt(0);
        // The banner container's first child holds a view whose first child reads "Ad".
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());

        View cover = list(screen).getChildAt(1).findViewById(R.id.albumArt);
        int[] window = new int[2];
        cover.getLocationInWindow(window);
        list(screen).getChildAt(1).performClick();
        // the zoom starts over the cover: window coordinates less the status bar
        assertEquals(window[1] - HistoryActivity.getStatusBarHeight(app), screen.findViewById(R.id.transition_card).getY(), 0.5f);
        pass(5);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
        // Row 1 is "Song 1", so the detail intent carries ids.get(1) as a string.
        assertEquals(String.valueOf(ids.get(1)), detail.getStringExtra("id"));
        assertFalse(detail.getBooleanExtra("fromSongSearch", true));

        controller.pause().resume();
        pass(5);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.transition_card).getVisibility());
        // After a pause and resume, the zoom card is hidden again and the row's cover is visible.
        assertEquals(View.VISIBLE, list(screen).getChildAt(1).findViewById(R.id.albumArt).getVisibility());
    }

    @Test
    public void deleteHidesTheSelectedRowsAndThenDeletesExactlyThose() {
        List<Long> ids = insert(4);
        HistoryActivity screen = open();
        // The rows read Song 3, 2, 1, 0; rows 0 and 2 select Song 3 and Song 1, which leaves Song
        // 2 on top.
        selectAndDelete(screen, 2);

        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals("Song 2", title(screen, 0));
        // The rows are only hidden: the database still holds all 4 until the snackbar goes.
        assertEquals(4, storedIds().size());
        pass(30);
        // Once the snackbar times out, only Song 2 and Song 0 remain, read back newest first.
        assertEquals(List.of(ids.get(2), ids.get(0)), storedIds());
        assertEquals("2 Beats", subtitle(screen));
    }

    @Test
    public void undoKeepsTheRowsAndUpCommitsAPendingDelete() {
        List<Long> ids = insert(2);
        HistoryActivity screen = open();
        selectAndDelete(screen);
        // Undo puts both rows back, and nothing is deleted afterwards even as time passes.
        screen.findViewById(R.id.snackbar_action).performClick();
        pass(30);
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals("Song 1", title(screen, 0));
        assertEquals(2, storedIds().size());

        selectAndDelete(screen);
        // Pressing Up while a delete waits on undo commits it: row 0 was Song 1, so only
        // ids.get(0) stays, and the subtitle uses the singular.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(List.of(ids.get(0)), storedIds());
        assertEquals("1 Beat", subtitle(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pagesOf30Then15WithALoadingRowUntilAllAreShown() {
        insert(47);
        HistoryActivity screen = open();
        NestedScrollView scroll = screen.findViewById(R.id.scrollView);
        // With 47 tracks: 30 rows plus a loading row gives 31, then 45 + 1 = 46, then 47 + 1 = 48,
        // and finally the loading row goes, leaving 47.
        int[] counts = {31, 46, 48, 47};
        for (int i = 0; ; i++) {
            assertEquals(counts[i], list(screen).getAdapter().getItemCount());
            if (i == counts.length - 1) {
                break;
            }
            // Each step scrolls to the bottom of the scroll view's content to ask for the next
            // page.
            scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
            pass(2);
        }
        assertEquals("47 Beats", subtitle(screen));
    }
}
