/*
 * Exercises song recognition under Robolectric, feeding ShadowAudioRecord with synthetic or
 * downloaded samples and answering against a local music service. microphoneHears() installs a
 * looping audio source, tune() and preview() build the samples, and searchCode() runs
 * SearchManager.search with a callback that turns the outcome into an int that await() polls for.
 * Tests check result codes, the started detail screen and its stored record, the search animation,
 * permission refusal, recovery after read errors, paused recognition and offline saving. Teardown
 * stops the service, closes the shared LevelReader, clears the audio source and resets the
 * MainActivity and SearchManager statics.
 */
package com.rensavo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rensavo.light.activities.ActivityDetail;
import com.rensavo.light.activities.MainActivity;

import data.TrackDatabase;
import data.TrackRecord;

import helpers.LevelReader;
import helpers.SearchCallback;
import helpers.SearchManager;

import music.MusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startMusicService() throws IOException {
        MusicServer.start(URI.create(app.getString(R.string.music_service_url)).getPort());
    }

    @After
    public void reset() {
        MusicServer.stop();
        LevelReader.from(app).close();
        ShadowAudioRecord.clearSource();
        MainActivity.searchInProgress = false;
        SearchManager.title = null;
        SearchManager.artist = null;
    }

    /** Plays the sound to the microphone over and over, 16 times as fast as a device would. */
    static void microphoneHears(short[] sound) {
        // The one-element array lets the anonymous source keep its position across reads, and the
        // modulo loops the sound, so a 9600-sample tune keeps playing past its end.
        int[] played = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = sound[played[0]++ % sound.length];
                }
                try {
                    // Sleeps size/256 ms, so a read of 4096 samples takes 16 ms, pacing the reader
                    // without stalling the test.
                    Thread.sleep(size / 256);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread doing the read can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** The catalogue track's preview, as the music service serves it. */
    static short[] preview(String trackId) throws IOException {
        try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.music_service_url) + "/media/" + trackId + ".wav").openStream()) {
            // Turns the downloaded WAV bytes into 16-bit samples for the fake microphone.
            return LevelReader.samples(in.readAllBytes());
        }
    }

    /** A tune of 300 ms notes at these frequencies. */
    static short[] tune(int... hz) {
        // 4800 samples per note at 16000 per second; tune(1000, 1200) gives 9600 samples, with the
        // 1200 Hz note starting at index 4800.
        short[] sound = new short[hz.length * 4800];
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (short) (10000 * Math.sin(2 * Math.PI * hz[i / 4800] * i / 16000.0));
        }
        return sound;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms looper time plus 20 ms real sleep; a timeout does not fail
        // here, the caller's assertions do.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Searches what the microphone hears as the floating search does; the code it answers, -1 when found. */
    private int searchCode(short[] sound) throws InterruptedException {
        microphoneHears(sound);
        return searchCode();
    }

    private int searchCode() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 0 means unanswered, so await() stops at the first callback; a match stores -1 and a miss
        // stores its result code, which has to be nonzero to end the wait.
        int[] code = {0};
        LevelReader.from(app).prepare(app);
        SearchManager.search(new SearchCallback() {
            @Override
            public void onFound(Long trackId) {
                code[0] = -1;
            }

            @Override
            public void onNotFound(String title, String message, int result) {
                code[0] = result;
            }
        });
        await(() -> code[0] != 0);
        // Every answer must leave the reader out of searching mode.
        assertFalse(LevelReader.from(app).searching);
        return code[0];
    }

    @Test
    public void catalogueMelodyOpensItsTrackFromTheCentreButton() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphoneHears(preview("5CsiqyM9kvKaxcDkxYZxsK"));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.findViewById(R.id.center_button).performClick();
        // Keeps the largest sweepValue seen during the wait, since only readings taken while the
        // search runs can show the rings swept.
        double[] swept = {0};
        await(() -> {
            swept[0] = Math.max(swept[0], (double) ReflectionHelpers.getField(screen.findViewById(R.id.search_mode), "sweepValue"));
            return !MainActivity.searchInProgress;
        });
        assertTrue(swept[0] > 0);

        // A match ends by starting the detail screen with title, artists and a database id whose
        // record holds both service ids.
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("Together Tonight", detail.getStringExtra("songName"));
        assertEquals("The Paper Lanterns, Mira Solenne", detail.getStringExtra("artistName"));
        TrackRecord record = new TrackDatabase(app).findTracks(detail.getStringExtra("id")).get(0);
        assertEquals("Together Tonight", record.getTitle());
        assertEquals("5CsiqyM9kvKaxcDkxYZxsK", record.getSpotifyId());
        assertEquals("133984319", record.getDeezerId());
    }

    @Test
    public void searchRingsStopWhenTheMainScreenCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphoneHears(tune(1000, 1200));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        View rings = screen.get().findViewById(R.id.search_mode);
        screen.get().findViewById(R.id.center_button).performClick();
        rings.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))); // a frame starts them
        screen.pause().stop().destroy();
        // The ring timers are read reflectively from fields named after each kind; after destroy,
        // neither spawner may still be queued on its handler.
        for (String kind : new String[]{"ripple", "pulse"}) {
            Handler handler = ReflectionHelpers.getField(rings, kind + "Handler");
            assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(rings, kind + "Spawner")));
        }
    }

    @Test
    public void refusedMicrophoneShowsThePermissionText() throws Exception {
        // This extra makes the main screen search on launch, which requests the microphone; the
        // test then answers with a denial.
        Intent open = new Intent(app, MainActivity.class).putExtra("com.rensavo.light.start_and_search", true);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        await(() -> !MainActivity.searchInProgress);
        String shown = ((TextView) screen.findViewById(R.id.search_message)).getText().toString();
        assertTrue(shown.contains(app.getString(R.string.permission_microphone_not_granted)));
    }

    @Test
    public void tuneOutsideTheCatalogueIsNoMatch() throws Exception {
        assertEquals(1001, searchCode(tune(2100, 2500, 2900, 2300, 2700)));
    }

    @Test
    public void silenceHasNothingToFingerprint() throws Exception {
        // 1024 zero samples, looped, leave nothing to fingerprint.
        assertEquals(SearchManager.NOTHING_TO_FINGERPRINT, searchCode(new short[1024]));
    }

    @Test
    public void searchAfterAReadErrorOpensTheMicrophoneAgain() throws Exception {
        // Every read reports an error, so recording fails.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        // Two failures in a row, then a normal result once real samples flow, show that each
        // search opens the microphone again instead of keeping the failed one.
        assertEquals(SearchManager.RECORDING_FAILED, searchCode());
        assertEquals(SearchManager.RECORDING_FAILED, searchCode());
        assertEquals(SearchManager.NOTHING_TO_FINGERPRINT, searchCode(new short[1024]));
    }

    @Test
    public void pausedRecognitionAbortsTheSearchAndGivesTheLightShowItsMicrophoneBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphoneHears(tune(1000, 1200));
        LevelReader reader = LevelReader.from(app);
        // The reader is opened for level readings before the search starts on it.
        reader.open(app);
        reader.prepare(app);
        boolean[] answered = {false};
        SearchManager.search(new SearchCallback() {
            @Override
            public void onFound(Long trackId) {
                answered[0] = true;
            }

            @Override
            public void onNotFound(String title, String message, int result) {
                answered[0] = true;
            }
        });
        // Pausing ends the search at once: searching is false straight after the call.
        reader.pauseRecognition();
        assertFalse(reader.searching);
        reader.resumeRecognition();
        // 1.5 s of real time lets level readings resume; the callback must stay silent, so the
        // paused search gave no answer.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.level > 0);
        assertFalse(answered[0]);
    }

    @Test
    public void captureIsSavedWhenTheServiceCannotBeReached() throws Exception {
        MusicServer.stop();
        // With the service stopped, the capture is written to the offline folder instead.
        assertEquals(SearchManager.SAVED_FOR_LATER, searchCode(tune(1000, 1200)));
        File[] saved = new File(app.getFilesDir(), "offline").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Recording_\\d+\\.wav"));
        // A 44-byte header plus 384000 bytes of 16-bit samples; the length is set by the capture,
        // not by the 9600-sample tune, which loops.
        assertEquals(44 + 12000 * 16 * 2, saved[0].length());
    }
}
