/*
 * Splash screen that ignores back presses. It records in preferences that the subscription screen
 * was shown at start, and fetches Firebase Remote Config. Once the fetch completes and at least
 * three seconds have passed since onCreate, it opens SubscriptionActivity with options taken from
 * two config keys and finishes itself.
 */
package com.rensavo.light.activities;

import billing.PurchaseManager;

import com.google.android.gms.tasks.Task;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.rensavo.light.R;
import com.rensavo.light.billing.SubscriptionActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class LoadingActivity extends AppCompatActivity {

    private long startTime;
    private PurchaseManager settings;
    private FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();


    @Override
    public void onBackPressed() {
        // nothing
    }

    private void openNextScreen(){
        // Read the skip mode from remote config
        String disableSkipValue = mFirebaseRemoteConfig.getString("can_skip_subscription_activity");
        // An empty value counts as 0, and a non-numeric one makes parseInt throw. A value of 1
        // disables skipping, 2 disables both skipping and back press, and any other value disables
        // neither.
        int disableSkipIntValue = disableSkipValue.isEmpty() ? 0 : Integer.parseInt(disableSkipValue);

        boolean disableSkip = false;
        boolean disableBackPress = false;

        if (disableSkipIntValue == 1){
            disableSkip = true;
        }else if (disableSkipIntValue == 2){
            disableBackPress = true;
            disableSkip = true;
        }

        String showContinueFreeValue = mFirebaseRemoteConfig.getString("show_continue_with_free_text");
        int showContinueFreeIntValue = showContinueFreeValue.isEmpty() ? 0 : Integer.parseInt(showContinueFreeValue);
        // Only a value of exactly 1 shows the continue-for-free text.
        boolean showContinueFree = showContinueFreeIntValue == 1;

        // go to the subscription screen
        Intent intent = new Intent(getApplicationContext(), SubscriptionActivity.class);
        intent.putExtra("disableSkip", disableSkip);
        intent.putExtra("disableBackPress", disableBackPress);
        intent.putExtra("showContinueFree", showContinueFree);
        startActivity(intent);

        this.finish();
    }

    private void scheduleNavigation(Task<Boolean> remoteConfig) {
        // Keep the loading screen visible for at least three seconds
        long elapsedTime = (System.currentTimeMillis() - startTime);
        // For example, a fetch that finishes after 1200 ms waits 1800 ms more, while one that
        // finishes after 3500 ms gives −500 and navigates at once.
        long remainingTime = (3000L - elapsedTime);
        // A splash destroyed meanwhile, as on rotation, leaves the navigation to its new instance.
        Runnable nextScreen = () -> { if (!isDestroyed()) openNextScreen(); };

        if (remainingTime > 0){
            // The delayed step is posted to the main looper, so navigation happens on the UI
            // thread.
            new Handler(Looper.getMainLooper()).postDelayed(nextScreen, remainingTime);
        } else {
            nextScreen.run();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Remember that the subscription screen was shown at start
        SharedPreferences prefs = getSharedPreferences("subscription_prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("subShowedAtStart", true);
        editor.apply();

        startTime = System.currentTimeMillis();

        settings = PurchaseManager.getInstance(LoadingActivity.this);
        // The activity-scoped listener fires when the fetch succeeds or fails; the Boolean result
        // is ignored, so navigation goes ahead either way.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(LoadingActivity.this, this::scheduleNavigation);
    }

}
