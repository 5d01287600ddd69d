package com.rensavo.light.activities;

import data.AppLifecycleLogger;

import helpers.LevelReader;
import helpers.SearchCallback;
import helpers.SearchManager;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rensavo.light.R;
import com.rensavo.light.service.SearchService;
import com.rensavo.light.view.FlashLightView;
import com.rensavo.light.view.SearchModeView;

/**
 * The main screen: the light show fills it and flashes to what the microphone hears while the
 * screen is in front. A tap on the centre button searches for the song that plays.
 */
public class MainActivity extends AppCompatActivity {

    public static SwitchCompat searchSwitch;
    public static boolean searchInProgress;
    public static boolean startAndSearch;
    public static View startPanel;
    public static View endPanel;
    public static View centerView;

    /** How often the light show gets the microphone's levels and is drawn anew. */
    private static final int LEVELS_INTERVAL_MS = 50;
    /** The extra that asks the screen to start a search as it opens. */
    private static final String START_AND_SEARCH = "com.rensavo.light.start_and_search";
    /** Request code of the microphone permission asked for a search. */
    private static final int SEARCH_PERMISSION = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FlashLightView flashLightView;
    private SearchModeView searchModeView;

    private final Runnable levelsFeeder = new Runnable() {
        @Override
        public void run() {
            LevelReader reader = LevelReader.from(MainActivity.this);
            // FlashLightView takes its bands crossed: the first id gates the fifth value, the
            // second the sixth and the third the fourth, so each band here lands on its own level.
            flashLightView.onAudioLevels(bandId(reader.midLevel), bandId(reader.lowLevel), bandId(reader.highLevel),
                    reader.highLevel, reader.midLevel, reader.lowLevel, reader.frequency, true);
            flashLightView.invalidate();
            if (searchInProgress) {
                searchModeView.setSweep(reader.capturedMs());
                searchModeView.invalidate();
            }
            handler.postDelayed(this, LEVELS_INTERVAL_MS);
        }
    };

    /** A band's id is opaque black while it is silent. */
    private static int bandId(int level) {
        return level > 0 ? Color.WHITE : Color.BLACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        flashLightView = findViewById(R.id.flash_light);
        searchModeView = findViewById(R.id.search_mode);
        startPanel = findViewById(R.id.start_panel);
        endPanel = findViewById(R.id.end_panel);
        centerView = findViewById(R.id.center_button);
        searchSwitch = findViewById(R.id.search_switch);
        findViewById(R.id.open_history).setOnClickListener(v -> startActivity(new Intent(this, HistoryActivity.class)));
        findViewById(R.id.open_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.open_recordings).setOnClickListener(v -> startActivity(new Intent(this, OfflineSearch.class)));

        if (!hasMicrophone()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
        centerView.setOnClickListener(v -> startSearch());
        // The floating search: on offers to start it, off ends it; SearchService unchecks it when it ends.
        searchSwitch.setOnCheckedChangeListener((button, on) -> {
            if (on) {
                startActivity(new Intent(this, FloatingActivity.class));
            } else {
                stopService(new Intent(this, SearchService.class));
            }
        });
    }

    private boolean hasMicrophone() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void startLightShow() {
        LevelReader.from(this).open(this);
        handler.removeCallbacks(levelsFeeder);
        handler.post(levelsFeeder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLifecycleLogger.logResume();
        flashLightView.applyTheme();
        searchModeView.applyTheme();
        flashLightView.setActive(true);
        if (hasMicrophone()) {
            startLightShow();
        }
        if (startAndSearch || getIntent().getBooleanExtra(START_AND_SEARCH, false)) {
            startAndSearch = false;
            getIntent().removeExtra(START_AND_SEARCH);
            startSearch();
        }
    }

    /** Searches at once when the microphone is allowed, else after asking for it. */
    private void startSearch() {
        if (hasMicrophone()) {
            runSearch();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, SEARCH_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results mean the request was interrupted. A refusal still searches: SearchManager
        // answers it with the microphone-permission text.
        if (requestCode == SEARCH_PERMISSION && grantResults.length > 0) {
            runSearch();
        }
    }

    private void runSearch() {
        searchInProgress = true;
        ((TextView) findViewById(R.id.search_message)).setText("");
        searchModeView.setActive(true);
        LevelReader.from(this).prepare(this);
        SearchManager.search(new SearchCallback() {
            @Override
            public void onFound(Long trackId) {
                endSearch();
                Intent detail = new Intent(MainActivity.this, ActivityDetail.class);
                detail.putExtra("id", String.valueOf(trackId));
                detail.putExtra("songName", SearchManager.title);
                detail.putExtra("artistName", SearchManager.artist);
                startActivity(detail);
            }

            @Override
            public void onNotFound(String title, String message, int code) {
                endSearch();
                ((TextView) findViewById(R.id.search_message)).setText(title + "\n" + message);
            }
        });
    }

    private void endSearch() {
        searchInProgress = false;
        searchModeView.setActive(false);
        searchModeView.setSweep(0);
        searchModeView.invalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLifecycleLogger.logPause();
        handler.removeCallbacks(levelsFeeder);
        flashLightView.setActive(false);
        // Closing the microphone aborts a running search, which then gets no answer.
        LevelReader.from(this).close();
        endSearch();
    }
}
