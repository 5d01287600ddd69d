/*
 * Lists saved tracks from TrackDatabase in pages, shows a banner ad unless the user is premium,
 * opens a track's detail screen with an album-art zoom animation, and deletes selected rows behind
 * an undo snackbar. HistoryLoadTask reads every record and adds the first 30 rows, and the scroll
 * listener adds up to 15 more each time the bottom is reached. Long clicks start selection through
 * ActionModeController; the action-mode callback hands selections to UndoController, whose commit
 * callback deletes from the database and reloads historyItems. The deletePending flag is shared by
 * the scroll listener, back handling and the action-mode callback, and pauses paging and further
 * deletes while an undo is outstanding.
 */
package com.rensavo.light.activities;

import adapters.CompositeAdapter;
import adapters.ListItem;
import adapters.SubAdapter;

import com.google.android.gms.ads.AdListener;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.initialization.InitializationStatus;

import clicks.ItemClickListener;
import clicks.ItemLongClickListener;

import data.AppLifecycleLogger;
import data.TrackDatabase;
import data.TrackRecord;

import itemadapters.ItemList;

import items.HistoryItem;
import items.LoadingItem;

import billing.PurchaseManager;

import selection.ActionModeController;
import selection.UndoController;

import theme.ThemeColors;

import utils.AdUtils;
import utils.IconResolver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavo.light.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Every record from the database. Rows in itemAdapter are built from its entries by index, and
     * onClick and onCommit map row positions back to records through that same index.
     */
    List<TrackRecord> historyItems;
    private LinearLayoutManager layoutManager;
    private ItemList itemAdapter;
    private CompositeAdapter adapter;
    private Toolbar toolbar;
    private HistoryActivity self;
    private NestedScrollView scrollView;
    private RecyclerView recyclerView;
    private ImageView transitionImage, dimOverlay;
    private CardView transitionCard;
    /**
     * Window coordinates of the clicked album art, filled in onClick and reused by
     * reverseTransition to fly the card back to where it came from.
     */
    private int[] cardLocation;
    private ImageView clickedImage;
    private AdView bannerContainer;
    private AdView bannerAd;
    private boolean adsDisabled;
    private float targetX;
    private float targetY;
    private int statusBarHeight;
    /**
     * Set when the detail screen is launched, so that the next onResume plays the reverse
     * animation once.
     */
    private boolean returningFromDetail;

    /**
     * Cleared when an open animation starts and set again only by reverseTransition's end
     * listener, so only one item can be opening at a time.
     */
    private boolean canOpenItem = true;

    private CoordinatorLayout rootLayout;
    private ProgressBar progressBar;

    private long startTime;
    private FirebaseAnalytics analytics;

    /**
     * Second section of the composite adapter. It holds at most one LoadingItem footer, since each
     * add is preceded by a clear.
     */
    private ItemList loadingAdapter;

    /**
     * True while a delete waits on its undo snackbar.
     */
    private boolean deletePending;
    private ActionModeController actionModeHelper;
    private UndoController deleteHelper;

    TrackDatabase trackDatabase;

    /**
     * getIdentifier returns 0 when the platform has no status_bar_height dimension, and the height
     * then stays 0.
     */
    public static int getStatusBarHeight(Application app) {
        int statusBarHeight = 0;
        int resourceId = app.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = app.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Adds rows for indices offset up to, but not including, end. Ids are index + 100, so they
     * stay stable for setHasStableIds. For example, offset 30 and end 45 add ids 130 to 144.
     */
    private void addItems(int offset, int end) {
        List<HistoryItem> historySubList = new ArrayList<>();
        for (int i = offset; i < end; ++i) {
            HistoryItem historyItem = new HistoryItem();
            // Every field is read from historyItems at index i, so end must not exceed
            // historyItems.size().
            historyItem.withTitle(historyItems.get(i).getTitle())
                    .withArtist(historyItems.get(i).getArtist())
                    .withImageUrl(historyItems.get(i).getImageUrl())
                    .withDate(historyItems.get(i).getDate())
                    .withId(i + 100);
            historySubList.add(historyItem);
        }
        itemAdapter.addAll(historySubList);
    }

    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Multiplies dp by the screen density; for example, 16 dp at density 2.0 gives 32 px.
        return valueInDp * metrics.density;
    }

    private String getSubtitleText(){
        // Only a count of exactly one is singular; zero gives "Beats".
        return historyItems.size() == 1 ? "Beat" : "Beats";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A pending delete is committed with the adapter's current selections while the activity
        // is being left.
        if (deletePending) {
            deleteHelper.commit(adapter.getSelections());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        startTime = System.currentTimeMillis();
        self = this;
        analytics = FirebaseAnalytics.getInstance(self);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.history));
        }

        trackDatabase = new TrackDatabase(self);

        transitionImage = (ImageView) findViewById(R.id.transition_image);
        transitionImage.setVisibility(View.INVISIBLE);

        transitionCard = (CardView) findViewById(R.id.transition_card);
        transitionCard.setVisibility(View.INVISIBLE);

        dimOverlay = (ImageView) findViewById(R.id.dimOverlay);
        rootLayout = (CoordinatorLayout) findViewById(R.id.activity_root);
        bannerContainer = (AdView) findViewById(R.id.bannerContainer);

        scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        // The banner is created in code and added inside the layout's bannerContainer. The
        // container is what is hidden, made invisible after load, or faded during transitions.
        bannerAd = new AdView(getBaseContext());
        bannerContainer = (AdView) findViewById(R.id.bannerContainer);

        // Determine if the user purchased the subscription
        adsDisabled = PurchaseManager.getInstance(getBaseContext()).isPremium();

        // If the user bought the pro subscription, hide the ad
        if (adsDisabled) {
            bannerAd.setVisibility(View.GONE);
            bannerContainer.setVisibility(View.GONE);
        } else {
            // If the user didn't buy the pro subscription, show the ad and load it
            MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            bannerAd.setAdUnitId(getString(R.string.id_banner_identifier));
            bannerContainer.addView(bannerAd);
            AdUtils.loadBanner(bannerAd, self);

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // INVISIBLE keeps the banner's space in the layout, unlike GONE.
                    if (AdUtils.shouldHide(HistoryActivity.this.getBaseContext(), "banner")){
                        bannerContainer.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        itemAdapter = new ItemList();
        adapter = new CompositeAdapter();
        loadingAdapter = new ItemList();

        // Replaces the adapter created just above. Putting itemAdapter before loadingAdapter keeps
        // the loading footer below the history rows.
        adapter = CompositeAdapter.of(Arrays.asList(itemAdapter, loadingAdapter));

        // The stable ids are the index + 100 values that addItems assigns.
        adapter.setHasStableIds(true);
        adapter.setSelectable(true);
        adapter.setMultiSelect(true);
        adapter.setSelectOnLongClick(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(self);

        // Load the next page when the list is scrolled to the bottom
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Paging is paused while a delete waits on undo.
                if (deletePending) {
                    return;
                }
                View view = v.getChildAt(0);
                // diff is the largest scroll offset. For example, content 2400 px tall in a 1600
                // px view gives 800, and paging fires only when scrollY reaches exactly that.
                int diff = (view.getMeasuredHeight() - v.getMeasuredHeight());
                if (scrollY == diff) {
                    if (itemAdapter.size() < historyItems.size()) {
                        if (deletePending) {
                            deleteHelper.commit(adapter.getSelections());
                        }
                        int from = itemAdapter.size();
                        // Capped at 15. With 40 loaded of 47 it adds 7, covering indices 40 to 46.
                        int count = historyItems.size() - from;
                        if (count >= 15) {
                            count = 15;
                        }
                        // Clearing before adding keeps a single footer. The else branch removes it
                        // once every record has a row.
                        loadingAdapter.clear();
                        loadingAdapter.add(new LoadingItem());
                        addItems(from, from + count);
                    } else {
                        loadingAdapter.clear();
                    }
                }
            }
        });

        // The AsyncTask runs loadHistory on a background thread and then showLoadedHistory on the
        // main thread.
        new HistoryLoadTask().execute();

        // Adapter click events
        adapter.setOnClickListener(new ItemClickListener() {
            @Override
            public boolean onClick(View v, SubAdapter adapter, ListItem item, int position) {
                return onClick(v, adapter, (HistoryItem) item, position);
            }

            public boolean onClick(View v, SubAdapter adapter, HistoryItem item, int position) {
                // While action mode is active, a tap skips the open animation and goes only to the
                // selection handling below.
                boolean actionModeChecked = actionModeHelper.isActive();
                if (!actionModeChecked) {

                    if (canOpenItem) { // open only one item at a time
                        canOpenItem = false;

                        transitionImage.setVisibility(View.VISIBLE);
                        transitionCard.setVisibility(View.VISIBLE);

                        // Get the album art view's location in the window
                        cardLocation = new int[2];

                        // The card's Y is the window Y minus statusBarHeight, which stays 0 until
                        // showLoadedHistory's first layout pass sets it.
                        clickedImage = (ImageView) v.findViewById(R.id.albumArt);
                        clickedImage.getLocationInWindow(cardLocation);

                        // Prepare the transition image (clone album art)
                        transitionImage.setImageDrawable(clickedImage.getDrawable());

                        // Set the initial position of the transition image to match the album art
                        transitionCard.setX(cardLocation[0]);
                        transitionCard.setY(cardLocation[1] - statusBarHeight);

                        // Hides the row's own art so that only the copy on the moving card is
                        // seen.
                        clickedImage.setVisibility(View.INVISIBLE);
                        // fade out toolbar
                        toolbar.animate().alpha(0f).setDuration(200);
                        bannerContainer.animate().alpha(0f).setDuration(200);

                        // Calculate the target position (center of the screen)
                        targetX = (rootLayout.getWidth() / 2f) - (transitionCard.getWidth() / 2f);
                        // Centers the card and then moves it down by half the banner height. For
                        // example, root 2000, card 300 and banner 150 give 1000 − (150 − 75) =
                        // 925.
                        targetY = (rootLayout.getHeight() / 2f) -
                                ((transitionCard.getHeight() / 2f) -
                                        (bannerContainer.getMeasuredHeight() / 2f));

                        // Animate the transition image to the center and scale it up
                        transitionCard.animate()
                                .setDuration(200);

                        dimOverlay.animate()
                                .alpha(1f)
                                .setDuration(200);

                        float originalSize = getResources().getDimension(R.dimen.track_album_art_size);
                        // Scale is the album-art dimension divided by the card width, plus 0.23.
                        // For example, art and card both 64 px give 1.23.
                        float scaledDifference = ((originalSize / transitionCard.getWidth()) + 0.23f);

                        // animate() returns the same ViewPropertyAnimator each time, so the 200 ms
                        // duration set above applies to these scale and move animations.
                        transitionCard.animate()
                                .scaleX(scaledDifference)
                                .start();
                        transitionCard.animate()
                                .scaleY(scaledDifference)
                                .start();

                        // move card
                        transitionCard.animate()
                                .x(targetX)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .start();
                        transitionCard.animate()
                                .y(targetY)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .start();

                        // The overlay is made visible only after its fade to full alpha was
                        // queued; it starts fading in from whatever alpha it already has.
                        dimOverlay.setVisibility(View.VISIBLE);
                        // Open detail view after animation
                        AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The listener is cleared first, so moves that finish later do not
                                // launch the detail screen a second time.
                                transitionCard.animate().setListener(null);
                                // animation completed
                                returningFromDetail = true;

                                Intent intent = new Intent(HistoryActivity.this, ActivityDetail.class);
                                // The position indexes historyItems directly, which works because
                                // rows were added in the same order by addItems.
                                intent.putExtra("id", String.valueOf(historyItems.get(position).getId()));
                                intent.putExtra("fromSongSearch", false);

                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                                // Passing zero for both animations suppresses the window
                                // transition, leaving the card zoom as the only visible one.
                                overridePendingTransition(0, 0);
                            }
                        };
                        transitionCard.animate().setListener(animationListener);
                    }
                }

                // The action-mode controller gets every tap; when it returns null, the click
                // counts as not handled.
                Boolean res = actionModeHelper.onClick(item);
                return res != null ? res : false;
            }
        });

        adapter.setOnPreClickListener(new ItemClickListener() {
            @Override
            public boolean onClick(View v, SubAdapter adapter, ListItem item, int position) {
                return onClick(v, adapter, (HistoryItem) item, position);
            }

            public boolean onClick(View v, SubAdapter adapter, HistoryItem item, int position) {
                return true;
            }
        });

        adapter.setOnLongClickListener(new ItemLongClickListener() {
            @Override
            public boolean onLongClick(View v, SubAdapter adapter, ListItem item, int position) {
                return onLongClick(v, adapter, (HistoryItem) item, position);
            }

            public boolean onLongClick(View v, SubAdapter adapter, HistoryItem item, int position) {
                // The controller returns an ActionMode only when it starts one, and only then is
                // the action bar recolored with the theme's foregroundColor.
                ActionMode actionMode = actionModeHelper.onLongClick(HistoryActivity.this, position);
                if (actionMode != null){
                    View actionModeBar = findViewById(R.id.action_mode_bar);
                    actionModeBar.setBackgroundColor(ThemeColors.resolveColor(HistoryActivity.this, R.attr.foregroundColor, R.color.foregroundColor));
                }
                return actionMode != null;
            }
        });

        // Create the deleteHelper and actionModeHelper
        actionModeHelper = new ActionModeController(adapter, R.menu.history_menu, new SelectionActionModeCallback());
        deleteHelper = new UndoController(adapter, new UndoController.Listener() {
            @Override
            public void onCommit(Set<Integer> positions, ArrayList<ListItem> items) {
                // Positions beyond historyItems are skipped. The id deleted is the activity
                // intent's int "id" extra when it has one, otherwise the record's id at that
                // position.
                for (Integer position : positions) {
                    if (historyItems.size() > position) {
                        int id = getIntent().getIntExtra("id", historyItems.get(position).getId());
                        trackDatabase.delete(new TrackRecord(id));
                    }
                }
                // After the deletes, the list is read again from the database and the subtitle
                // count is refreshed.
                historyItems = trackDatabase.getAll();
                deletePending = false;
                toolbar.setSubtitle(historyItems.size() + " " + getSubtitleText());
                toolbar.setSubtitleTextColor(IconResolver.getAccentColor(getBaseContext()));
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (deletePending){
                    // Commits a pending delete before leaving through the toolbar's up button, as
                    // the back button does.
                    deleteHelper.commit(adapter.getSelections());
                }
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLifecycleLogger.logPause();

    }

    @Override
    public void onResume(){
        super.onResume();
        AppLifecycleLogger.logResume();
        // Plays the reverse animation only when returning from the detail screen.
        if (returningFromDetail){
            reverseTransition();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The adapter writes its selection state into the bundle before the framework saves it.
        super.onSaveInstanceState(adapter.saveInstanceState(outState));
    }

    /**
     * Undoes the open animation: it restores the toolbar and banner alpha, shrinks the card back
     * to scale 1 and moves it back to cardLocation. When the move ends, it shows the original art
     * again and lets another item open.
     */
    public void reverseTransition(){
        dimOverlay.animate()
                .alpha(0f);
        toolbar.animate().alpha(1f).setDuration(200);
        bannerContainer.animate().alpha(1f).setDuration(200);
        returningFromDetail = false;

        transitionCard.animate()
                .setDuration(200); // duration of the transition

        transitionCard.animate()
                .scaleX(1f)
                .start();
        transitionCard.animate()
                .scaleY(1f)
                .start();

        transitionCard.animate()
                .x(cardLocation[0])
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
        transitionCard.animate()
                .y(cardLocation[1] - statusBarHeight)
                .setInterpolator(new AccelerateInterpolator())
                .start();

        AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the listener first stops the later-ending moves from running this a
                // second time.
                transitionCard.animate().setListener(null);
                // animation completed
                clickedImage.setVisibility(View.VISIBLE);
                transitionCard.setVisibility(View.INVISIBLE);
                dimOverlay.setVisibility(View.GONE);
                canOpenItem = true; // the user can open another item
            }
        };

        transitionCard.animate().setListener(animationListener);
    }

    class HistoryLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Size of the first page. It shrinks to the record count when fewer exist: 12 records give
         * 12 rows and no footer, while 47 give 30 rows plus the footer.
         */
        int pageSize = 30;

        @Override
        protected void onPreExecute() {
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressBar.setIndeterminate(true);
            // MULTIPLY tints the indeterminate spinner with the accent color.
            progressBar.getIndeterminateDrawable().setColorFilter(IconResolver.getAccentColor(getBaseContext()), android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            return loadHistory(params);
        }

        // Load the first page of history items
        protected Void loadHistory(final Void... params) {

            // Runs on the background thread and fills itemAdapter before it is attached to the
            // RecyclerView in showLoadedHistory.
            historyItems = trackDatabase.getAll();

            if (pageSize > historyItems.size()) {
                pageSize = historyItems.size();
            } else {
                // Show the loading item below the list
                loadingAdapter.clear();
                loadingAdapter.add(new LoadingItem());
            }

            addItems(0, pageSize);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showLoadedHistory(result);
        }

        protected void showLoadedHistory(final Void result) {
            // The adapter is attached only here, after the first page is in it.
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(adapter);

            // Global layout fires after measuring, so the heights read below are known. The
            // listener removes itself, so this body runs once.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    progressBar.setVisibility(View.GONE);

                    statusBarHeight = 0;

                    // Above API 21 the real status bar height is used; otherwise it stays 0.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        statusBarHeight = getStatusBarHeight(getApplication());
                    }

                    if (!adsDisabled) {
                        CoordinatorLayout.LayoutParams yourParams = (CoordinatorLayout.LayoutParams) scrollView.getLayoutParams();
                        // Gives the scroll view the root height minus the banner, status bar,
                        // toolbar and a 16 dp margin. For example, with root 2000, a 50 dp ad at
                        // density 3 (150 px), status 72, toolbar 168 and margin 48 px, the height
                        // is 1562.
                        int finalHeight = (int) (rootLayout.getHeight() -
                                (dpToPx(getBaseContext(), AdUtils.getAdSize(self).getHeight()) + // ad height
                                        statusBarHeight + //status bar size
                                        toolbar.getHeight() + // toolbar
                                        dpToPx(getBaseContext(), 16)));// bottom margin

                        yourParams.height = finalHeight;
                        scrollView.setLayoutParams(yourParams);
                    }

                    // log recyclerview size
                    Bundle params = new Bundle();
                    // The record count is logged as a string parameter.
                    params.putString("recyclerview_size", historyItems.size() + "");
                    analytics.logEvent("history_recyclerview_size", params);
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    toolbar.setSubtitle(historyItems.size() + " " + getSubtitleText());
                    toolbar.setSubtitleTextColor(IconResolver.getAccentColor(getBaseContext()));
                }
            });
        }
    }

    /**
     * Contextual action bar callbacks. The switch has only a default case, so every menu item acts
     * as delete.
     */
    class SelectionActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is left unchanged.
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // deletePending follows whether the undo snackbar is still visible. While it is,
            // another delete action removes nothing.
            if (deleteHelper.getSnackbar() != null) {
                if(deleteHelper.getSnackbar().getView().isShown()){
                    deletePending = true;
                } else {
                    deletePending = false;
                }
            }
            switch (item.getItemId()) {
                default:
                    if (!deletePending) {
                        // Remove all selections
                        Set<Integer> selected = adapter.getSelections();
                        adapter.deselect();

                        deleteHelper.remove(findViewById(android.R.id.content), "ITEM REMOVED", "UNDO", 2500, selected);

                        // Styles the snackbar and anchors it to the banner so that it appears
                        // above the ad.
                        deleteHelper.getSnackbar().getView().setBackgroundColor(0xFF331B4B);
                        ((TextView) deleteHelper.getSnackbar().getView().findViewById(R.id.snackbar_action)).setTextColor(IconResolver.getAccentColor(getBaseContext()));
                        ((TextView) deleteHelper.getSnackbar().getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);

                        deleteHelper.getSnackbar().setAnchorView(bannerContainer);
                        deleteHelper.getSnackbar().getView().setPadding(0, 30, 0, 30);
                        // Dismissal, by timeout or by undo, clears deletePending, so paging and
                        // deleting resume.
                        deleteHelper.getSnackbar().addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                deletePending = false;
                            }

                            @Override
                            public void onShown(Snackbar snackbar) {
                            }
                        });
                        // Finishing the mode closes the contextual bar once the removal is queued.
                        mode.finish();
                    }
                    deletePending = true;
                    return true;
            }
        }
    }
}
