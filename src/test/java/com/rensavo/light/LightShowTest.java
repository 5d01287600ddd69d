/*
 * Tests the light show and the search widget. microphoneHears installs a ShadowAudioRecord source
 * that synthesises tones, and showFor runs MainActivity while both the main looper clock and real
 * time advance. The test then reads the level reader and private FlashLightView fields by
 * reflection. closeMicrophone closes the level reader and clears the source after each test.
 */
package com.rensavo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.rensavo.light.activities.MainActivity;
import com.rensavo.light.activities.SearchWidget;
import com.rensavo.light.view.FlashLightView;

import helpers.LevelReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LightShowTest {

    /** Plays the microphone: a tone at each frequency, 64 ms a read, as fast as a device gives it. */
    private static void microphoneHears(int amplitude, int... frequencies) {
        // The counter lives in an array so the anonymous source can advance it; it carries across
        // reads, so each sine continues without restarting its phase.
        long[] played = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, played[0]++) {
                    double sample = 0;
                    for (int f : frequencies) {
                        // The sample rate is 16000 Hz.
                        sample += Math.sin(2 * Math.PI * f * played[0] / 16000.0);
                    }
                    // Dividing by the number of tones keeps the sum within ±amplitude. For
                    // example, with 24000 and three tones the peak stays under the 32767 limit of
                    // a short.
                    data[offset + i] = (short) (amplitude * sample / frequencies.length);
                }
                try {
                    // At 16 samples per millisecond, a read of size samples takes size / 16 ms of
                    // real time.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private static FlashLightView showFor(int millis) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The reader runs in real time while the main looper runs on the shadow clock, so each 50
        // ms step advances both; 600 ms is 12 steps.
        for (int t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return screen.get().findViewById(R.id.flash_light);
    }

    @After
    public void closeMicrophone() {
        LevelReader.from(RuntimeEnvironment.getApplication()).close();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void musicReachesTheLightShowWhileTheMainScreenIsInFront() {
        // Tones at 100, 1000 and 4000 Hz are meant to give the low, mid and high bands each a
        // level above zero.
        microphoneHears(24000, 100, 1000, 4000);
        FlashLightView show = showFor(600);
        assertTrue(LevelReader.from(show.getContext()).level > 0.5);
        assertTrue((int) ReflectionHelpers.getField(show, "lowLevel") > 0);
        assertTrue((int) ReflectionHelpers.getField(show, "midLevel") > 0);
        assertTrue((int) ReflectionHelpers.getField(show, "highLevel") > 0);
        assertTrue(((List<?>) ReflectionHelpers.getField(show, "sparks")).size() > 0);
    }

    @Test
    public void silenceLeavesTheLightShowIdle() {
        // Amplitude 0 makes every sample zero, so the level must be exactly 0.
        microphoneHears(0, 1000);
        FlashLightView show = showFor(600);
        assertEquals(0.0, LevelReader.from(show.getContext()).level, 0);
        assertEquals(0, (int) ReflectionHelpers.getField(show, "highLevel"));
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(show, "sparks")).size());
    }

    @Test
    public void widgetClickOpensTheMainScreenToSearch() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
        // createWidget inflates widget_search for a new widget id.
        int id = widgets.createWidget(SearchWidget.class, R.layout.widget_search);
        widgets.getViewFor(id).findViewById(R.id.widget_background).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The widget opens the main screen with the start_and_search extra set to true.
        assertTrue(opened.getBooleanExtra("com.rensavo.light.start_and_search", false));
    }
}
