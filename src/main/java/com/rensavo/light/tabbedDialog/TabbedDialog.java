/*
 * Shows an album and artist dialog for one track as a two-tab pager under a collapsing header.
 * When cached data is available from ActivityDetail, onCreate shows it at once. Otherwise it runs
 * a chain of calls: an access token, then the track, then the artist (which loads the backdrop),
 * then the album and top tracks together. The top-tracks callback calls showContent, which builds
 * the pager and writes the cache back. All state sits in static fields shared by the async
 * callbacks and static helpers. onDestroy clears activity, and the callbacks check it before
 * touching views.
 */
package com.rensavo.light.tabbedDialog;

import data.AppLifecycleLogger;

import billing.PurchaseManager;

import utils.AdUtils;
import utils.IconResolver;
import utils.JsonFetchTask;
import utils.SpotifyAuth;
import utils.SpotifyJsonParser;

import pager.TabPagerAdapter;

import player.PreviewPlayer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.rensavo.light.R;
import com.rensavo.light.activities.ActivityDetail;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class TabbedDialog extends AppCompatActivity {
    /**
     * Static so the anonymous task callbacks and static helpers can reach these views and values.
     * They outlive the activity instance, which is why activity is cleared in onDestroy.
     */
    private static AppBarLayout appBarLayout;
    static TabLayout tabLayout;
    static ViewPager viewPager;

    private static ImageView backdropImage;
    private static String artistName;
    private static ImageView loadingOverlay;
    private static TextView titleView;
    private static TextView subtitleView;
    private static LinearLayout containerLayout;
    private static AppCompatActivity activity;
    private static ProgressBar loadingBar;
    private Toolbar toolbar;
    private String trackId;
    private static String artistId;
    private static String artistImageUrl;
    /**
     * Holds the raw API value until showContent replaces it with a localized label; "Album" is
     * used if no album response arrived.
     */
    private static String albumType = "Album";
    private static String albumId;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout sideLayout;
    private static String albumName;
    private static String coverImageUrl;
    private static String artistsAll;
    private static String albumJson;
    private static String topTracksJson;
    private static String artistBio;
    /**
     * Set once by fetchAccessToken and passed to every JsonFetchTask started afterwards.
     */
    private static String accessToken;
    private static JsonFetchTask trackTask;
    private static JsonFetchTask albumTask;
    private static JsonFetchTask topTracksTask;
    private static JsonFetchTask artistTask;
    private AdView bannerAd;
    private AdView adView;
    private boolean adsRemoved;

    static String getAlbumId() {
        return albumId;
    }

    static void refreshTitles() {
        showTitles();
    }

    /**
     * Needs activity and backdropImage set, so it may run only after onCreate. Without an artist
     * image URL it shows the bundled backdrop drawable instead.
     */
    private static void loadBackdrop() {
        if (artistImageUrl != null) {
            Glide.with(activity)
                    .load(artistImageUrl)
                    .placeholder(R.drawable.spotify_backdrop)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean firstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide still place the drawable into the target,
                            // so the fade runs on the image Glide sets.
                            return fadeIn(resource, model, target, dataSource, isFirstResource);
                        }

                        public boolean fadeIn(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            backdropImage.setAlpha(0f);
                            backdropImage.animate()
                                    .alpha(1f)
                                    .setDuration(300)
                                    .setInterpolator(new AccelerateInterpolator())
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Hides the overlay only after the 300 ms fade ends,
                                            // so no gap shows under a half-transparent backdrop.
                                            if (loadingOverlay != null)
                                                loadingOverlay.setVisibility(View.GONE);
                                        }
                                    }).start();

                            return false;
                        }

                    })
                    .into(backdropImage);
        } else {
            backdropImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.spotify_backdrop));
        }
    }

    
    /**
     * Builds the pager from the fetched static fields; it assumes the views found in onCreate are
     * still present. The fragment at index 0 is the album tab and index 1 the artist tab, matching
     * the pager indices AlbumDetailFragment uses to rebuild the other tab.
     */
    private static void showContent() {
        loadingBar.setVisibility(View.GONE);

        tabLayout.setAlpha(0f);
        viewPager.setAlpha(0f);

        tabLayout.animate()
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(new AccelerateInterpolator())
                .start();

        viewPager.animate()
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(new AccelerateInterpolator())
                .start();

        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    int maxScroll = appBarLayout.getTotalScrollRange();
                    // Offset runs from 0 when fully expanded to -maxScroll when collapsed, giving
                    // 1.0 down to 0. For example, maxScroll 300 and offset -90 give 210/300 = 0.7.
                    float percentage = Math.abs(verticalOffset + maxScroll) / (float) maxScroll;

                    backdropImage.setAlpha(percentage);
                    if (loadingOverlay.getVisibility() == View.VISIBLE) {
                        loadingOverlay.setAlpha(percentage);
                    }

                    // Scale down the titleView towards its bottom
                    titleView.setPivotX(titleView.getMeasuredWidth() / 2f);
                    titleView.setPivotY(titleView.getMeasuredHeight());

                    // At 0.7 or below the titles stop shrinking and lose selection, which TextView
                    // uses to run a marquee when ellipsize is set to marquee; above that they
                    // scale with the header and marquee again.
                    if (percentage <= 0.7f) {
                        titleView.setScaleX(0.7f);
                        titleView.setScaleY(0.7f);
                        subtitleView.setScaleX(0.7f);
                        subtitleView.setScaleY(0.7f);

                        titleView.setSelected(false);
                        subtitleView.setSelected(false);
                    } else {
                        titleView.setScaleX(percentage);
                        titleView.setScaleY(percentage);
                        subtitleView.setScaleX(percentage);
                        subtitleView.setScaleY(percentage);

                        titleView.setSelected(true);
                        subtitleView.setSelected(true);
                    }
                }
            });
        }

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(activity.getSupportFragmentManager());

        // Maps the API's album_type values to localized labels. Any other value stays as the raw
        // string in the tab title.
        if (albumType.equals("album")) {
            albumType = activity.getResources().getString(R.string.dialog_type_album);
        } else if (albumType.equals("single")) {
            albumType = activity.getResources().getString(R.string.dialog_type_single);
        } else if (albumType.equals("compilation")) {
            albumType = activity.getResources().getString(R.string.dialog_type_album_compilation);
        }

        // The album tab gets empty content and no top tracks, so AlbumDetailFragment skips the bio
        // and takes the album-tracks branch.
        pagerAdapter.addTab(
                albumType,
                AlbumDetailFragment.newInstance(
                        "Album",     // titleText
                        "",          // contentText
                        null,        // topTracks
                        albumJson,   // albumTracks (full album JSON)
                        coverImageUrl,
                        "https://open.spotify.com/album/" + albumId
                )
        );

        // The artist tab gets the bio and top tracks with no album JSON, so its fragment takes the
        // top-tracks branch.
        pagerAdapter.addTab(
                activity.getResources().getString(R.string.dialog_tab_artist),
                AlbumDetailFragment.newInstance(
                        artistName,   // titleText
                        artistBio,    // contentText
                        topTracksJson,// topTracks
                        null,         // albumTracks
                        null,
                        "https://open.spotify.com/artist/" + artistId
                )
        );

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Fill shared cache with fetched data
        ActivityDetail.cachedArtistId = artistId;
        // onCreate reads them back in the same pairs, so both lists must stay in step.
        ActivityDetail.cachedAlbumName = albumName;
        ActivityDetail.cachedArtistName = artistName;
        ActivityDetail.cachedAlbumId = albumId;
        ActivityDetail.cachedCoverImageUrl = coverImageUrl;
        ActivityDetail.cachedArtistImageUrl = artistImageUrl;
        ActivityDetail.cachedAlbumJson = albumJson;
        ActivityDetail.cachedTopTracksJson = topTracksJson;
        ActivityDetail.cachedArtistBio = artistBio;
    }

    /**
     * Keeps the raw response for the album tab and reads album_type for its label. On invalid JSON
     * the type keeps its previous value.
     */
    private static void fetchAlbum(String url) {
        albumTask = new JsonFetchTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                albumJson = result;
                try {
                    JSONObject album = new JSONObject(albumJson);
                    albumType = album.getString("album_type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        albumTask.execute(url, accessToken);
    }

    private static void fetchArtist(String url) {
        artistTask = new JsonFetchTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The artist response is used only for its image URL before the chain continues.
                artistImageUrl = new SpotifyJsonParser(result).getImageUrl();
                // prevent updating removed views
                if (activity != null) {
                    loadBackdrop();
                    // The album and top-tracks requests start together; whichever finishes first,
                    // only the top-tracks callback shows the content.
                    fetchAlbum("https://api.spotify.com/v1/albums/" + getAlbumId());
                    fetchTopTracks("https://api.spotify.com/v1/artists/" + artistId + "/top-tracks?country=us");
                }
            }
        };
        artistTask.execute(url, accessToken);
    }

    private static void fetchTopTracks(String url) {
        topTracksTask = new JsonFetchTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                topTracksJson = result;
                if (activity != null) {
                    // This callback ends the fetch chain, so the content appears only once top
                    // tracks have arrived.
                    showContent();
                }
            }
        };
        topTracksTask.execute(url, accessToken);
    }


    /**
     * Every other request needs this token, so the track fetch is started only from the token
     * callback.
     */
    private static void fetchAccessToken(final String id, final AppCompatActivity context) {
        new SpotifyAuth.TokenTask(context) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                accessToken = result;
                // fetch the detailed track
                fetchTrack("https://api.spotify.com/v1/tracks/" + id);
            }
        }.execute();
    }

    /**
     * Reads the track's artist, album and cover identifiers, shows the header titles right away,
     * and then continues the chain with the artist request.
     */
    public static void fetchTrack(String url) {
        trackTask = new JsonFetchTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // prevent updating removed views
                if (activity != null) {
                    
                    // The parser's title is stored as albumName and shown as the header title.
                    SpotifyJsonParser spotifyJsonParser = new SpotifyJsonParser(result, false, "", "", false);
                    artistId = spotifyJsonParser.getArtistId();
                    albumName = spotifyJsonParser.getTitle();
                    artistName = spotifyJsonParser.getArtistName();
                    albumId = spotifyJsonParser.getAlbumId();
                    coverImageUrl = spotifyJsonParser.getCoverUrl();
                    refreshTitles();
                    fetchArtist("https://api.spotify.com/v1/artists/" + artistId);
                }
            }
        };
        trackTask.execute(url, accessToken);
    }

    /**
     * Sets the header texts and fades both in over 400 ms. The subtitle is the artists string from
     * the launching intent, not parsed data.
     */
    private static void showTitles() {
        titleView.setSelected(true);
        subtitleView.setSelected(true);
        titleView.setText(albumName);
        subtitleView.setText(artistsAll);

        titleView.setAlpha(0f);
        subtitleView.setAlpha(0f);

        titleView.animate()
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(new AccelerateInterpolator())
                .start();

        subtitleView.animate()
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

    @Override
    public void onBackPressed() {
        // Stops any playing preview before the activity closes.
        PreviewPlayer.getInstance().stop();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        // Set before anything else because the static helpers and callbacks use it for resources
        // and Glide, and test it for null.
        activity = this;
        // Both extras are read without a null check, so the launching intent must supply an extras
        // bundle.
        trackId = getIntent().getExtras().getString("spotifyTrack_id");
        artistsAll = getIntent().getExtras().getString("ARTISTS_ALL");

        appBarLayout = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);
        adView = new AdView(getBaseContext());
        bannerAd = findViewById(R.id.adLayout);

        // Premium users get no ads; both the created AdView and the layout's container are hidden.
        adsRemoved = PurchaseManager.getInstance(getBaseContext()).isPremium();

        if (adsRemoved) {
            adView.setVisibility(View.GONE);
            bannerAd.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                }
            });

            adView.setAdUnitId(getString(R.string.mobilefuse_placement_id_banner));
            // The banner is added into the layout's container before loading so it has a parent
            // when it renders.
            bannerAd.addView(adView);
            AdUtils.loadBanner(adView, this);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The banner loads, but AdUtils can still hide it; INVISIBLE keeps its space
                    // reserved in the layout.
                    if (AdUtils.shouldHide(getBaseContext(), "banner"))
                        bannerAd.setVisibility(View.INVISIBLE);
                }
            });
        }

        loadingOverlay = findViewById(R.id.loading_overlay);
        backdropImage = findViewById(R.id.backdropimage);
        
        titleView = findViewById(R.id.titleView);
        subtitleView = findViewById(R.id.subtitleView);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        containerLayout = findViewById(R.id.container_layout);

        loadingBar = findViewById(R.id.loadingBar);
        loadingBar.getIndeterminateDrawable().setColorFilter(IconResolver.getAccentColor(getBaseContext()), PorterDuff.Mode.MULTIPLY);

        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewPlayer.getInstance().stop();
                finish();
            }
        });

        // Selected and unselected tab text are both white, so only the indicator marks the current
        // tab.
        tabLayout.setTabTextColors(getResources().getColor(R.color.white), getResources().getColor(R.color.white));
        // White would vanish against the white tab text, so a fixed gray is used instead.
        if (IconResolver.getAccentColor(getBaseContext()) == Color.WHITE) {
            tabLayout.setSelectedTabIndicatorColor(0xFF9E9E9E);
        } else {
            tabLayout.setSelectedTabIndicatorColor(IconResolver.getAccentColor(getBaseContext()));
        }

        coordinatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Places the loading bar once the coordinator is measured. In portrait it is
                // centred in a bottom band the height of the backdrop: height 2000, backdrop 600
                // and bar 100 give y = 2000 - 300 - 50 = 1650.
                if (coordinatorLayout.getHeight() > coordinatorLayout.getWidth()) { // portrait
                    backdropImage.setAlpha(0f);
                    loadingBar.setY(coordinatorLayout.getHeight() - backdropImage.getHeight() / 2f - loadingBar.getHeight() / 2f);
                    loadingBar.setX(coordinatorLayout.getWidth() / 2f - loadingBar.getWidth() / 2f);
                } else { // landscape
                    sideLayout = findViewById(R.id.side_nav);
                    loadingBar.setY(coordinatorLayout.getHeight() / 2f - loadingBar.getHeight() / 2f);
                    // Centres the bar over a strip as wide as the side nav at the right edge:
                    // width 2000, side 400 and bar 100 give x = 2000 - 200 - 50 = 1750.
                    loadingBar.setX((coordinatorLayout.getWidth() - sideLayout.getWidth() / 2f) - loadingBar.getWidth() / 2f);
                }
                // Ensure this listener is only called once
                coordinatorLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Use cached ActivityDetail data if available
        if (ActivityDetail.cachedArtistId != null &&
                ActivityDetail.cachedAlbumJson != null &&
                ActivityDetail.cachedTopTracksJson != null) {

            // Only the artist id, album JSON and top-tracks JSON are checked, so the other cached
            // values may still be null here.
            artistId = ActivityDetail.cachedArtistId;
            albumName = ActivityDetail.cachedAlbumName;
            artistName = ActivityDetail.cachedArtistName;
            albumId = ActivityDetail.cachedAlbumId;
            coverImageUrl = ActivityDetail.cachedCoverImageUrl;
            artistImageUrl = ActivityDetail.cachedArtistImageUrl;
            albumJson = ActivityDetail.cachedAlbumJson;
            topTracksJson = ActivityDetail.cachedTopTracksJson;
            artistBio = ActivityDetail.cachedArtistBio;

            // The same three steps the fetch chain performs over several callbacks run here
            // directly, in order.
            loadBackdrop();
            showTitles();
            showContent();
        } else {
            // Fallback to API fetch if no cache available
            fetchAccessToken(trackId, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so task callbacks that still arrive see null and skip their view updates
        // before the tasks are cancelled.
        activity = null;
        // cancel running tasks
        if (artistTask != null) {
            artistTask.cancel(true);
        }
        if (trackTask != null) {
            trackTask.cancel(true);
        }
        if (topTracksTask != null) {
            topTracksTask.cancel(true);
        }
        if (albumTask != null) {
            albumTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLifecycleLogger.logPause();
        // Stopping the preview here keeps audio from playing after the activity leaves the
        // foreground.
        PreviewPlayer.getInstance().stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLifecycleLogger.logResume();
    }
}
