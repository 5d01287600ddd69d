/*
 * Checks the splash-to-offer flow and how remote config shapes it. afterSplash() runs the splash
 * for three seconds of looper time, checks that it finished and returns the intent it started; the
 * tests build SubscriptionActivity from that intent and click through it. Remote config defaults
 * set by a test are cleared afterwards so the next test starts from empty defaults.
 */
package com.rensavo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rensavo.light.activities.LoadingActivity;
import com.rensavo.light.activities.MainActivity;
import com.rensavo.light.billing.SubscriptionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void resetRemoteConfig() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.emptyMap());
    }

    private Intent afterSplash() {
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensTheOfferAndSkipLeadsToTheMainScreen() {
        Intent offer = afterSplash();
        assertEquals(SubscriptionActivity.class.getName(), offer.getComponent().getClassName());
        // Reading with a default of true means a false result proves the extra is present and set
        // to false.
        assertFalse(offer.getBooleanExtra("disableSkip", true));
        assertFalse(offer.getBooleanExtra("showContinueFree", true));

        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, offer).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.continue_free).getVisibility());
        screen.findViewById(R.id.subscribe).performClick();
        // Subscribing shows the purchase status and stays on the screen without starting anything.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.purchase_status).getVisibility());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.skip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remoteConfigDisablesSkipAndBackAndShowsContinueFree() {
        // Values are given as strings; these two make the splash set disableSkip, disableBackPress
        // and showContinueFree to true.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of(
                "can_skip_subscription_activity", "2", "show_continue_with_free_text", "1"));
        Intent offer = afterSplash();
        // Here the default is false, so a true result proves the splash put the extra in.
        assertTrue(offer.getBooleanExtra("disableSkip", false));
        assertTrue(offer.getBooleanExtra("disableBackPress", false));
        assertTrue(offer.getBooleanExtra("showContinueFree", false));

        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, offer).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.skip).getVisibility());
        // Back is ignored because the offer was opened with back disabled.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.continue_free).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
