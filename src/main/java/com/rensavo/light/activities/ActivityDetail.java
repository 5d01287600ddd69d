/*
 * Shows one track, found by the "id" extra, and plays its preview stream. It tints the screen from
 * the track's artwork and animates the card and disc views into place. It also hands the track off
 * to Spotify, Deezer, YouTube, a web search or a save dialog. onCreate reads the source extras and
 * sets up the toolbar and ads, then calls initViews, which fills the fields from the database and
 * starts the entrance animations. Playback runs through one MediaPlayer and the string
 * playbackState ("stopped", "playing" or "paused"). playbackReady gates card taps while the
 * controls are sliding. Two Handler loops run during playback: a loading spinner and a progress
 * updater.
 */
package com.rensavo.light.activities;

import data.AppLifecycleLogger;
import data.TrackDatabase;
import data.TrackRecord;

import billing.PurchaseManager;

import com.google.android.gms.ads.FullScreenContentCallback;

import utils.AdUtils;
import utils.IconResolver;

import androidx.palette.graphics.Palette;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.rensavo.light.R;
import com.rensavo.light.tabbedDialog.TabbedDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

public class ActivityDetail extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * End angle for every disc spin: 4320 degrees is 12 full turns. Over the 30000 ms spin set in
     * onPrepared, that is one turn every 2.5 s.
     */
    private float rotationTarget = 4320F;
    private AdView bannerContainer;
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    private Intent externalIntent;
    TrackDatabase trackDatabase;
    TextView titleView, artistView;
    ImageView thumbView;
    /**
     * -1234 is a sentinel meaning "not captured yet". animateControlsOffset records the card's,
     * left disc's and thumb's translations on its first call, so every later offset is measured
     * from those first positions.
     */
    private float baseTranslationX = -1234F;
    /**
     * Opaque white stands for "no swatch chosen". The artwork callback and onPrepared both replace
     * white with the accent color.
     */
    private int startColor = 0xffffffff;
    Button playButton;
    FabButton playFab;
    /**
     * Whole-number ratio of root height to overlay height, set on the first layout pass of the
     * song-search reveal.
     */
    private int scaleFactor;
    private Toolbar toolbar;
    /**
     * True for premium users, as reported by PurchaseManager; it hides both banner views and skips
     * ad loading.
     */
    private boolean adsDisabled;
    private ImageView overlayView;

    private ImageView discViewLeft, discViewRight, artworkView, pulseView;
    private CoordinatorLayout rootLayout;
    private ImageView gradientView;
    private CardView cardView;

    private FirebaseAnalytics analytics;
    private boolean isPlaying = false;
    private boolean isLandscape;
    private AdView adView;
    /**
     * False while animateControlsOffset slides the controls, and true once the slide ends or
     * playback is paused or resumed. Card taps do nothing while it is false.
     */
    private boolean playbackReady;
    private float baseTranslationCenter;
    /**
     * One shared base: both discs are offset from the left disc's starting translation.
     */
    private float baseTranslationLeft;
    /**
     * Preview stream for MediaPlayer. When it is not a valid URL, the fab is removed and the
     * entrance never reveals the discs.
     */
    private String streamUrl;
    /**
     * The literal string "null" and the empty string both mean "no Spotify match"; every check
     * tests both.
     */
    private String spotifyTrackId;
    List<TrackRecord> matchingTracks;
    private String deezerTrackId;
    private String youtubeVideoId;
    private int endColor;
    float playbackSpeed = 1f;
    MediaPlayer mediaPlayer;
    /**
     * Selects the branch in togglePlayback; the card click handler and the save menu item read it
     * too.
     */
    String playbackState = "stopped";
    /**
     * Set from intent extras in onCreate before initViews runs, because initViews picks the reveal
     * animation from these flags.
     */
    private boolean fromSongSearch;
    private boolean fromFileSearch;
    private boolean fromFloating;

    //Song intel cache
    public static String cachedArtistId, cachedAlbumName, cachedArtistName, cachedAlbumId, cachedCoverImageUrl, cachedArtistImageUrl, cachedAlbumJson, cachedTopTracksJson, cachedArtistBio;
    /**
     * Artist text of the shown record, passed to TabbedDialog as "ARTISTS_ALL" and cleared with
     * the other statics when the activity finishes.
     */
    private static String artistNames;

    /**
     * Sends an ACTION_SEARCH intent to the YouTube app package, with the title and artist as the
     * query. A toast replaces the search when that app is not installed.
     */
    private void openYoutubeSearch() {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setPackage("com.google.android.youtube");
        intent.putExtra("query", titleView.getText() + " " + artistView.getText());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Youtube app not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Landscape entrance. Every position is measured from a third of the root width. For example,
     * with root width 1800, card 500 and thumb 300, the card goes to 600 - 500 + 150 = 250.
     */
    private void animateEntranceSlide() {
        titleView.setX((float) rootLayout.getWidth() / 3);
        artistView.setX((float) rootLayout.getWidth() / 3);

        // Left edge used for the text column. For example, root 1800, artwork 600 and left disc
        // 400 give 600 - 200 - 200 = 200.
        float artLeft = (((float) rootLayout.getWidth() / 3) - (artworkView.getWidth() / 3F)) - (discViewLeft.getWidth() / 2F);
        float progX = (((float) rootLayout.getWidth() / 3) - (artworkView.getWidth() / 3F)) - (progressBar.getWidth() / 2F);
        progressBar.setX(progX);

        float albumX = ((float) rootLayout.getWidth() / 3) - ((float) cardView.getWidth()) + ((float) thumbView.getWidth() / 2);

        Interpolator slideInterpolator = new DecelerateInterpolator();
        // A linear slide is used when there is a stream to play, a decelerating one otherwise.
        if (URLUtil.isValidUrl(streamUrl)) {
            slideInterpolator = new LinearInterpolator();
        }
        // The two discs and the thumb are placed relative to the card's target x, so all three end
        // up centred on the card.
        cardView.animate().x(albumX).setDuration(150).setInterpolator(slideInterpolator);
        discViewLeft.animate().x(albumX - (discViewLeft.getWidth() / 2F) + (cardView.getWidth() / 2F)).setDuration(150).setInterpolator(slideInterpolator);
        discViewRight.animate().x(albumX - (discViewLeft.getWidth() / 2F) + (cardView.getWidth() / 2F)).setDuration(150).setInterpolator(slideInterpolator);
        thumbView.animate().x(albumX - (thumbView.getWidth() / 2F) + (cardView.getWidth() / 2F)).setDuration(150).setInterpolator(slideInterpolator);

        // The listener clears itself first so that later thumb animations, such as the disc spins,
        // do not run this again. After the slide, a playable track shows its discs, pulses and
        // opens the controls by a twelfth of the card width with an overshoot.
        thumbView.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                thumbView.animate().setListener(null);
                if (URLUtil.isValidUrl(streamUrl)) {
                    discViewLeft.setVisibility(View.VISIBLE);
                    thumbView.setVisibility(View.VISIBLE);
                    discViewRight.setVisibility(View.VISIBLE);
                    pulseOverlay();
                    animateControlsOffset(12F, new OvershootInterpolator(12), 350);
                }
            }
        });

        // Horizontal midpoint between the card's right edge and the root's right edge. For
        // example, (1800 + 200 + 500) / 2 = 1250.
        float center = (rootLayout.getWidth() + (artLeft + cardView.getWidth())) / 2;

        // The title sits one button height above the vertical middle, the artist directly under
        // it, and the play button one button height below the middle.
        titleView.setY((rootLayout.getHeight() / 2F) - (titleView.getHeight() / 2F) - playButton.getHeight());
        artistView.setY(titleView.getY() + titleView.getHeight());

        playButton.setY((rootLayout.getHeight() / 2F) - (playButton.getHeight() / 2F) + playButton.getHeight());
        playButton.setLayerType(ImageView.LAYER_TYPE_HARDWARE, null);
        titleView.animate().x(center - (titleView.getWidth() / 2F)).alpha(1f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
        artistView.animate().x(center - (artistView.getWidth() / 2F)).alpha(1f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
        playButton.animate().x(center - (playButton.getWidth() / 2F)).alpha(1f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Portrait entrance. Title and artist grow from zero while fading in. The play button animates
     * to full scale and alpha from whatever values it has at that moment.
     */
    private void animateEntranceScale() {
        titleView.setScaleX(0f);
        titleView.setScaleY(0f);

        artistView.setScaleX(0f);
        artistView.setScaleY(0f);

        titleView.animate().setDuration(300).alpha(1f).scaleX(1f).scaleY(1f).setInterpolator(new AccelerateDecelerateInterpolator());
        artistView.animate().setDuration(300).alpha(1f).scaleX(1f).scaleY(1f).setInterpolator(new AccelerateDecelerateInterpolator());
        playButton.animate().setDuration(300).alpha(1f).scaleX(1f).scaleY(1f).setInterpolator(new AccelerateDecelerateInterpolator());

        // Same reveal as the landscape path, but the controls open over 450 ms instead of 350.
        if (URLUtil.isValidUrl(streamUrl)) {
            discViewLeft.setVisibility(View.VISIBLE);
            thumbView.setVisibility(View.VISIBLE);
            discViewRight.setVisibility(View.VISIBLE);
            pulseOverlay();
            animateControlsOffset(12F, new OvershootInterpolator(12), 450);
        }
    }

    /**
     * Needs toolbar, fromSongSearch and fromFloating to be set already, because the notification
     * branch changes the toolbar icon and the flags choose the reveal.
     */
    private void initViews() {
        trackDatabase = new TrackDatabase(this);

        rootLayout = (CoordinatorLayout) findViewById(R.id.rootView);
        artworkView = (ImageView) findViewById(R.id.artworkView);
        pulseView = (ImageView) findViewById(R.id.imagePulseFade);

        cardView = (CardView) findViewById(R.id.ArtworkCard);
        playButton = (Button) findViewById(R.id.button2);
        gradientView = (ImageView) findViewById(R.id.gradientOverlay);
        // An accent of opaque white is swapped for grey before tinting the gradient's background.
        if (IconResolver.getAccentColor(getBaseContext()) == 0xFFFFFFFF) {
            gradientView.getBackground().setColorFilter(0xff9E9E9E, PorterDuff.Mode.SRC_IN);
        } else {
            gradientView.getBackground().setColorFilter(IconResolver.getAccentColor(getBaseContext()), PorterDuff.Mode.SRC_IN);
        }
        overlayView = (ImageView) findViewById(R.id.overlay);
        overlayView.setVisibility(View.GONE);

        discViewLeft = (ImageView) findViewById(R.id.discLeft);
        discViewRight = (ImageView) findViewById(R.id.disc);
        thumbView = (ImageView) findViewById(R.id.discCover);
        titleView = (TextView) findViewById(R.id.title);
        artistView = (TextView) findViewById(R.id.artist);
        titleView.setSelected(true);
        titleView.setAlpha(0F);
        artistView.setAlpha(0F);

        // Each record found overwrites the same fields, so when several records match the id, the
        // last one's values stay.
        matchingTracks = trackDatabase.findTracks(getIntent().getStringExtra("id"));
        Iterator<TrackRecord> iterator = matchingTracks.iterator();
        while (iterator.hasNext()) {
            TrackRecord currentRecord = iterator.next();
            titleView.setText(currentRecord.getTitle());
            artistView.setText(currentRecord.getArtist());
            streamUrl = currentRecord.getStreamUrl();
            spotifyTrackId = currentRecord.getSpotifyId();
            deezerTrackId = currentRecord.getDeezerId();
            youtubeVideoId = currentRecord.getYoutubeId();
            artistNames = currentRecord.getArtist();

            // Show the Spotify or the YouTube icon depending on the Spotify record
            if (!spotifyTrackId.equals("null") && !spotifyTrackId.isEmpty()) {
                playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_spotify_16dp, 0);
            } else {
                playButton.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_youtube_16dp, 0);
            }

            // Hidden until the artwork colors are computed or the image fails to load; either path
            // makes it visible again.
            gradientView.setVisibility(View.INVISIBLE);
            String artUrl = currentRecord.getImageUrl();

            if (fromSongSearch) {
                artworkView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_music_note_grey_512dp, null));
            }

            // The same URL is loaded twice: once into a custom target that derives the gradient
            // colors, and once straight into thumbView.
            if (artUrl != null && URLUtil.isValidUrl(artUrl)) {
                com.bumptech.glide.Glide.with(this).asBitmap()
                        .load(artUrl)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(R.drawable.ic_music_note_grey_512dp)
                        .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    onBitmapReady(resource, transition);
                                }

                                // Each swatch pair is taken only when both swatches exist. If even
                                // the dominant swatch is missing, startColor keeps its previous
                                // value and endColor keeps its default 0, which is fully
                                // transparent.
                                public void onBitmapReady(Bitmap resource, com.bumptech.glide.request.transition.Transition transition) {
                                    artworkView.setImageBitmap(resource);
                                    // A dark purple background sits behind the gradient while it
                                    // is rebuilt.
                                    rootLayout.setBackgroundColor(0xFF25083A);

                                    Palette p = extractPalette(resource);
                                    Palette.Swatch swatch = p.getVibrantSwatch();
                                    Palette.Swatch swatch2 = p.getDarkVibrantSwatch();
                                    if (swatch != null && swatch2 != null) {
                                        startColor = swatch.getRgb();
                                        endColor = swatch2.getRgb();
                                    } else {
                                        // Fall back to the next pair of swatches
                                        Palette.Swatch pastel = p.getMutedSwatch();
                                        Palette.Swatch pastel2 = p.getDarkMutedSwatch();
                                        if (pastel != null && pastel2 != null) {
                                            startColor = pastel.getRgb();
                                            endColor = pastel2.getRgb();
                                        } else {
                                            // Fall back to the next pair of swatches
                                            Palette.Swatch muted = p.getLightVibrantSwatch();
                                            Palette.Swatch muted2 = p.getLightMutedSwatch();
                                            if (muted != null && muted2 != null) {
                                                startColor = muted.getRgb();
                                                endColor = muted2.getRgb();
                                            } else {
                                            // Fall back to a single swatch fading to black
                                                Palette.Swatch dominant = p.getDominantSwatch();
                                                if (dominant != null) {
                                                    startColor = dominant.getRgb();
                                                    endColor = 0xFF000000;
                                                }
                                            }
                                        }
                                    }
                                    // Without any swatch, use the accent color
                                    if (startColor == 0xffffffff) {
                                        startColor = IconResolver.getAccentColor(getBaseContext());
                                    }

                                    // A top-to-bottom gradient from startColor to endColor. The
                                    // navigation bar gets endColor so it matches the bottom of the
                                    // gradient.
                                    GradientDrawable generatedGradient = new GradientDrawable(
                                            GradientDrawable.Orientation.TOP_BOTTOM,
                                            new int[]{startColor, endColor});
                                    generatedGradient.setCornerRadius(0f);
                                    gradientView.setBackgroundDrawable(generatedGradient);
                                    gradientView.setVisibility(View.VISIBLE);
                                    getWindow().setNavigationBarColor(endColor);
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    artworkView.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_note_grey_512dp));
                                    gradientView.setVisibility(View.VISIBLE);
                                    rootLayout.setBackgroundColor(0xFF25083A);
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {

                                }
                            }
                        );

                // Fills the cover at the disc's centre from the same artwork URL.
                com.bumptech.glide.Glide.with(this).load(artUrl).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(thumbView);
            } else {
                artworkView.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_note_grey_512dp));
                gradientView.setVisibility(View.VISIBLE);
                rootLayout.setBackgroundColor(0xFF25083A);
            }
        }

        // Kept invisible until togglePlayback starts a stream and scales the fab in.
        playFab = (FabButton) findViewById(R.id.playFab);
        playFab.setColor(Color.BLACK);
        playFab.setVisibility(View.INVISIBLE);
        playFab.setLayerType(ImageView.LAYER_TYPE_HARDWARE, null);

        pulseView.setLayerType(ImageView.LAYER_TYPE_HARDWARE, null);
        thumbView.setLayerType(ImageView.LAYER_TYPE_HARDWARE, null);

        // Without a valid stream the fab is removed from the layout. playbackReady then never
        // becomes true, because the entrance never calls animateControlsOffset, so card taps do
        // nothing as well.
        if (streamUrl.isEmpty() || !(URLUtil.isValidUrl(streamUrl))) {
            playFab.setVisibility(View.GONE);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // mutate() gives this view its own copy of the drawable state, so recoloring it does not
        // change other views sharing the same background.
        GradientDrawable drawable=(GradientDrawable)overlayView.getBackground().mutate();
        if (IconResolver.getAccentColor(getBaseContext()) == 0xFFFFFFFF) {
            drawable.setColor(0xff9E9E9E);
        } else {
            drawable.setColor(IconResolver.getAccentColor(getBaseContext()));
        }

        // The pulse starts hidden; pulseOverlay fades it in and out.
        pulseView.setAlpha(0f);
        // Song-search reveal. The overlay shape is blown up to cover the screen and then shrinks
        // away. The card then grows from zero, and the entrance for the current orientation runs
        // after that.
        if (fromSongSearch && !fromFloating) {

            rootLayout.setBackgroundColor(0xFF25083A);
            discViewLeft.setAlpha(0f);
            discViewRight.setAlpha(0f);
            thumbView.setAlpha(0f);
            cardView.setScaleX(0f);
            cardView.setScaleY(0f);
            cardView.setCardElevation(8f);
            // From a notification, the covering overlay is skipped and the toolbar shows a close
            // icon instead of the up arrow.
            if (getIntent().getBooleanExtra("fromNotification", false)) {
                overlayView.setVisibility(View.INVISIBLE);
                toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            } else {
                overlayView.setVisibility(View.VISIBLE);
            }

            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // A square root layout counts as landscape because the test is height
                            // <= width.
                            isLandscape = rootLayout.getHeight() <= rootLayout.getWidth();
                            // Adding 0.001 keeps the division finite when the overlay has no
                            // height yet. The cast truncates, so root 2000 over overlay 200 gives
                            // 10, and the overlay starts at 10 × 2.8 = 28 times its size.
                            scaleFactor = (int) (rootLayout.getHeight() / (overlayView.getHeight() + 0.001F));
                            overlayView.setScaleX(scaleFactor * 2.8F);
                            overlayView.setScaleY(scaleFactor * 2.8F);
                            overlayView.animate().scaleX(0f).setDuration(400).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                            overlayView.animate().scaleY(0f).setDuration(400).setInterpolator(new AccelerateDecelerateInterpolator()).start();

                            // Temporary title and artist views show the names passed in the
                            // intent, then shrink and fade out in step with the overlay.
                            TextView t = (TextView) findViewById(R.id.tempTitle);
                            TextView a = (TextView) findViewById(R.id.tempArtist);
                            t.setVisibility(View.VISIBLE);
                            a.setVisibility(View.VISIBLE);

                            t.setText(getIntent().getStringExtra("songName"));
                            a.setText(getIntent().getStringExtra("artistName"));
                            t.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(400).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                            a.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(400).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                            // Removing the listener makes the reveal a one-time action on the
                            // first layout, not on every later layout pass.
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });

            // When the overlay finishes shrinking, the card grows to full size and the gradient
            // fades in. The listener then clears itself so later overlay animations do not repeat
            // this.
            overlayView.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    cardView.animate().scaleX(1f).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    cardView.animate().scaleY(1f).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    gradientView.animate().alpha(1F).setDuration(250);
                    overlayView.animate().setListener(null);
                }
            });

            // When the card reaches full size, the discs become visible and the entrance runs.
            // isLandscape was set by the layout listener before this point.
            cardView.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    discViewLeft.setAlpha(1f);
                    discViewRight.setAlpha(1f);
                    thumbView.setAlpha(1f);
                    if (isLandscape) {
                        animateEntranceSlide();
                    } else {
                        animateEntranceScale();
                    }
                    cardView.animate().setListener(null);
                }
            });
        } else {
            // Non-search path: the card starts 11% oversized and settles to its normal size, and
            // the entrance starts when that settle ends.
            gradientView.animate().alpha(1F).setDuration(250);
            cardView.setScaleX(1.11F);
            cardView.setScaleY(1.11F);
            cardView.animate().scaleX(1f).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            cardView.animate().scaleY(1f).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            cardView.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isLandscape) {
                        animateEntranceSlide();
                    } else {
                        animateEntranceScale();
                    }
                    // Elevation is applied only after the settle, and the listener is cleared so
                    // later card animations do not rerun the entrance.
                    cardView.setCardElevation(8f);
                    cardView.animate().setListener(null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }

        // Opens the Spotify track page when a Spotify id exists, and otherwise goes to the YouTube
        // lookup.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!spotifyTrackId.equals("null") && !spotifyTrackId.isEmpty()) {
                    externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/track/" + spotifyTrackId));
                    startActivity(externalIntent);
                } else {
                    searchOnYoutube();
                }
            }
        });

        playFab.setOnClickListener(this);

        // A tap during playback or pause stops and releases the player rather than pausing it. A
        // tap when stopped starts a new stream.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackReady) {
                    if (playbackState.equals("playing") || playbackState.equals("paused")) {
                        stopPlayback();
                    } else if (playbackState.equals("stopped")) {
                        togglePlayback();
                    }
                }
            }
        });
        // A second listener that stays registered: it recomputes orientation and clears the
        // progress bar on every layout pass.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        isLandscape = rootLayout.getHeight() <= rootLayout.getWidth();

                        // Reset the progress bar on every layout pass
                        progressBar.setProgress(0);
                    }
                });
    }

    /**
     * A 200 reply from the oEmbed endpoint is taken to mean the video exists, and the watch page
     * opens. Any other code falls back to a YouTube search, and so do exceptions such as no network
     * or the 10 s read timeout.
     */
    private class OembedCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                // The video id is placed inside the url query parameter of the oEmbed endpoint,
                // which answers with JSON.
                URL url = new URL(
                        "https://www.youtube.com/oembed?format=json&url=http://www.youtube.com/watch?v=" + youtubeVideoId);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(10000);
                connection.connect();

                // Only a 200 reply leads to the watch page; any other status goes to a plain
                // YouTube search.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ActivityDetail.this.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/watch?v=" + youtubeVideoId)));
                } else {
                    openYoutubeSearch();
                }

            } catch (Exception e) {
                e.printStackTrace();
                openYoutubeSearch();
            } finally {
                // Runs on every path, including exceptions, so the connection is always closed
                // once it has been opened.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Separates card and discs by cardWidth / ratio: the card moves left by that amount and both
     * discs move right. For a 600 px card, ratio 12 gives 50 px (resting) and ratio 4 gives 150 px
     * (playing). The progress bar is hidden at scale 0 until the disc slide ends, and
     * playbackReady turns true at the same moment.
     */
    private void animateControlsOffset(float ratio, Interpolator interpolator, int millis) {
        playbackReady = false;
        if (baseTranslationX == -1234F) {
            baseTranslationX = cardView.getTranslationX();
            baseTranslationLeft = discViewLeft.getTranslationX();
            baseTranslationCenter = thumbView.getTranslationX();
        }

        // The fab moves only when the state reads "stopped" at call time. togglePlayback calls
        // this before it switches to "playing", so the fab lands at the quarter-width offset.
        // stopPlayback calls it before setting "stopped", so there the fab is left in place.
        if (playbackState.equals("stopped")){
            playFab.setTranslationX(baseTranslationX + ((float) cardView.getWidth() / ratio));
        }

        progressBar.setScaleX(0);
        progressBar.setScaleY(0);
        progressBar.setTranslationX(baseTranslationX + ((float) cardView.getWidth() / ratio));
        discViewLeft.animate().translationX(baseTranslationLeft +((float) cardView.getWidth() / ratio )).setDuration(millis).setInterpolator(interpolator);
        discViewRight.animate().translationX(baseTranslationLeft + ((float) cardView.getWidth() / ratio)).setDuration(millis).setInterpolator(interpolator)
                .withEndAction(new Runnable() {
                    public void run() {
                        progressBar.setScaleX(1);
                        progressBar.setScaleY(1);
                        playbackReady = true;
                    }
                }).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Copies the right disc's translation to the thumb on every frame, so the cover
                // stays centred on the moving disc.
                thumbView.setTranslationX(discViewRight.getTranslationX());
            }

        });
        cardView.animate().translationX(baseTranslationX - ((float) cardView.getWidth() / ratio )).setDuration(millis).setInterpolator(interpolator);
    }

    /**
     * Scale 1 shows the fab and makes it clickable; any other value makes it unclickable. Alpha
     * follows the scale, so scale 0 also fades it out.
     */
    private void setFabScale(float scale) {
        playFab.animate().scaleX(scale).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        playFab.animate().scaleY(scale).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        playFab.animate().alpha(scale);
        if (scale == 1F) {
            playFab.setClickable(true);
        } else {
            playFab.setClickable(false);
        }
    }

    /**
     * Returns false when there is no active network, and also when one exists but is not
     * connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Goes back to OfflineSearch after a file search and to MainActivity otherwise. CLEAR_TOP
     * removes activities above an existing instance of the target, and this screen then finishes.
     */
    private void returnToHome() {
        Intent returnIntent;
        if (fromFileSearch) {
            returnIntent = new Intent(this, OfflineSearch.class);
        } else {
            returnIntent = new Intent(this, MainActivity.class);
        }
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(returnIntent);
        finish();
    }

    /**
     * An empty video id goes straight to a search; any other id is first checked against oEmbed on
     * a background task.
     */
    private void searchOnYoutube() {
        if (youtubeVideoId.equals("")) {
            openYoutubeSearch();
        } else {
            new OembedCheckTask().execute();
        }
    }

    /**
     * Keeps the player alive so it can resume later. Cancelling the spin animations leaves the
     * discs at their current angle, and setting playbackReady lets a card tap stop the track.
     */
    private void pausePlayback() {
        playbackReady = true;
        rootLayout.setKeepScreenOn(false);
        isPlaying = false;
        mediaPlayer.pause();
        discViewLeft.animate().cancel();
        thumbView.animate().cancel();
        playFab.setIcon(getResources().getDrawable(R.drawable.ic_play_white_48dp), getResources().getDrawable(R.drawable.ic_play_white_48dp));
        playbackState = "paused";
    }

    /**
     * The pulse grows to 1.5× while fading in over 200 ms. After a 250 ms delay it shrinks back
     * and fades out over 200 ms, about 650 ms in all.
     */
    private void pulseOverlay() {
        pulseView.animate()
                .alpha(1F)
                .scaleX(1.5F)
                .scaleY(1.5F)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(200)
                .withEndAction(new Runnable() {
                    public void run() {
                        pulseView.animate()
                                .alpha(0F)
                                .scaleX(1F)
                                .scaleY(1F)
                                .setStartDelay(250)
                                .setDuration(200)
                                .setInterpolator(new AccelerateDecelerateInterpolator());
                    }
                })
                .start();
    }

    /**
     * Assigned in initViews; the spinner, progress loop and control offsets all read it.
     */
    ProgressBar progressBar;
    Handler progressHandler = new Handler();

    /**
     * Progress loop on the main thread. It re-posts itself every 60 ms while isPlaying is true and
     * reports the position in thousandths of the duration: 15000 of 30000 ms gives 500.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (mediaPlayer.getDuration() > 0) {

                // The product is computed in int, so it stays exact while the position is under
                // 2,147,483 ms. The guard skips the update while the duration is not yet positive.
                progressBar.setProgress((mediaPlayer.getCurrentPosition() * 1000) / mediaPlayer.getDuration());
            }

            // The 0.001 keeps the division finite. A position at 99% or more counts as the end:
            // 29700 of 30000 ms gives exactly 99.
            float songProgress = mediaPlayer.getCurrentPosition() * 100 / (mediaPlayer.getDuration() + 0.001F);
            if (songProgress >= 99) {
                progressBar.setProgress(0);
                // At the end, the discs finish their spin in 200 ms, the fab scales out, the state
                // returns to "stopped" and the controls close back to a twelfth of the card width.
                discViewLeft.animate().rotation(rotationTarget).setInterpolator(new LinearInterpolator()).setDuration(200).start();
                thumbView.animate().rotation(rotationTarget).setInterpolator(new LinearInterpolator()).setDuration(200).start();
                playFab.setIcon(getResources().getDrawable(R.drawable.ic_play_white_48dp), getResources().getDrawable(R.drawable.ic_play_white_48dp));
                playbackState = "stopped";
                isPlaying = false;
                setFabScale(0F);
                animateControlsOffset(12F, new AccelerateDecelerateInterpolator(), 350);
                rootLayout.setKeepScreenOn(false);
                progressHandler.postDelayed(progressUpdater, 1);
                progressHandler.removeCallbacks(progressUpdater);
            }

            if (isPlaying) {
                // Clears every pending post on this handler before re-posting, so at most one
                // update waits in the queue.
                progressHandler.removeCallbacksAndMessages(null);
                progressHandler.postDelayed(progressUpdater, 60);
            }
        }
    };

    /**
     * When not opened from a search, only the exit animation is turned off. Otherwise the user
     * goes back to the search screen, and the interstitial is shown if one has finished loading.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!fromSongSearch) {
            overridePendingTransition(0, 0);
        } else {
            if (interstitialAd != null) {
                returnToHome();
                interstitialAd.show(ActivityDetail.this);
            } else {
                returnToHome();
            }

        }
    }

    @Override
    public void onClick(View view) {
        // The fab is the only view registered with this listener; it toggles playback.
        togglePlayback();
    }

    /**
     * The stream items depend on which service ids are present. The "on_menu" key is written again
     * for each item, so the logged value is always "youtube", because that item is added last and
     * unconditionally.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Bundle analyticsBundle = new Bundle();

        menu.clear();
        if (!spotifyTrackId.equals("null") && !spotifyTrackId.isEmpty()) {
            menu.add(0, R.id.stream_spotify, 0, getString(R.string.action_stream_spotify)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            analyticsBundle.putString("on_menu", "spotify");
        }
        if (!deezerTrackId.equals("null") && !deezerTrackId.isEmpty()) {
            menu.add(0, R.id.stream_deezer, 0, getString(R.string.action_stream_deezer)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            analyticsBundle.putString("on_menu", "deezer");
        }
        menu.add(0, R.id.stream_youtube, 0, getString(R.string.action_stream_youtube)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        analyticsBundle.putString("on_menu", "youtube");
        analytics.logEvent("stream_menu_populated", analyticsBundle);

        // Saving needs a Spotify id; the item always shows as a heart-outline action icon.
        if (!spotifyTrackId.equals("null") && !spotifyTrackId.isEmpty()) {
            menu.add(0, R.id.saveTrack, Menu.CATEGORY_SECONDARY, getString(R.string.action_save_track))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.saveTrack).setIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_favorite_border_white_24dp));
        }
        menu.add(0, R.id.action_share_app, Menu.CATEGORY_SECONDARY, getString(R.string.action_share_app))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_share_app).setIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_share_white_24dp));

        menu.add(0, R.id.websearch, 0, getString(R.string.action_websearch)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The static caches are cleared only when the activity is really finishing. A configuration
     * change recreates it without setting isFinishing, so the caches survive it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            artistNames = null;
            cachedArtistId = null;
            cachedAlbumName = null;
            cachedArtistName = null;
            cachedAlbumId = null;
            cachedCoverImageUrl = null;
            cachedArtistImageUrl = null;
            cachedAlbumJson = null;
            cachedTopTracksJson = null;
            cachedArtistBio = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle analyticsBundle = new Bundle();

        int id = item.getItemId();
        // The share text lists only the links whose ids are present. For example, with only a
        // Spotify id, it is the prompt, "title · artist", then the Spotify link.
        if (id == R.id.action_share_app) {

            analytics.logEvent("share_app_menu_detail", null);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, titleView.getText() + " · " + artistView.getText());
            String spotify = "https://open.spotify.com/track/" + spotifyTrackId + "\n\n";
            String youtubeURL = "http://www.youtube.com/watch?v=" + youtubeVideoId + "\n\n";
            String deezer = "http://www.deezer.com/track/" + deezerTrackId;
            if (spotifyTrackId.equals("null") || spotifyTrackId.isEmpty()) {
                spotify = "";
            }
            if (youtubeVideoId.equals("null") || youtubeVideoId.isEmpty()) {
                youtubeURL = "";
            }
            if (deezerTrackId.equals("null") || deezerTrackId.isEmpty()) {
                deezer = "";
            }

            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_prompt) + "\n\n" + titleView.getText() + " · " + artistView.getText() + "\n\n" + spotify + youtubeURL + deezer);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        }

        // Pauses a playing track first, and opens the save dialog only when a connected network
        // exists.
        if (id == R.id.saveTrack) {
            if (playbackState.equals("playing")) {
                pausePlayback();
            }
            if (isNetworkAvailable(getBaseContext())) {
                openTrackDialog();
            } else {
                Toast.makeText(getBaseContext(), "Cannot connect to the internet", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Share and save return early. The other items, and any unknown id, fall through to one
        // "stream_selected" event, with an empty bundle for ids that do not match.
        if (id == R.id.websearch) {
            analyticsBundle.putString("stream_service_selected", "websearch");
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, titleView.getText() + " " + artistView.getText());
            try { startActivity(intent); } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "Browser not found", Toast.LENGTH_LONG).show();
            }
        }
        if (id == R.id.stream_youtube) {
            analyticsBundle.putString("stream_service_selected", "youtube");
            searchOnYoutube();
        }
        if (id == R.id.stream_spotify) {
            analyticsBundle.putString("stream_service_selected", "spotify");
            externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/track/" + spotifyTrackId));
            startActivity(externalIntent);
        }
        if (id == R.id.stream_deezer) {
            analyticsBundle.putString("stream_service_selected", "deezer");
            externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.deezer.com/track/" + deezerTrackId));
            startActivity(externalIntent);
        }

        analytics.logEvent("stream_selected", analyticsBundle);
        return true;
    }

    /**
     * Leaving the screen stops and releases the player, so playback never continues in the
     * background.
     */
    @Override
    public void onPause() {
        super.onPause();

        AppLifecycleLogger.logPause();
        stopPlayback();
    }

    /**
     * Runs once prepareAsync finishes. It ends the loading spinner, restarts the disc spin from
     * zero over 30 s, starts the progress loop and tints the progress bar with the artwork color
     * before starting the audio.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        spinHandler.removeCallbacks(spinRunnable);
        discViewLeft.setRotation(0);
        thumbView.setRotation(0);
        progressBar.setProgress(0);
        discViewLeft.animate().rotation(rotationTarget).setInterpolator(new LinearInterpolator()).setDuration(30000).start();
        thumbView.animate().rotation(rotationTarget).setInterpolator(new LinearInterpolator()).setDuration(30000).start();

        isPlaying = true;
        progressUpdater.run();
        playFab.setIcon(getResources().getDrawable(R.drawable.ic_pause_white_48dp), getResources().getDrawable(
                R.drawable.ic_play_white_48dp));
        playFab.invalidate();
        // startColor is still white when no swatch was found, so the accent color is used for the
        // tint instead.
        int color = startColor;
        if (color == 0xFFFFFFFF) {
            color = IconResolver.getAccentColor(getBaseContext());
        }
        progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mediaPlayer.start();
        analytics.logEvent("mediaplayer_started", null);
    }

    /**
     * Resets the progress bar and disc angles, since onPause released the player and stopped any
     * playback.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppLifecycleLogger.logResume();
        progressBar.setProgress(0);
        discViewLeft.setRotation(0);
        thumbView.setRotation(0);
    }

    /**
     * Passes the Spotify id and artist names to the dialog. NEW_TASK with SINGLE_TOP avoids
     * stacking a second copy when it is already on top.
     */
    public void openTrackDialog() {
        Intent intent;
        intent = new Intent(ActivityDetail.this, TabbedDialog.class);
        intent.putExtra("spotifyTrack_id", spotifyTrackId);
        intent.putExtra("ARTISTS_ALL", artistNames);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Palette.generate runs synchronously on the calling thread; here that is Glide's result
     * callback.
     */
    public Palette extractPalette(Bitmap bitmap) {
        return Palette.from(bitmap).generate();
    }

    /**
     * Loading spinner: every 500 ms it rotates the progress bar from 0 to 360 degrees and
     * schedules itself again. It stops only when onPrepared or stopPlayback removes it.
     */
    final Handler spinHandler = new Handler();
    final Runnable spinRunnable = new Runnable() {
        @Override
        public void run() {
            progressBar.setRotation(0);
            progressBar.animate().setDuration(500).rotation(360f).setInterpolator(new AccelerateDecelerateInterpolator());
            spinHandler.postDelayed(this, 500);
        }
    };

    /**
     * Does nothing when there is no player. Otherwise it stops and releases the player, then
     * clears both loops, resets the angles and progress and closes the controls back to the
     * resting offset.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            setFabScale(0F);
            progressHandler.removeCallbacks(progressUpdater);
            spinHandler.removeCallbacks(spinRunnable);
            discViewLeft.animate().cancel();
            thumbView.animate().cancel();
            discViewLeft.setRotation(0);
            thumbView.setRotation(0);
            progressBar.setProgress(0);
            animateControlsOffset(12F, new AccelerateDecelerateInterpolator(), 350);
            playFab.setIcon(getResources().getDrawable(R.drawable.ic_play_white_48dp), getResources().getDrawable(
                    R.drawable.ic_play_white_48dp));
            playbackState = "stopped";
            isPlaying = false;
        }
    }

    /**
     * A string state machine. From "stopped" it builds a new player and sets "playing" as soon as
     * preparation is requested, before onPrepared runs. From "paused" it resumes. From "playing"
     * it pauses.
     */
    public void togglePlayback() {
        try {
            switch (playbackState) {
                case "stopped":
                    rootLayout.setKeepScreenOn(true);
                    isPlaying = false;
                    playbackSpeed = 1f;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.getProgressDrawable().setColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY);
                    // A white 400 progress value acts as the arc of the loading spinner until
                    // onPrepared resets it to 0.
                    progressBar.setProgress(400);
                    spinHandler.post(spinRunnable);

                    // A track that played to its end left its player unreleased.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new MediaPlayer();
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();

                    mediaPlayer.setAudioAttributes(attributes);

                    playFab.setScaleX(0F);
                    playFab.setScaleY(0F);
                    playFab.setVisibility(View.VISIBLE);
                    setFabScale(1F);
                    // Opens the controls to a quarter of the card width. playbackReady stays false
                    // until that slide ends.
                    animateControlsOffset(4F, new AccelerateDecelerateInterpolator(), 400);

                    // The prepared and error listeners are set before prepareAsync, so they are in
                    // place when the asynchronous preparation reports back.
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.setOnErrorListener(this);
                    mediaPlayer.setDataSource(streamUrl);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnCompletionListener(this);
                    playbackState = "playing";
                    break;
                case "paused":
                    playbackReady = true;
                    rootLayout.setKeepScreenOn(true);
                    isPlaying = true;
                    mediaPlayer.start();
                    progressUpdater.run();
                    playFab.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_white_48dp, null), ResourcesCompat.getDrawable(
                            getResources(), R.drawable.ic_play_white_48dp, null));
                    playbackState = "playing";
                    // The resumed spin covers only the remaining time. For example, at 12000 of
                    // 30000 ms, the discs take 18000 ms to reach the target angle from wherever
                    // they stopped.
                    discViewLeft.animate().rotation(rotationTarget).setInterpolator(new LinearInterpolator()).setDuration(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()).start();
                    thumbView.animate().rotation(rotationTarget).setInterpolator(new LinearInterpolator()).setDuration(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()).start();
                    break;
                case "playing":
                    pausePlayback();
                    break;
            }
        } catch (Exception e) {
            Log.e("StreamAudio", e.getMessage());
        }
    }

    /**
     * Left empty: the progress loop detects the end of the track at 99% and does the reset itself.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
    }

    /**
     * A stream that fails, such as a dead preview link, stops and releases the player, so the
     * spinner ends, the screen may sleep and a card tap plays again.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        stopPlayback();
        rootLayout.setKeepScreenOn(false);
        return true;
    }

    /**
     * The toolbar and source flags must be ready before initViews, which reads both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        analytics = FirebaseAnalytics.getInstance(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.animate().alpha(1f).setDuration(500);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A missing extra counts as coming from a song search. A file search sets both flags, so
        // it gets the search reveal and returns to OfflineSearch.
        fromSongSearch = getIntent().getBooleanExtra("fromSongSearch", true);
        if (getIntent().getBooleanExtra("fromFileSongSearch", false)) {
            fromFileSearch = true;
            fromSongSearch = true;
        }
        fromFloating = getIntent().getBooleanExtra("fromFloating", false);

        // The toolbar's navigation button goes through the same back logic as the system back
        // button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityDetail.this.onBackPressed();
            }
        });

        // The banner is created in code and placed inside the AdView declared in the layout.
        adView = new AdView(getBaseContext());
        bannerContainer = (AdView) findViewById(R.id.adView);

        adsDisabled = PurchaseManager.getInstance(getBaseContext()).isPremium();
        if (adsDisabled) {
            adView.setVisibility(View.GONE);
            bannerContainer.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                }
            });
            // Ads play with their sound muted.
            MobileAds.setAppMuted(true);
            // interstitialAd stays null until the load succeeds and is set back to null on
            // failure; onBackPressed relies on this check.
            com.google.android.gms.ads.interstitial.InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new com.google.android.gms.ads.AdRequest.Builder().build(), new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                    onAdReady(ad);
                }

                public void onAdReady(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                    interstitialAd = ad;
                    // After the interstitial is dismissed, if AdUtils.shouldHide reports true for
                    // "interstitial", the app closes its task and ends its process.
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            if (AdUtils.shouldHide(getBaseContext(), "interstitial")) {
                                ActivityDetail.this.finishAffinity();
                                System.exit(0);
                            }
                        }
                    });
                }
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                    interstitialAd = null;
                }
            });

            adView.setAdUnitId(getString(R.string.ad_id_banner_detail));
            bannerContainer.addView(adView);
            AdUtils.loadBanner(adView, this);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    // INVISIBLE hides the loaded banner but keeps its space in the layout.
                    if (AdUtils.shouldHide(getBaseContext(), "banner")) {
                        bannerContainer.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        // Runs last, because it depends on the toolbar, the source flags and analytics set above.
        initViews();
    }
}
