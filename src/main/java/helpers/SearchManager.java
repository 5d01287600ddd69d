package helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rensavo.light.R;

import data.TrackDatabase;

import utils.JsonFetchTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs a search for the song in the capture that LevelReader.prepare armed: it posts the capture
 * as WAV to the recognition service and answers on the main thread. title and artist hold the
 * last track found.
 */
public class SearchManager {

    public static final int RECORDING_FAILED = 2000;
    /** The capture is silent: nothing to fingerprint. */
    public static final int NOTHING_TO_FINGERPRINT = 2004;
    /** The service cannot be reached: the capture is saved under files/offline. */
    public static final int SAVED_FOR_LATER = 2005;
    public static final int NO_MICROPHONE = 3000;

    public static String title;
    public static String artist;

    /** Hears the answer of the running search; the last one passed to search. */
    private static SearchCallback callback;

    /**
     * Keeps the callback and, when a capture is armed, searches it on a background thread once
     * it is full. A capture aborted by LevelReader's pauseRecognition or close gets no answer.
     */
    public static void search(SearchCallback callback) {
        SearchManager.callback = callback;
        LevelReader reader = LevelReader.instance;
        short[] capture = reader == null ? null : reader.capture;
        if (capture != null) {
            new Thread(() -> run(reader, capture), "SearchManager").start();
        }
    }

    /** Searches the armed capture like search(callback), answering the callback kept from the last one. */
    public static void search() {
        search(callback);
    }

    /** Sets the volume of the error notification's sound; 0 mutes it. */
    public static void setVolume(Context context, float volume) {
        context.getSharedPreferences("search", Context.MODE_PRIVATE).edit().putFloat("volume", volume).apply();
    }

    /** The volume of the error notification's sound, full until setVolume changes it. */
    public static float getVolume(Context context) {
        return context.getSharedPreferences("search", Context.MODE_PRIVATE).getFloat("volume", 1);
    }

    private static void run(LevelReader reader, short[] capture) {
        while (reader.capture == capture && reader.failure == 0 && reader.captured < capture.length) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (reader.capture != capture) {
            return;
        }
        Context context = reader.context;
        Runnable answer;
        if (reader.failure == NO_MICROPHONE) {
            answer = notFound(context.getString(R.string.no_microphone),
                    context.getString(R.string.permission_microphone_not_granted), NO_MICROPHONE);
        } else if (reader.failure == RECORDING_FAILED) {
            answer = notFound(context.getString(R.string.recording_failed),
                    context.getString(R.string.recording_failed_message), RECORDING_FAILED);
        } else if (silent(capture)) {
            answer = notFound(context.getString(R.string.nothing_heard),
                    context.getString(R.string.nothing_heard_message), NOTHING_TO_FINGERPRINT);
        } else {
            answer = identify(context, LevelReader.wav(capture), reader.file != null);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reader.capture == capture) {
                reader.capture = null;
                reader.searching = false;
                answer.run();
            }
        });
    }

    private static boolean silent(short[] capture) {
        double power = 0;
        for (short sample : capture) {
            power += sample * sample;
        }
        return Math.sqrt(power / capture.length) < LevelReader.NOISE_FLOOR;
    }

    /**
     * Asks the service for the track in the WAV; found tracks are stored in TrackDatabase. When the
     * service cannot be reached, a capture that is not already a saved file is saved for later.
     */
    private static Runnable identify(Context context, byte[] wav, boolean saved) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(context.getString(R.string.music_service_url) + "/identify").openConnection();
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "audio/wav");
            try (OutputStream out = http.getOutputStream()) {
                out.write(wav);
            }
            JSONObject answer = new JSONObject(JsonFetchTask.read(http));
            JSONObject status = answer.getJSONObject("status");
            if (status.getInt("code") != 0) {
                return notFound(context.getString(R.string.no_match), status.getString("msg"), status.getInt("code"));
            }
            JSONObject track = answer.getJSONObject("track");
            JSONArray artists = track.getJSONArray("artists");
            StringBuilder names = new StringBuilder(artists.getString(0));
            for (int i = 1; i < artists.length(); i++) {
                names.append(", ").append(artists.getString(i));
            }
            String name = track.getString("title");
            TrackDatabase tracks = new TrackDatabase(context);
            long id = tracks.add(name, names.toString(), track.getString("preview_url"), track.getString("spotify_id"),
                    track.getString("deezer_id"), track.getString("youtube_id"), track.getString("cover_url"));
            tracks.close();
            return () -> {
                title = name;
                artist = names.toString();
                callback.onFound(id);
            };
        } catch (IOException | JSONException e) {
            if (saved) {
                return notFound(context.getString(R.string.saved_for_later), context.getString(R.string.saved_for_later_message), SAVED_FOR_LATER);
            }
            return saveForLater(context, wav);
        }
    }

    /** Saves the capture as files/offline/<name>_<time>.wav, which OfflineSearch lists. */
    private static Runnable saveForLater(Context context, byte[] wav) {
        File folder = new File(context.getFilesDir(), "offline");
        folder.mkdirs();
        File file = new File(folder, context.getString(R.string.recording_name) + "_" + System.currentTimeMillis() + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        } catch (IOException e) {
            return notFound(context.getString(R.string.recording_failed), e.getMessage(), RECORDING_FAILED);
        }
        return notFound(context.getString(R.string.saved_for_later), context.getString(R.string.saved_for_later_message), SAVED_FOR_LATER);
    }

    private static Runnable notFound(String title, String message, int code) {
        return () -> callback.onNotFound(title, message, code);
    }
}
