package player;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/** Plays one preview at a time: a new one stops the last. */
public class PreviewPlayer {

    /** The track dialog's tab whose list played last: 1 the album, 2 the artist. */
    public static int activeTab;

    private static PreviewPlayer instance;

    private MediaPlayer mediaPlayer;

    public static synchronized PreviewPlayer getInstance() {
        if (instance == null) {
            instance = new PreviewPlayer();
        }
        return instance;
    }

    /** Starts the media at url (a web address or a file path) once it is prepared. */
    public void play(String url) {
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e("PreviewPlayer", "cannot play " + url, e);
            stop();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
