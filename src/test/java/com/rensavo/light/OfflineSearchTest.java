/*
 * Drives the offline recordings screen under Robolectric against a local music service started
 * before each test. Setup fills the app's offline folder with a downloaded catalogue preview, a
 * synthetic tune, an upper-case .WAV copy and a text file, then sets file times so the synthetic
 * tune is newest. Each test opens the screen through open(), which waits for two rows, then clicks
 * a row or its play button and polls with await() until the asynchronous work settles. Teardown
 * stops the service, closes the shared LevelReader and player, and resets the screen's static
 * fields so no test inherits another's state.
 */
package com.rensavo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavo.light.activities.ActivityDetail;
import com.rensavo.light.activities.MainActivity;
import com.rensavo.light.activities.OfflineSearch;

import data.TrackDatabase;
import data.TrackRecord;
import helpers.LevelReader;
import music.MusicServer;
import player.PreviewPlayer;
import recordings.RecordingAdapter;
import utils.IconResolver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OfflineSearchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(app.getFilesDir(), "offline");
    /**
     * The list shows only the part before the underscore, so this row's title is "Together
     * Tonight" and the next one's is "Humming".
     */
    private final File catalogued = new File(folder, "Together Tonight_1.wav");
    private final File unknown = new File(folder, "Humming_2.wav");
    private RecyclerView list;
    private ActivityController<OfflineSearch> controller;

    /** A catalogue melody (the stand-in's preview) and a newer tune of sines outside the catalogue. */
    @Before
    public void saveRecordings() throws Exception {
        // The port comes from the configured URL so the app and the test reach the same server,
        // which must be running before the download below.
        MusicServer.start(URI.create(app.getString(R.string.music_service_url)).getPort());
        folder.mkdirs();
        try (InputStream in = new URL(app.getString(R.string.music_service_url) + "/media/5CsiqyM9kvKaxcDkxYZxsK.wav").openStream()) {
            Files.write(catalogued.toPath(), in.readAllBytes());
        }
        // Five 300 ms notes of 4800 samples at 16000 per second; sample 5000, for example, falls
        // in note 5000/4800 = 1, which is 2500 Hz.
        int[] hz = {2100, 2500, 2900, 2300, 2700};
        short[] tune = new short[hz.length * 4800];
        for (int i = 0; i < tune.length; i++) {
            tune[i] = (short) (10000 * Math.sin(2 * Math.PI * hz[i / 4800] * i / 16000.0));
        }
        Files.write(unknown.toPath(), LevelReader.wav(tune));
        // Only two rows appear, so neither the upper-case copy nor the text file is listed, yet
        // the last test counts all four files in the folder.
        Files.write(new File(folder, "Loud_3.WAV").toPath(), LevelReader.wav(tune));
        Files.write(new File(folder, "notes.txt").toPath(), new byte[]{1});
        // The older time puts the catalogue file second in the newest-first list.
        catalogued.setLastModified(1_600_000_000_000L);
        unknown.setLastModified(1_700_000_000_000L);
    }

    @After
    public void reset() {
        MusicServer.stop();
        LevelReader.from(app).close();
        PreviewPlayer.getInstance().stop();
        // These are static fields, so they outlive the activity and must be reset before the next
        // test.
        OfflineSearch.searchedPosition = -1;
        RecordingAdapter.panelClosed = true;
    }

    /**
     * Each round runs 50 ms of main-looper time and sleeps 20 ms so background threads can
     * progress; a timeout returns quietly and leaves the next assertion to fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private OfflineSearch open(Intent intent) throws InterruptedException {
        // Rows are filled asynchronously after setup(), hence the wait for two children.
        controller = Robolectric.buildActivity(OfflineSearch.class, intent).setup();
        OfflineSearch screen = controller.get();
        list = screen.findViewById(R.id.list);
        await(() -> list.getChildCount() == 2);
        return screen;
    }

    private String title(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /** The result panel's title (the rows hold views with the same id). */
    private static String panelTitle(OfflineSearch screen) {
        return ((TextView) ReflectionHelpers.getField(screen, "titleText")).getText().toString();
    }

    @Test
    public void mainScreenOpensTheWavRecordingsNewestFirstAndPlaysOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.open_recordings).performClick();
        open(shadowOf(main).getNextStartedActivity());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Humming", title(0));
        assertEquals("Together Tonight", title(1));

        // A 1500 ms clip with no preparation delay for the newest file, so the player can prepare
        // and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(unknown.getPath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The app creates the MediaPlayer itself, so its shadow is captured here.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        list.getChildAt(0).findViewById(R.id.play).performClick();
        await(() -> player[0].getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    @Test
    public void catalogueRecordingIsHighlightedAndOpensItsTrack() throws Exception {
        OfflineSearch screen = open(new Intent(app, OfflineSearch.class));
        list.getChildAt(1).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("Together Tonight", detail.getStringExtra("songName"));
        assertTrue(detail.getBooleanExtra("fromFileSongSearch", false));
        // The intent carries a database id, and the stored record proves the match used the
        // catalogue track's Spotify id.
        TrackRecord record = new TrackDatabase(app).findTracks(detail.getStringExtra("id")).get(0);
        assertEquals("5CsiqyM9kvKaxcDkxYZxsK", record.getSpotifyId());
        // The matched row is painted in the accent colour, and its file stays on disk while the
        // detail screen is in front.
        assertEquals(IconResolver.getAccentColor(app), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertTrue(catalogued.exists());

        // Returning to resume is what makes the screen drop the matched row and delete its file.
        controller.pause().stop().restart().start().resume(); // back from the track
        await(() -> list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Humming", title(0));
        assertFalse(catalogued.exists());
    }

    @Test
    public void unknownTuneShowsNoMatchDropsItsRowAndFileAndBackClosesThePanelFirst() throws Exception {
        OfflineSearch screen = open(new Intent(app, OfflineSearch.class));
        list.getChildAt(0).performClick();
        // The file goes first and the row later, so both waits are needed.
        await(() -> !unknown.exists());
        await(() -> list.getChildCount() == 1);
        assertEquals(app.getString(R.string.no_match), panelTitle(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_x).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Together Tonight", title(0));
        assertTrue(catalogued.exists());

        // The first back only closes the panel, which sets panelClosed asynchronously; only the
        // second back finishes the activity.
        screen.onBackPressed();
        await(() -> RecordingAdapter.panelClosed);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unreachableServiceKeepsTheRecordingWithoutSavingItAgain() throws Exception {
        MusicServer.stop();
        OfflineSearch screen = open(new Intent(app, OfflineSearch.class));
        list.getChildAt(0).performClick();
        // The row still leaves the list, but the file remains and the folder still holds exactly
        // its four setup files, so no extra capture was written.
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(app.getString(R.string.saved_for_later), panelTitle(screen));
        assertTrue(unknown.exists());
        assertEquals(4, folder.list().length);
    }
}
