/*
 * Shows the subscription offer and reads three boolean extras of its starting intent to decide
 * whether skip and continue-for-free are visible and whether back is ignored. Skip,
 * continue-for-free and a successful subscribe all end in openMainScreen. A purchase that reports
 * false keeps the user here and shows the purchase status view instead.
 */
package com.rensavo.light.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.rensavo.light.R;
import com.rensavo.light.activities.MainActivity;

import billing.PurchaseManager;

/**
 * The subscription offer shown after the splash. Skip, unless it is disabled, and the
 * continue-for-free text, when it is shown, lead on to the main screen.
 */
public class SubscriptionActivity extends AppCompatActivity {

    private boolean disableBackPress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        Intent intent = getIntent();
        // An absent extra reads as false, so back works unless the caller asked otherwise.
        disableBackPress = intent.getBooleanExtra("disableBackPress", false);

        View skip = findViewById(R.id.skip);
        skip.setVisibility(intent.getBooleanExtra("disableSkip", false) ? View.GONE : View.VISIBLE);
        skip.setOnClickListener(v -> openMainScreen());

        View continueFree = findViewById(R.id.continue_free);
        continueFree.setVisibility(intent.getBooleanExtra("showContinueFree", false) ? View.VISIBLE : View.GONE);
        continueFree.setOnClickListener(v -> openMainScreen());

        findViewById(R.id.subscribe).setOnClickListener(v -> {
            // purchase answers at once; only true leads on to the main screen.
            if (PurchaseManager.getInstance(this).purchase(this)) {
                openMainScreen();
            } else {
                findViewById(R.id.purchase_status).setVisibility(View.VISIBLE);
            }
        });
    }

    private void openMainScreen() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the offer off the back stack, so back from the main screen does not
        // return to it.
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!disableBackPress) {
            super.onBackPressed();
        }
    }
}
