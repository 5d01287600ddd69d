/*
 * Runs a draggable search button as a system overlay, backed by an ongoing foreground
 * notification. onCreate adds two overlay windows: the button, and a bottom panel with a dismiss
 * area that fades in while the button is dragged. A tap on the button, or the notification's
 * search action, calls beginSearch. When the app is in the foreground, beginSearch hands the
 * search to MainActivity; otherwise it starts recognition in this service. The recognition
 * callbacks call finishSearch and restart the service with extras, so onStartCommand rebuilds
 * notification 2 to show the result.
 */
package com.rensavo.light.service;

import data.AppLifecycleLogger;

import M0.ErrorNotifier;
import M0.SearchIntents;

import utils.IconResolver;
import helpers.LevelReader;
import helpers.SearchCallback;
import helpers.SearchManager;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.rensavo.light.R;
import com.rensavo.light.activities.ActivityDetail;
import com.rensavo.light.activities.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Not bound; work arrives through onStartCommand intents, touches on the button, and recognition
 * callbacks.
 */
public class SearchService extends Service {

    /**
     * Layout of the button window. DragTouchListener rewrites its x and y and pushes them with
     * updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private View floatView;

    /**
     * Bottom overlay holding the dismiss area and the expand button. It is created invisible and
     * fades in only once a drag has lasted 300 ms.
     */
    private View searchPanel;
    /**
     * Replaced on each startPulseAnimation and cancelled by stopPulseAnimation; it stays null
     * until the first search.
     */
    private ObjectAnimator pulseAnimator;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keeps the pulse background so stopPulseAnimation can stop it when it is Animatable.
     */
    private Drawable iconDrawable;
    private FirebaseAnalytics analytics;

    private Button searchButton;
    /**
     * Set only on the background path, where recognition runs inside this service. onDestroy reads
     * it to call finishSearch.
     */
    private boolean searchPending;

    /**
     * Set once floatView is added; onDestroy clears it when it removes the window.
     */
    private boolean viewAdded;
    private Button dismissArea;
    private Button expandButton;
    /**
     * Built while the service is constructed on the main thread, so the posted panel runnable runs
     * there.
     */
    private final Handler handler = new Handler();
    private Runnable showPanelRunnable;
    /**
     * showScheduled keeps each drag from posting the show runnable more than once. panelShown
     * records whether that runnable has run. Both reset on touch down and on release.
     */
    private boolean showScheduled = false;
    private boolean panelShown = false;

    public SearchService() {
        // Fades the panel from transparent to opaque over 200 ms. It is posted 300 ms after the
        // first move of a drag and removed on release, so a shorter drag never shows the panel.
        showPanelRunnable = new Runnable() {
            @Override
            public void run() {
                panelShown = true;
                searchPanel.setAlpha(0f);
                searchPanel.setVisibility(View.VISIBLE);
                // setListener(null) clears any listener left on the view's shared property
                // animator by an earlier animate() call.
                searchPanel.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setListener(null)
                    .start();
            }
        };
    }

    /**
     * Ends a search on either path. If the app is in the foreground and LevelReader still reports
     * searching, MainActivity is relaunched. Recognition is then paused, a resume is posted 300 ms
     * later, and searchPending is cleared.
     */
    private void finishSearch() {
        stopPulseAnimation();
        if (AppLifecycleLogger.isAppInForeground() && LevelReader.from(this.getBaseContext()).searching) {
            Intent updateIntent = new Intent(this.getBaseContext(), MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context.
            // CLEAR_TASK and NO_ANIMATION replace the task without a transition.
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // False here, while beginSearch sends true under the same key.
            updateIntent.putExtra("com.rensavo.light.start_and_search", false);
            this.getBaseContext().startActivity(updateIntent);
        }
        LevelReader.from(this.getBaseContext().getApplicationContext()).pauseRecognition();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LevelReader.from(SearchService.this.getBaseContext().getApplicationContext()).resumeRecognition();
            }
        }, 300);
        this.searchPending = false;
    }

    /**
     * Both callbacks call finishSearch first, then restart this service with extras so
     * onStartCommand rebuilds the notification from them. A found result also opens the detail
     * screen and logs "result_floating". A miss logs "no_result_floating".
     */
    private void startRecognition(final Context context) {
        SearchManager.search(new SearchCallback() {
            @Override
            public void onFound(Long trackId) {
                SearchService.this.finishSearch();
                Intent intent = new Intent(context, SearchService.class);
                intent.putExtra("searching", false);
                // From API 26 a service must be started with startForegroundService;
                // onStartCommand then calls startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                SearchService.this.openResultDetail(context, trackId);
                SearchService.this.analytics.logEvent("result_floating", null);
            }

            @Override
            public void onNotFound(String title, String message, int resultCode) {
                SearchService.this.finishSearch();
                Intent intent = new Intent(context, SearchService.class);
                intent.putExtra("errorTitle", title);
                intent.putExtra("acrCloudResultCode", resultCode);
                // Code 3000 replaces the reported message with the microphone-permission string.
                // Every other code keeps the callback's message.
                if (resultCode == 3000) {
                    intent.putExtra("errorMsg", SearchService.this.getString(R.string.permission_microphone_not_granted));
                } else {
                    intent.putExtra("errorMsg", message);
                }
                // Posts a separate error notification on its own channel, apart from ongoing
                // notification 2.
                new ErrorNotifier(context).show(title, SearchIntents.ERROR_CHANNEL_ID, SearchIntents.ERROR_CHANNEL_NAME);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                SearchService.this.analytics.logEvent("no_result_floating", null);
            }
        });
    }

    /**
     * Rebuilds the whole notification on each call and first runs the intent's action. Cancel
     * calls finishSearch, search calls beginSearch, and volume sets SearchManager's volume to 0.
     * Because the action runs before the buttons are chosen, the Cancel-or-Search choice reads the
     * searching state as it stands after that action.
     */
    private void showNotification(Intent intent) {
        Intent notificationIntent = new Intent(this.getBaseContext(), MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is added from API 23, where it exists. FLAG_UPDATE_CURRENT makes a
        // matching PendingIntent take the new intent's extras.
        int updateFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // All request codes are 0. The PendingIntents stay distinct because they differ in kind
        // (activity, service or broadcast), in target, or in action.
        int searchRequestCode = 0;
        int cancelRequestCode = 0;
        int stopRequestCode = 0;
        int volumeRequestCode = 0;
        int notificationColor = IconResolver.getAccentColor(this);
        PendingIntent pendingIntentContent = PendingIntent.getActivity(this.getBaseContext(), 0, notificationIntent, updateFlags);

        Intent searchIntent = new Intent(this, SearchService.class);
        searchIntent.setAction(SearchIntents.ACTION_SEARCH);
        PendingIntent pendingIntentSearch = PendingIntent.getService(this, searchRequestCode, searchIntent, updateFlags);

        // Stop is a broadcast to SearchReceiver, which stops this service; it never reaches
        // onStartCommand.
        Intent stopIntent = new Intent(this, SearchReceiver.class);
        stopIntent.setAction(SearchIntents.ACTION_STOP);
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(this, stopRequestCode, stopIntent, updateFlags);

        Intent cancelIntent = new Intent(this, SearchService.class);
        cancelIntent.setAction(SearchIntents.ACTION_CANCEL);
        PendingIntent pendingIntentCancel = PendingIntent.getService(this, cancelRequestCode, cancelIntent, updateFlags);

        Intent volumeIntent = new Intent(this, SearchService.class);
        volumeIntent.setAction(SearchIntents.ACTION_VOLUME);
        PendingIntent pendingIntentVolume = PendingIntent.getService(this, volumeRequestCode, volumeIntent, updateFlags);

        this.notificationBuilder = new NotificationCompat.Builder(this);
        this.notificationBuilder.setSmallIcon(R.drawable.mic);
        this.notificationBuilder.setContentTitle(getString(R.string.tap_to_search));
        this.notificationBuilder.setContentText(getString(R.string.live_search));
        this.notificationBuilder.setColor(notificationColor);
        this.notificationBuilder.setAutoCancel(false).setOnlyAlertOnce(true).setOngoing(true);
        this.notificationBuilder.setContentIntent(pendingIntentContent);
        this.notificationBuilder.setShowWhen(false);

        if (intent != null && SearchIntents.ACTION_CANCEL.equals(intent.getAction())) {
            finishSearch();
        }
        if (intent != null && SearchIntents.ACTION_SEARCH.equals(intent.getAction())) {
            beginSearch();
        }
        if (intent != null && SearchIntents.ACTION_VOLUME.equals(intent.getAction())) {
            SearchManager.setVolume(getBaseContext(), 0.0f);
        }
        if (LevelReader.from(getBaseContext()).searching) {
            this.notificationBuilder.addAction(R.drawable.close, getString(android.R.string.cancel), pendingIntentCancel);
        } else {
            this.notificationBuilder.addAction(R.drawable.mic, getString(R.string.search), pendingIntentSearch);
        }
        this.notificationBuilder.addAction(R.drawable.delete, getString(R.string.close), pendingIntentStop);
        if (intent != null) {
            String errorMsgTitle = intent.getStringExtra("errorTitle");
            // Mute is offered only for an error with a non-empty title whose code is neither 2000
            // nor 2004. A missing code reads as 0, so it still qualifies. Example: title "X" with
            // code 2004 gives no mute button, while code 3000 adds one.
            if (!(errorMsgTitle == null || errorMsgTitle.equals("") || (intent.getIntExtra("acrCloudResultCode", 0) == 2000 || intent.getIntExtra("acrCloudResultCode", 0) == 2004))) {
                this.notificationBuilder.addAction(R.drawable.volume_off, getString(R.string.mute), pendingIntentVolume);
            }
            // A non-empty error title replaces the tap-to-search title, and the message is shown
            // expanded through BigTextStyle.
            if (!(errorMsgTitle == null || errorMsgTitle.equals(""))) {
                this.notificationBuilder.setContentTitle(errorMsgTitle);
                this.notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(intent.getStringExtra("errorMsg")));
            }
        }
        // Applied last, so the searching look overrides any error title and text. setProgress(0,
        // 0, true) shows an indeterminate bar.
        if (LevelReader.from(getBaseContext()).searching) {
            this.notificationBuilder.setSmallIcon(R.drawable.ic_search_progress);
            this.notificationBuilder.setContentTitle(getString(R.string.searching));
            this.notificationBuilder.setContentText("");
            this.notificationBuilder.setProgress(0, 0, true);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Sound, lights and vibration are off so repeated updates stay silent. Creating a channel
        // with an existing id leaves the user's settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(SearchIntents.CHANNEL_ID, SearchIntents.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationBuilder.setChannelId(SearchIntents.CHANNEL_ID);
            manager.createNotificationChannel(channel);
        }
        // Posting here also refreshes the notification for calls from the touch listener, which do
        // not pass through onStartCommand.
        manager.notify(2, this.notificationBuilder.build());
    }

    private void startPulseAnimation() {
        // Load drawable for pulsation
        Drawable pulseDrawable = ContextCompat.getDrawable(this, R.drawable.bl_pulsat_loader);
        // The button background becomes the pulse drawable. stopPulseAnimation stops the drawable
        // but does not change the background back.
        searchButton.setBackground(pulseDrawable);
        this.iconDrawable = pulseDrawable;
        if (iconDrawable instanceof Animatable) {
            ((Animatable) iconDrawable).start();
        }

        // Define animations for scaling the button
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.9f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.9f);

        // One animator drives both scale properties so X and Y stay in step. Each pulse goes 1.0
        // to 0.9 in 500 ms and back again, one full pulse per second.
        this.pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(searchButton, scaleX, scaleY);
        this.pulseAnimator.setDuration(500); // 500ms Duration for each scaling phase
        this.pulseAnimator.setRepeatCount(ValueAnimator.INFINITE); // Animation continues indefinitely
        this.pulseAnimator.setRepeatMode(ValueAnimator.REVERSE); // Animation plays both forward/reverse
        this.pulseAnimator.start();
    }

    /** Starts the actual search flow (opens main UI or runs service recognition). */
    private void beginSearch() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(205);
        // The pulse starts on both paths and ends through finishSearch or stopPulseAnimation.
        startPulseAnimation();
        // In the foreground, MainActivity runs the search. The flag is always set, but the
        // activity is relaunched only when LevelReader is not already searching.
        if (AppLifecycleLogger.isAppInForeground()) {
            MainActivity.startAndSearch = true;
            if (!LevelReader.from(getBaseContext()).searching) {
                Intent updateIntent = new Intent(getBaseContext(), MainActivity.class);
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                updateIntent.putExtra("com.rensavo.light.start_and_search", true);
                getBaseContext().startActivity(updateIntent);
            }
        } else {
            // In the background, LevelReader is prepared before recognition starts. searchPending
            // marks that this service now owns the search.
            LevelReader.from(getBaseContext()).prepare(getBaseContext());
            startRecognition(getBaseContext());
            searchPending = true;
        }
    }

    /**
     * Compares the two views' on-screen rectangles for strict overlap, so edges that only touch do
     * not count. Example: v1 spans x 0 to 100 and v2 spans x 100 to 200; right1 > left2 is 100 >
     * 100, which is false, so they do not overlap.
     */
    private boolean isOverlapping(View v1, View v2) {
        int[] location1 = new int[2];
        int[] location2 = new int[2];

        v1.getLocationOnScreen(location1);
        v2.getLocationOnScreen(location2);

        int left1 = location1[0];
        int top1 = location1[1];
        int right1 = left1 + v1.getWidth();
        int bottom1 = top1 + v1.getHeight();

        int left2 = location2[0];
        int top2 = location2[1];
        int right2 = left2 + v2.getWidth();
        int bottom2 = top2 + v2.getHeight();

        return left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2;
    }

    /**
     * Turns touches on the button into a drag, a drop-to-dismiss, or a tap. The window position is
     * its start position plus the raw screen offset from the down point, so it does not depend on
     * the moving view's own coordinates.
     */
    private class DragTouchListener implements View.OnTouchListener {
        private int startX;
        private float moveDistance;
        private int startY;
        private float touchDownRawX;
        private float touchDownRawY;
        /**
         * The two flags make the highlight and restore animations start once per crossing instead
         * of on every move. Both start false, so the first move outside the area runs the restore
         * branch once.
         */
        private boolean overCancel = false;
        private boolean leftCancel = false;
        /**
         * Largest distance, in pixels from the down point, that still counts as a tap.
         */
        final float tapThreshold = 8f;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moveDistance = 0;
                    // Returning true claims the gesture so the MOVE and UP events arrive here.
                    searchPanel.setVisibility(View.INVISIBLE);
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    touchDownRawX = event.getRawX();
                    touchDownRawY = event.getRawY();
                    panelShown = false;
                    showScheduled = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Straight-line distance from the down point, not the path length. Example: a
                    // drag 30 px out and back to 6 px gives 6 < 8, so the release still counts as
                    // a tap.
                    moveDistance = (float) Math.sqrt(Math.pow(event.getRawX() - touchDownRawX, 2) + Math.pow(event.getRawY() - touchDownRawY, 2));
                    if (!showScheduled) {
                        showScheduled = true;
                        handler.postDelayed(showPanelRunnable, 300);
                    }
                    layoutParams.x = startX + (int) (event.getRawX() - touchDownRawX);
                    layoutParams.y = startY + (int) (event.getRawY() - touchDownRawY);
                    windowManager.updateViewLayout(floatView, layoutParams);

                    // Entering the dismiss area tints the expand button red and scales it to 0.9.
                    // Leaving it restores the Blue_Violet tint and the 0.7 resting scale.
                    if (isOverlapping(view, dismissArea) && !overCancel) {
                        expandButton.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                        expandButton.setAlpha(0.8f);
                        expandButton.invalidate();

                        expandButton.animate()
                                .scaleX(0.9f)
                                .scaleY(0.9f)
                                .setDuration(300)
                                .setInterpolator(new OvershootInterpolator())
                                .start();
                        overCancel = true;
                        leftCancel = false;
                    } else if (!isOverlapping(view, dismissArea) && !leftCancel) {
                        expandButton.getBackground().setColorFilter(getResources().getColor(R.color.Blue_Violet), PorterDuff.Mode.SRC_ATOP);
                        expandButton.setAlpha(1f);

                        expandButton.animate()
                                .scaleX(0.7f)
                                .scaleY(0.7f)
                                .setDuration(300)
                                .setInterpolator(new OvershootInterpolator())
                                .start();
                        overCancel = false;
                        leftCancel = true;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    expandButton.animate()
                            .scaleX(0.7f)
                            .scaleY(0.7f)
                            .setDuration(300)
                            .setInterpolator(new OvershootInterpolator())
                            .start();
                    overCancel = false;
                    // Dropping onto the dismiss area removes both windows and stops the service,
                    // skipping the tap check.
                    if (isOverlapping(view, dismissArea)) {
                        windowManager.removeViewImmediate(floatView);
                        windowManager.removeViewImmediate(searchPanel);
                        stopSelf();
                        return true;
                    }
                    // A release within 8 px while no search runs counts as a tap.
                    if((moveDistance < tapThreshold) && !LevelReader.from(getApplicationContext()).searching) {
                        beginSearch();
                        // Passing null runs no intent action; the call only refreshes the buttons
                        // and the searching look.
                        showNotification(null);
                        moveDistance = 0;
                    }
                    // Drops a panel show still pending from a drag shorter than 300 ms.
                    handler.removeCallbacks(showPanelRunnable);
                    // Animate hiding the panel
                    searchPanel.setAlpha(1f);
                    searchPanel.animate()
                            .alpha(0f)
                            .setDuration(400)
                            .setListener(null)
                            .start();
                    panelShown = false;
                    showScheduled = false;
                    return false;
                default:
                    return false;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(getBaseContext());
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // FLAG_NOT_FOCUSABLE lets the rest of the screen keep key input. TYPE_PHONE is used below
        // API 26, where TYPE_APPLICATION_OVERLAY does not exist.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        WindowManager.LayoutParams panelParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
        );
        panelParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        // The themed wrapper lets the Material widgets inflate from the application context.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(getApplicationContext(), R.style.Theme_MaterialComponents_DayNight));

        floatView = inflater.inflate(R.layout.search_floating, null);
        searchPanel = inflater.inflate(R.layout.search_panel, null);
        expandButton = searchPanel.findViewById(R.id.expand_button);
        // 0.7 is the same resting scale that the drag handlers return the button to.
        expandButton.setScaleX(0.7f);
        expandButton.setScaleY(0.7f);
        dismissArea = searchPanel.findViewById(R.id.dismiss_area);
        searchPanel.setVisibility(View.INVISIBLE);

        // Added before the button window, so the button is drawn over the panel.
        windowManager.addView(searchPanel, panelParams);

        windowManager.addView(floatView, layoutParams);
        viewAdded = true;
        searchButton = floatView.findViewById(R.id.search_floating_button);
        searchButton.setOnTouchListener(new DragTouchListener());
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are handled by DragTouchListener
            }
        });
    }

    /**
     * Unchecks the main switch, cancels notification 205, and stops the pulse. It then finishes a
     * background search, removes both windows, and leaves the foreground state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SwitchCompat switchCompat = MainActivity.searchSwitch;
        if (switchCompat != null) {
            switchCompat.setChecked(false);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(205);
        stopPulseAnimation();
        // Only the background path leaves searchPending set, so finishSearch pauses recognition
        // only when this service started it.
        if (searchPending) {
            finishSearch();
        }
        if (floatView != null && viewAdded) {
            // removeView throws IllegalArgumentException for a view that is not attached, for
            // example after drop-to-dismiss already removed both windows. The exception is caught
            // and printed.
            try {
                windowManager.removeView(floatView);
                viewAdded = false;
                windowManager.removeViewImmediate(searchPanel);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        // true also removes the ongoing notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stops the pulse only when no search is running, so a callback restart after a search
        // ends clears it.
        if (!LevelReader.from(getBaseContext()).searching) {
            stopPulseAnimation();
        }
        showNotification(intent);
        // Must follow startForegroundService on API 26 and above.
        startForeground(2, this.notificationBuilder.build());
        // Returns START_NOT_STICKY. Both notify and startForeground use id 2, so each call
        // replaces the same ongoing notification.
        return START_NOT_STICKY;
    }

    /**
     * Title and artist come from SearchManager's static fields, and the track id goes in as a
     * String under "id". CLEAR_TOP removes any activities above an existing detail screen in its
     * task.
     */
    public void openResultDetail(Context context, long trackId) {
        Intent intent = new Intent(context, ActivityDetail.class);
        intent.putExtra("songName", SearchManager.title);
        intent.putExtra("artistName", SearchManager.artist);
        intent.putExtra("fromFloating", true);
        intent.putExtra("id", String.valueOf(trackId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * The checks let this run before any search has started, as from onStartCommand or onDestroy.
     * cancel leaves the button at whatever scale it has reached.
     */
    public void stopPulseAnimation() {
        if (iconDrawable instanceof Animatable) {
            ((Animatable) iconDrawable).stop();
        }
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
    }
}
