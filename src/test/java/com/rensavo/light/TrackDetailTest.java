/*
 * Checks the track detail screen built from a TrackDatabase record: artwork, gradient, ad banner,
 * menu links, back navigation and preview playback. open() stores a record with a fixed title and
 * artist, pauses the Choreographer and steps time with pass() so image loading and animations
 * settle before any assertion. Native graphics mode makes artwork pixels and the Palette swatch
 * computable. ShadowMediaPlayer media info and create listeners let tests follow each MediaPlayer
 * the screen makes, and premium state is reset after each test.
 */
package com.rensavo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.palette.graphics.Palette;

import com.rensavo.light.activities.ActivityDetail;
import com.rensavo.light.activities.MainActivity;
import com.rensavo.light.activities.OfflineSearch;
import com.rensavo.light.tabbedDialog.TabbedDialog;

import billing.PurchaseManager;
import data.TrackDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackDetailTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unpaid() {
        PurchaseManager.getInstance(app).setPremium(false);
    }

    /**
     * As the tests below show, an empty preview or image and a literal "null" service id count as
     * missing; fileSearch decides where back leads.
     */
    private ActivityDetail open(String preview, String spotify, String deezer, String youtube, String image, boolean fileSearch) {
        long id = new TrackDatabase(app).add("Song", "Band", preview, spotify, deezer, youtube, image);
        Intent intent = new Intent(app, ActivityDetail.class).putExtra("id", String.valueOf(id))
                .putExtra("fromFileSongSearch", fileSearch);
        ShadowChoreographer.setPaused(true); // frames wait for the clock, as on a device
        ActivityDetail screen = Robolectric.buildActivity(ActivityDetail.class, intent).setup().get();
        pass(20); // lets Glide's load finish and the entrance play out
        return screen;
    }

    /** Lets tenths of a second pass on the main looper, and a little time for Glide's threads. */
    static void pass(int tenths) {
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads the middle pixel of the view's bitmap; the view must hold a BitmapDrawable or the cast
     * fails.
     */
    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void showsTheStoredTrackWithItsArtworkAndGradient() throws Exception {
        Bitmap art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // A solid colour makes both the centre pixel and the dominant swatch predictable.
        art.eraseColor(0xFF2979FF);
        File file = new File(app.getCacheDir(), "art.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The preview URL only makes the fab appear; nothing is played in this test.
        ActivityDetail screen = open("http://127.0.0.1/preview.wav", "sp1", "", "", "file://" + file.getPath(), false);

        assertEquals("Song", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("Band", ((TextView) screen.findViewById(R.id.artist)).getText().toString());
        assertEquals(0xFF2979FF, centre(screen.findViewById(R.id.artworkView)));
        GradientDrawable gradient = (GradientDrawable) screen.findViewById(R.id.gradientOverlay).getBackground();
        int dominant = Palette.from(art).generate().getDominantSwatch().getRgb();
        // The gradient runs from the artwork's dominant colour to black.
        assertEquals(dominant, gradient.getColors()[0]);
        assertEquals(Color.BLACK, gradient.getColors()[1]);
        assertFalse(screen.findViewById(R.id.playFab).getVisibility() == View.GONE);
        // For an unpaid user the ad view's first child holds a label reading Ad.
        ViewGroup banner = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.adView)).getChildAt(0);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void withoutArtOrPreviewShowsTheNoteAndNoFab_andPaidUsersNoBanner() {
        PurchaseManager.getInstance(app).setPremium(true);
        ActivityDetail screen = open("", "", "", "", "", false);

        // With no image the artwork shows a grey fallback, with no preview the fab is gone, and
        // premium hides the banner.
        assertEquals(0xFF9E9E9E, centre(screen.findViewById(R.id.artworkView)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gradientOverlay).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.playFab).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.adView).getVisibility());
    }

    /**
     * Feeds a toolbar item to onOptionsItemSelected and returns the intent it started, or null if
     * it started none.
     */
    private static Intent choose(ActivityDetail screen, int item) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onOptionsItemSelected(menu.findItem(item));
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void menuLinksComeFromTheIdsTheRecordHas() {
        ActivityDetail screen = open("", "sp1", "null", "", "", false);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The Deezer id is the literal "null", so its menu item is removed.
        assertNull(menu.findItem(R.id.stream_deezer));

        String text = choose(screen, R.id.action_share_app).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Song · Band\n\nhttps://open.spotify.com/track/sp1"));
        // Only links for ids the record has go into the share text.
        assertFalse(text.contains("youtube") || text.contains("deezer"));
        assertEquals("https://open.spotify.com/track/sp1", choose(screen, R.id.stream_spotify).getDataString());
        Intent youtube = choose(screen, R.id.stream_youtube);
        // Without a YouTube id the YouTube item falls back to a search intent for title and
        // artist.
        assertEquals(Intent.ACTION_SEARCH, youtube.getAction());
        assertEquals("Song Band", youtube.getStringExtra("query"));
        assertEquals("Song Band", choose(screen, R.id.websearch).getStringExtra(SearchManager.QUERY));
        Intent dialog = choose(screen, R.id.saveTrack);
        assertEquals(TabbedDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals("sp1", dialog.getStringExtra("spotifyTrack_id"));
        assertEquals("Band", dialog.getStringExtra("ARTISTS_ALL"));
        screen.onBackPressed();
        // Opened from the main search, back leads to MainActivity; the second record, opened from
        // a file search, leads back to OfflineSearch.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen = open("", "null", "dz1", "yt1", "", true);
        menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.stream_spotify));
        assertNull(menu.findItem(R.id.saveTrack));
        text = choose(screen, R.id.action_share_app).getStringExtra(Intent.EXTRA_TEXT);
        // The share text lists YouTube before Deezer.
        assertTrue(text.endsWith("Song · Band\n\nhttp://www.youtube.com/watch?v=yt1\n\nhttp://www.deezer.com/track/dz1"));
        assertEquals("http://www.deezer.com/track/dz1", choose(screen, R.id.stream_deezer).getDataString());
        screen.onBackPressed();
        assertEquals(OfflineSearch.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fabPlaysAndPausesThePreviewAndTheCardStopsIt() {
        String preview = "http://127.0.0.1/preview.wav";
        // A 30 s clip that prepares after 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(30000, 100));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) -> player[0] = shadow);
        ActivityDetail screen = open(preview, "sp1", "", "", "", false);
        View fab = screen.findViewById(R.id.playFab);
        ProgressBar progress = screen.findViewById(R.id.progressBar);

        fab.performClick();
        pass(30);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // After three seconds of looper time the progress bar has reached at least 90.
        assertTrue(progress.getProgress() >= 90);

        fab.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());

        // Clicking the card releases the player, resets progress and leaves the fab unclickable.
        screen.findViewById(R.id.ArtworkCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
        assertEquals(0, progress.getProgress());
        assertFalse(fab.isClickable());
    }

    @Test
    public void aPreviewThatEndsOrFailsToLoadIsReleasedAndTheCardPlaysItAgain() {
        String preview = "http://127.0.0.1/short.wav", dead = "http://127.0.0.1/dead.wav";
        // A 2 s clip that ends within the four seconds passed below, and a clip with a negative
        // preparation delay so it never prepares by itself and the test raises the error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(2000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dead), new ShadowMediaPlayer.MediaInfo(2000, -1));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) -> players.add(shadow));

        ActivityDetail screen = open(preview, "sp1", "", "", "", false);
        screen.findViewById(R.id.playFab).performClick();
        pass(40); // plays to its end
        screen.findViewById(R.id.ArtworkCard).performClick();
        pass(5);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // The ended player is released, and the card click makes a second player that starts.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        screen = open(dead, "sp1", "", "", "", false);
        screen.findViewById(R.id.playFab).performClick();
        pass(5);
        // Players 0 and 1 came from the first screen, so the dead clip's player is index 2; the
        // error must release it and clear keep-screen-on.
        players.get(2).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004); // the link is dead
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
        assertFalse(screen.findViewById(R.id.rootView).getKeepScreenOn());
        pass(10);
        screen.findViewById(R.id.ArtworkCard).performClick();
        // A card click after the failure makes a fourth player.
        assertEquals(4, players.size());
    }

    @Test
    public void youtubeWithoutANetworkFallsBackToTheSearch() throws Exception {
        ActivityDetail screen = open("", "", "", "yt1", "", false);
        int closed;
        // Binding port 0 and closing the socket leaves a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1"); // a proxy that refuses: no network
        System.setProperty("https.proxyPort", String.valueOf(closed));
        try {
            Intent opened = choose(screen, R.id.stream_youtube);
            // The fallback arrives asynchronously, so the started intent is polled for up to 100
            // tenths of a second.
            for (int i = 0; i < 100 && opened == null; i++) {
                pass(1);
                opened = shadowOf(screen).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_SEARCH, opened.getAction());
            assertEquals("Song Band", opened.getStringExtra("query"));
        } finally {
            // Proxy properties are JVM-wide, so they are cleared even when an assertion fails.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
