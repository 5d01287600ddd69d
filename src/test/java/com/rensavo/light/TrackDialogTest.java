/*
 * Robolectric tests of the track dialog, run against the local MusicServer stub on the port of the
 * app's music_service_url. Each test starts the server first; afterwards the server is stopped and
 * the static state of ActivityDetail and PreviewPlayer is cleared. Tests reach the dialog in one
 * of two ways. One is through ActivityDetail's save item, which stores a database row and captures
 * the intent it starts. The other fills ActivityDetail's caches directly and launches the dialog
 * with only a track id. open() waits for the pager adapter and then a further second, so the
 * worker threads can finish before anything is asserted.
 */
package com.rensavo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rensavo.light.activities.ActivityDetail;
import com.rensavo.light.tabbedDialog.TabbedDialog;

import data.TrackDatabase;
import music.MusicServer;
import player.PreviewPlayer;
import utils.JsonFetchTask;
import utils.SpotifyJsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode makes bitmaps hold real pixels, which the backdrop assertion reads with
 * getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same URL gives the server its port and the tests the origin of preview URLs, so the two
     * cannot disagree.
     */
    private final String service = app.getString(R.string.music_service_url);

    @Before
    public void startMusicService() throws IOException {
        // start reads the catalogue from a project-relative path and makes a new access token, so
        // each test begins with no valid token held by the app.
        MusicServer.start(URI.create(service).getPort());
    }

    @After
    public void reset() {
        MusicServer.stop();
        // These static fields outlive a test's activities; left set, a later test would be served
        // the previous test's album, tracks or bio from the cache.
        ActivityDetail.cachedArtistId = ActivityDetail.cachedAlbumJson = ActivityDetail.cachedTopTracksJson = ActivityDetail.cachedArtistBio = null;
        // Reset because the first test asserts the value playback leaves here.
        PreviewPlayer.activeTab = 0;
    }

    /** Runs the main looper in small steps, giving the worker threads time, until done (10 s at most). */
    private static void await(BooleanSupplier done) {
        // The condition is checked before each step, so a condition already true returns at once.
        // 200 rounds of 50 ms looper time make the 10 s, while the 20 ms real sleep each round
        // lets HTTP calls on worker threads progress.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The intent that ActivityDetail's favourite item gives for a stored catalogue track. */
    private Intent favourite(String spotifyId, String artists) {
        // add returns the new row id, which ActivityDetail expects as a string extra under "id".
        long id = new TrackDatabase(app).add("Song", artists, "", spotifyId, "", "", "");
        ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class,
                new Intent(app, ActivityDetail.class).putExtra("id", String.valueOf(id))).setup().get();
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        detail.onOptionsItemSelected(menu.findItem(R.id.saveTrack));
        // The save item starts the dialog, so the next started intent is the one to open it with.
        return shadowOf(detail).getNextStartedActivity();
    }

    /** The dialog, once its tabs show, the pages are laid out and the backdrop has loaded. */
    private static TabbedDialog open(Intent intent) {
        TabbedDialog dialog = Robolectric.buildActivity(TabbedDialog.class, intent).setup().get();
        // A set adapter means the tabs have been built.
        await(() -> ((ViewPager) dialog.findViewById(R.id.container)).getAdapter() != null);
        long end = System.currentTimeMillis() + 1000;
        // A fixed second of wall time, idling the looper meanwhile, for later loads that have no
        // signal to wait on.
        await(() -> System.currentTimeMillis() > end);
        return dialog;
    }

    private static View tab(TabbedDialog dialog, int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the container id and
        // the position, so this finds the page fragment without going through the adapter.
        return dialog.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static RecyclerView tracks(View tab) {
        return tab.findViewById(R.id.my_recycler_view);
    }

    @Test
    public void favouriteOpensTheAlbumAndArtistOfTheCatalogueTrack() {
        TabbedDialog dialog = open(favourite("5CsiqyM9kvKaxcDkxYZxsK", "The Paper Lanterns, Mira Solenne"));

        assertEquals("Summer Sessions", text(dialog.getWindow().getDecorView(), R.id.titleView));
        assertEquals("The Paper Lanterns, Mira Solenne", text(dialog.getWindow().getDecorView(), R.id.subtitleView));
        Bitmap backdrop = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.backdropimage)).getDrawable()).getBitmap();
        // The colour comes from the catalogue cover of the first of the two artists.
        assertEquals(0xFFE91E63, backdrop.getPixel(0, 0)); // the first artist's image
        assertEquals(255, ((ImageView) dialog.findViewById(R.id.backdropimage)).getImageAlpha());
        ViewPager pager = dialog.findViewById(R.id.container);
        assertEquals("Compilation", pager.getAdapter().getPageTitle(0));
        assertEquals("Artist", pager.getAdapter().getPageTitle(1));

        View album = tab(dialog, 0);
        assertEquals("Summer Sessions", text(album, R.id.title));
        assertEquals("21 Jun 2022", text(album, R.id.release));
        assertEquals("\u00a9 2022 Lantern House Records", text(album, R.id.copyright));
        assertEquals(1, tracks(album).getAdapter().getItemCount());
        album.findViewById(R.id.spotify).performClick();
        assertEquals("https://open.spotify.com/album/otq0ZcfcDOrHIPESvjRmeA", shadowOf(dialog).getNextStartedActivity().getDataString());

        View artist = tab(dialog, 1);
        assertEquals("The Paper Lanterns", text(artist, R.id.title));
        assertEquals(3, tracks(artist).getAdapter().getItemCount());
        String preview = service + "/media/6mOOCrlwBVLuOJm5ug1dTo.wav";
        // ShadowMediaPlayer needs media info registered for a data source before it will prepare
        // it; this gives 8000 ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of whichever player the app creates, so its state can be checked
        // after the click.
        ShadowMediaPlayer.setCreateListener((MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) -> player[0] = shadow);
        tracks(artist).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(2, PreviewPlayer.activeTab);

        dialog.onBackPressed();
        // Pressing back must release the player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    @Test
    public void reopeningUsesTheCacheWithoutRequests() {
        Intent intent = favourite("R9ubusu9jXPA383NR0esNm", "Mira Solenne");
        open(intent).finish();
        // apiRequests counts token requests as well as /v1 calls, so equality below means the
        // second open contacted the web API not at all.
        int requests = MusicServer.apiRequests;

        TabbedDialog dialog = open(intent);
        assertEquals(requests, MusicServer.apiRequests);
        assertEquals("Glass Rivers", text(dialog.getWindow().getDecorView(), R.id.titleView));
        assertEquals(1, tracks(tab(dialog, 0)).getAdapter().getItemCount());
        assertEquals(2, tracks(tab(dialog, 1)).getAdapter().getItemCount());
    }

    @Test
    public void albumTabFormatsTheReleaseDateAndCopyright() {
        String[][] cases = {
                {"2019-03-07", "(P) 2020 Label", "07 Mar 2019", "\u00a9 \u2117 2020 Label"},
                {"2019", "2021 Label", "2019", "\u00a9 2021 Label"}};
        for (String[] given : cases) {
            // The caches are refilled before every open, so the dialog reads them and never asks
            // the server; the intent carries only a track id.
            ActivityDetail.cachedArtistId = "artist";
            ActivityDetail.cachedTopTracksJson = "{\"tracks\":[]}";
            ActivityDetail.cachedAlbumJson = "{\"name\":\"A\",\"release_date\":\"" + given[0] + "\",\"copyrights\":[{\"text\":\""
                    + given[1] + "\"}],\"tracks\":{\"items\":[]}}";
            TabbedDialog dialog = open(new Intent().putExtra("spotifyTrack_id", "id"));
            assertEquals(given[2], text(tab(dialog, 0), R.id.release));
            assertEquals(given[3], text(tab(dialog, 0), R.id.copyright));
        }
    }

    @Test
    public void artistBioWithoutItsLinkShowsCollapsed() {
        ActivityDetail.cachedArtistId = "artist";
        ActivityDetail.cachedTopTracksJson = "{\"tracks\":[]}";
        ActivityDetail.cachedAlbumJson = "{\"name\":\"A\",\"release_date\":\"2019\",\"copyrights\":[],\"tracks\":{\"items\":[]}}";
        // 20 × 17 characters give a 340-character bio, which the tab must cut and end with "...".
        ActivityDetail.cachedArtistBio = "A band of three. ".repeat(20);
        TabbedDialog dialog = open(new Intent().putExtra("spotifyTrack_id", "id"));
        String shown = text(tab(dialog, 1), R.id.content_view);
        assertTrue(shown.startsWith("A band of three. A band"));
        assertTrue(shown.endsWith("..."));
    }

    @Test
    public void requestWithARefusedTokenReadsAsNoTrack() {
        String[] answer = {null};
        // The empty token does not match the server's, so the server answers 401. The task passes
        // "" to onPostExecute, and a parser built on "" has an empty title.
        new JsonFetchTask() {
            @Override
            protected void onPostExecute(String result) {
                answer[0] = result;
            }
        }.execute(service + "/v1/tracks/5CsiqyM9kvKaxcDkxYZxsK", ""); // the token TokenTask gives when refused
        await(() -> answer[0] != null);
        assertEquals("", answer[0]);
        assertEquals("", new SpotifyJsonParser(answer[0], false, "", "", false).getTitle());
    }
}
