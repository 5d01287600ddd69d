/*
 * Saves screenshots of the launch flow: after the splash it follows each intent the last screen
 * started, builds that activity and writes its window with save(). Native graphics mode lets the
 * bitmap hold real drawn pixels, and the qualifiers fix the screen size. The loop ends when a
 * screen starts nothing, and the service is stopped after the test.
 */
package com.rensavo.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.rensavo.light.activities.LoadingActivity;

import music.MusicServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;

/**
 * Starts the app as a device would (README: mvn -B test -Dtest=StartApp): it starts the music
 * service stand-in, launches the launcher activity, runs its looper past the splash and writes a
 * PNG of each screen that opens to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MusicServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.music_service_url)).getPort());
        Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        int count = 1;
        // The splash is saved before the looper runs, while it is still on screen.
        save(screen, count++);
        // Three seconds of looper time takes the splash past its delay so it starts the next
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null;
             next = shadowOf(screen).getNextStartedActivity()) {
            // The class named in the intent is loaded and built like a launched activity, so any
            // screen in the chain is handled without being listed.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            save(screen, count++);
        }
    }

    @After
    public void stopMusicService() {
        MusicServer.stop();
    }

    private static void save(Activity screen, int count) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the qualifiers above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files are numbered in opening order, such as 1-LoadingActivity.png for the splash and 2-
        // for the screen after it.
        File file = new File("target/screens/" + count + "-" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
