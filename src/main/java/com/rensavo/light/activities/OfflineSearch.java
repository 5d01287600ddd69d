/*
 * Lists the .wav files stored under the app's offline folder, newest first, and reacts to results
 * delivered by SearchManager by growing a colored circle over the screen that shows a title and
 * artist or a message. onCreate sets up the toolbar and, unless premium is unlocked, a banner ad,
 * then starts ScanRecordingsTask, which fills myDataset on a worker thread and only afterwards
 * attaches the adapter. onResume registers a SearchCallback. On a match it animates the circle and
 * opens ActivityDetail after a delay; on a miss it shows a close arrow and removes the row at
 * searchedPosition. The static RecordingAdapter.panelClosed flag and animState together decide
 * what Back does.
 */
package com.rensavo.light.activities;

import com.google.android.gms.ads.AdListener;

import billing.PurchaseManager;

import data.AppLifecycleLogger;

import utils.AdUtils;
import utils.IconResolver;
import helpers.LevelReader;
import helpers.SearchCallback;
import helpers.SearchManager;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import player.PreviewPlayer;

import recordings.Recording;
import recordings.RecordingAdapter;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavo.light.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class OfflineSearch extends AppCompatActivity {

    private RecyclerView listRecordings;
    private LinearLayoutManager linearLayoutManager;
    private RecordingAdapter listAdapter;
    private ImageView recognizeButtonBecomes;
    private TextView titleText, artistText;
    private CoordinatorLayout mCoordinatorLayout;
    private ProgressBar progressBar;
    private ArrayList<Recording> myDataset;
    private String title, artist;
    private ImageView backArrow;
    private Toolbar toolbar;
    /**
     * Set true only when the circle's grow animation ends and false when the close animation ends;
     * while it is false, Back is handled only if the panel is closed.
     */
    private boolean animState;
    /**
     * Adapter row the last search ran on, shared statically; -1 means none, and each removal in
     * this class resets it to -1.
     */
    public static int searchedPosition = -1;
    private AdView adView, adView_refresh;
    private NestedScrollView nestedScrollView;
    /**
     * Read once in onCreate; when true, no ad is initialized or loaded.
     */
    private boolean premiumUnlocked;
    private OfflineSearch activityReference;
    private FirebaseAnalytics firebase;


    /**
     * Four cases: circle fully grown and panel open closes the panel; grown and panel closed
     * leaves normally; not grown but panel closed leaves normally; not grown with the panel open,
     * as during the grow animation, ignores the press.
     */
    @Override
    public void onBackPressed() {
        if (animState) {
            if (!RecordingAdapter.panelClosed) {
                closeSearchPanel();
            } else {
                super.onBackPressed();
            }
        } else if (RecordingAdapter.panelClosed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_listening);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        backArrow = findViewById(R.id.btn_x);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        collapsingToolbarLayout.setTitle(getString(R.string.saved_recordings));
        collapsingToolbarLayout.setCollapsedTitleTextColor(getResources().getColor(R.color.colorPrimaryDark));
        collapsingToolbarLayout.setExpandedTitleColor(IconResolver.getAccentColor(this));

        activityReference = this;
        listRecordings = findViewById(R.id.list);
        nestedScrollView = findViewById(R.id.scroller);
        listRecordings.setHasFixedSize(false);
        linearLayoutManager = new LinearLayoutManager(activityReference);
        // Nested scrolling is off so the list scrolls with the enclosing NestedScrollView rather
        // than on its own; it is switched off again when the adapter is attached.
        listRecordings.setNestedScrollingEnabled(false);

        mCoordinatorLayout = findViewById(R.id.coordinatorLayoutWithTranslucentActionBarForResults);
        recognizeButtonBecomes = findViewById(R.id.recognize_animated_button_becomes);
        titleText = findViewById(R.id.title);
        artistText = findViewById(R.id.artist);
        firebase = FirebaseAnalytics.getInstance(OfflineSearch.this);
        // The banner is built in code and placed inside the adviewForRefresh container, so for
        // premium users both are hidden.
        adView = new com.google.android.gms.ads.AdView(getBaseContext());
        adView_refresh = findViewById(R.id.adviewForRefresh);
        premiumUnlocked = PurchaseManager.getInstance(getBaseContext()).isPremium();
        if (premiumUnlocked) {
            adView.setVisibility(View.GONE);
            adView_refresh.setVisibility(View.GONE);
            // With no banner, the scroll view keeps its other margins and gets a 15 pixel bottom
            // margin, since setMargins takes pixels.
            ViewGroup.MarginLayoutParams mpl = (ViewGroup.MarginLayoutParams) nestedScrollView.getLayoutParams();
            mpl.setMargins(mpl.leftMargin, mpl.topMargin, mpl.rightMargin, 15);
            nestedScrollView.setLayoutParams(mpl);
        } else {
            // The initialization callback is empty; loading the banner below does not wait for it.
            MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            // The ad unit id is set before the view is added and loaded, as AdView needs it before
            // its first load.
            adView.setAdUnitId(getString(R.string.unit_id_banner_native_ad_now_playing));
            adView_refresh.addView(adView);
            AdUtils.loadBanner(adView, activityReference);
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    if (AdUtils.shouldHide(getBaseContext(), "banner")) {
                        // INVISIBLE rather than GONE keeps the container's space in the layout
                        // after the ad has loaded.
                        adView_refresh.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        myDataset = new ArrayList<>();

        // The adapter holds the same list the scan task fills, so its rows appear once it is
        // attached in onPostExecute.
        listAdapter = new RecordingAdapter(myDataset, null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Scans the offline folder on a worker thread; the progress bar stays until the list's
        // first layout after the adapter is attached.
        new ScanRecordingsTask().execute();
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchPanel();
            }
        });


    }

    /**
     * Marks the shared panel flag closed and stops preview playback whenever the activity leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppLifecycleLogger.logPause();
        RecordingAdapter.panelClosed = true;
        PreviewPlayer.getInstance().stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLifecycleLogger.logResume();
        // A new callback is registered on every resume; SearchManager decides when, and whether,
        // either method is called.
        SearchManager.search(new SearchCallback() {
            @Override
            public void onFound(Long trackId) {
                if (listAdapter != null) {
                    // The row at searchedPosition is highlighted before the panel opens; this
                    // happens only if the adapter exists.
                    listAdapter.highlight(searchedPosition, getBaseContext());
                }
                LevelReader.from(getBaseContext()).close();
                recognizeButtonBecomes.setClickable(true);
                artistText.setTextSize(12);
                artistText.setSingleLine(true);
                titleText.setVisibility(View.VISIBLE);
                artistText.setVisibility(View.VISIBLE);
                // title and artist must be set here, before openResultActivity, which copies these
                // fields into the Intent extras.
                title = SearchManager.title;
                artist = SearchManager.artist;
                titleText.setText(title);
                artistText.setText(artist);
                // Result 0 selects the accent-colored circle with white title text.
                performColorTransformSearchMoveUp(0);
                openResultActivity(trackId);
                firebase.logEvent("result_recordings", null);


            }

            @Override
            public void onNotFound(String title, String details, int result) {
                LevelReader.from(getBaseContext()).close();
                // details may span several lines, so the artist line is unlimited and larger than
                // in the match case (14 against 12).
                artistText.setSingleLine(false);
                artistText.setTextSize(14);
                titleText.setText(title);
                artistText.setText(details);
                backArrow.setClickable(true);
                backArrow.setVisibility(View.VISIBLE);
                // The arrow starts invisible and tilted to 45 degrees, then spins to -360, fades
                // in and slides to the toolbar's x and its height over 500 ms.
                backArrow.setAlpha(0.0f);
                backArrow.setRotation(45f);
                backArrow.animate().rotation(-360f).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                backArrow.animate().alpha(1.0f).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                backArrow.animate().x(toolbar.getX()).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500).start();
                backArrow.animate().y(toolbar.getHeight()).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500).start();
                // Any result other than 0 gives the dark circle with an accent-colored title; the
                // same value is handed to the adapter's remove below.
                performColorTransformSearchMoveUp(result);
                // searchedPosition is set back to -1 after its row is removed, so the same
                // position is not removed twice.
                if (listAdapter != null && searchedPosition != -1) {
                    listAdapter.remove(searchedPosition, result);
                    listAdapter.notifyItemRemoved(searchedPosition);
                    searchedPosition = -1;
                }
                firebase.logEvent("no_result_recordings", null);
            }
        });
        // Runs right after registering: if a search position is still set at resume, its row is
        // removed with result 0 and the position cleared.
        if (listAdapter != null) {
            if (searchedPosition != -1) {
                listAdapter.remove(searchedPosition, 0);
                listAdapter.notifyItemRemoved(searchedPosition);
                searchedPosition = -1;
            }
        }
    }

    /**
     * Grows recognizeButtonBecomes from nothing to well past the screen size and pops the title
     * and artist texts in over it; result picks the colors.
     */
    private void performColorTransformSearchMoveUp(int result) {
        recognizeButtonBecomes.setVisibility(View.VISIBLE);
        GradientDrawable bgShape = (GradientDrawable) recognizeButtonBecomes.getBackground();
        // mutate gives this view its own drawable state, so recoloring it does not recolor other
        // views that share the same background resource.
        bgShape.mutate();
        if (result == 0) {
            // A white accent would hide the white title set below, so a grey circle is used
            // instead.
            if (IconResolver.getAccentColor(getBaseContext()) == Color.WHITE) {
                bgShape.setColor(0xFF9E9E9E);
            } else
                bgShape.setColor(IconResolver.getAccentColor(getBaseContext()));
            titleText.setTextColor(Color.WHITE);
        } else {
            titleText.setTextColor(IconResolver.getAccentColor(getBaseContext()));
            bgShape.setColor(0xFF180525);
        }

        // Whole-number ratio of the screen's longer side to the circle, used to grow it over the screen
        int scaleCircle = mCoordinatorLayout.getHeight() > mCoordinatorLayout.getWidth() ? mCoordinatorLayout.getHeight() / recognizeButtonBecomes.getHeight() : mCoordinatorLayout.getWidth() / recognizeButtonBecomes.getWidth();
        // Example: a 1080 by 1920 layout and a 120 px button give 1920 / 120 = 16, so the circle
        // grows to 16 × 2.8 = 44.8 times its size; integer division drops remainders, so 1900 /
        // 120 gives 15. The button must already have a nonzero laid-out size.
        recognizeButtonBecomes.setScaleX(0f);
        recognizeButtonBecomes.setScaleY(0f);
        recognizeButtonBecomes.animate().setDuration(600).scaleX(scaleCircle * 2.8f).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        // Only the Y animation carries the end action, and both last 600 ms, so animState turns
        // true once the circle is fully grown, which lets Back close the panel.
        recognizeButtonBecomes.animate().withEndAction(new Runnable() {
            @Override
            public void run() {
                animState = true;
            }
        }).setDuration(600).scaleY(scaleCircle * 2.8f).setInterpolator(new AccelerateDecelerateInterpolator()).start();

        // Texts start at zero scale and grow to full size over 200 ms after a 200 ms delay, so
        // they reach full size at 400 ms, while the circle is still growing.
        titleText.setScaleX(0f);
        titleText.setScaleY(0f);
        artistText.setScaleX(0f);
        artistText.setScaleY(0f);
        titleText.animate().scaleX(1f).setDuration(200).setInterpolator(new DecelerateInterpolator()).setStartDelay(200);
        titleText.animate().scaleY(1f).setDuration(200).setInterpolator(new DecelerateInterpolator()).setStartDelay(200);
        artistText.animate().scaleX(1f).setDuration(200).setInterpolator(new DecelerateInterpolator()).setStartDelay(200);
        artistText.animate().scaleY(1f).setDuration(200).setInterpolator(new DecelerateInterpolator()).setStartDelay(200);
    }

    /**
     * Reverses the panel: the arrow spins back to 45 degrees, fades and slides to the layout's
     * centre over 300 ms, the circle shrinks over 400 ms and the texts shrink to zero. The flags
     * are reset only when the title's shrink ends.
     */
    public void closeSearchPanel() {
        backArrow.animate().rotation(45);
        backArrow.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).start();
        backArrow.animate().alpha(0.0f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).start();
        // Centre point: a 1080 by 1920 layout gives x = 540 and y = 960; float division keeps half
        // pixels.
        float x = mCoordinatorLayout.getWidth();
        x = x / 2f;
        float y = mCoordinatorLayout.getHeight();
        y = y / 2f;
        backArrow.animate().x(x).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).start();
        backArrow.animate().y(y).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).start();
        // The arrow stops taking clicks at once, so a second tap during the animation does not
        // start another close.
        backArrow.setClickable(false);
        recognizeButtonBecomes.animate().setDuration(400).scaleX(0f).setInterpolator(new DecelerateInterpolator()).start();
        recognizeButtonBecomes.animate().setDuration(400).scaleY(0f).setInterpolator(new DecelerateInterpolator()).start();
        titleText.animate().scaleX(0f);
        titleText.animate().scaleY(0f);
        artistText.animate().scaleX(0f);
        artistText.animate().scaleY(0f);
        // The listener sits on titleText's animator, whose shrink runs alongside the others; its
        // end restores alpha, disables the circle and sets panelClosed true and animState false.
        titleText.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                titleText.setAlpha(1f);
                artistText.setAlpha(1f);
                recognizeButtonBecomes.setClickable(false);
                // ViewPropertyAnimator keeps its listener, so without clearing it the next grow of
                // titleText in performColorTransformSearchMoveUp would end by marking the panel
                // closed again.
                titleText.animate().setListener(null);
                RecordingAdapter.panelClosed = true;
                animState = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }


    /**
     * The id travels as a String extra and fromFileSongSearch is set true; the start waits 700 ms,
     * past the circle's 600 ms grow, and both the no-animation flag and
     * overridePendingTransition(0, 0) suppress the switch animation.
     */
    public void openResultActivity(long id) {
        Intent i = new Intent(getBaseContext(), ActivityDetail.class);
        i.putExtra("songName", title);
        i.putExtra("artistName", artist);
        i.putExtra("id", String.valueOf(id));
        i.putExtra("fromFileSongSearch", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                startActivity(i);
                overridePendingTransition(0, 0);
            }
        }, 700);
    }

    /**
     * onPreExecute shows an indeterminate progress bar tinted with the accent color,
     * doInBackground builds Recording entries into myDataset, and onPostExecute attaches the
     * adapter and hides the bar after the first layout.
     */
    class ScanRecordingsTask extends AsyncTask<Void, Void, Void> {
        int maxRecordings = 30;

        @Override
        protected void onPreExecute() {
            progressBar = findViewById(R.id.progress);
            progressBar.setIndeterminate(true);
            progressBar.getIndeterminateDrawable().setColorFilter(IconResolver.getAccentColor(getBaseContext()), android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A missing folder, a plain file with that name, or a null listing leaves myDataset
            // empty, and the empty list is still attached in onPostExecute.
            File scanDirectory = new File(OfflineSearch.this.getFilesDir() + "/offline/");
            if (scanDirectory.exists() && scanDirectory.isDirectory()) {
                File[] listAllFiles = scanDirectory.listFiles();
                if (listAllFiles != null) {
                    Arrays.sort(listAllFiles, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            return compareByModified(f1, f2);
                        }

                        int compareByModified(File f1, File f2) {
                            // Sorts newest first: f2 minus f1 is positive when f2 is newer,
                            // placing f2 before f1, and returning only the sign avoids narrowing a
                            // long difference to int. Example: f1 at 1000 and f2 at 2000 give
                            // 1000, so 1 is returned and f1 sorts after f2.
                            long comparison = f2.lastModified() - f1.lastModified();
                            if (comparison > 0)
                                return 1;
                            else if (comparison == 0)
                                return 0;
                            else
                                return -1;
                        }
                    });
                    // i counts only accepted .wav files, so index runs 1, 2, 3 in newest-first
                    // order, skipping directories and other files.
                    int i = 0;
                    for (File file : listAllFiles) {
                        if (!file.isDirectory()) {
                            String filename = file.getName();
                            // The text after the last dot must be exactly wav, case-sensitive:
                            // song.wav matches, song.WAV does not; a name with no dot is compared
                            // whole, since lastIndexOf gives -1 and the substring starts at 0.
                            if (filename.substring(filename.lastIndexOf(".") + 1).equals("wav")) {
                                Recording recording = new Recording();
                                i++;
                                recording.index = i + "";
                                // The title is cut at the last underscore if there is one,
                                // otherwise at the extension: Take_3.wav gives Take and
                                // my.voice.wav gives my.voice.
                                recording.title = file.getName().contains("_") ?
                                        filename.substring(0, filename.lastIndexOf("_")) :
                                        filename.substring(0, filename.lastIndexOf("."));
                                recording.path = file.getPath();
                                recording.modified = file.lastModified();
                                // myDataset is filled on the worker thread; the adapter that reads
                                // it is attached only in onPostExecute, after this loop has
                                // finished.
                                myDataset.add(recording);
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            listRecordings.setVisibility(View.VISIBLE);
            listRecordings.setLayoutManager(linearLayoutManager);
            listRecordings.setNestedScrollingEnabled(false);
            listRecordings.setAdapter(listAdapter);
            // The listener fires after the next layout pass, hides the progress bar, and removes
            // itself so it runs only once.
            listRecordings.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            progressBar.setVisibility(View.GONE);
                            listRecordings.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );
        }
    }


}
