/*
 * Checks how the settings screen marks premium-only and display settings, with the whole class
 * running in night mode. openSettings() reaches the screen through the main screen's button,
 * builds SettingsActivity from the started intent and returns its PreferenceFragment after
 * checking the list size. Premium state is set on the shared PurchaseManager and cleared after
 * each test. The last test checks that leaving the screen restarts the main screen after a watched
 * setting changes but not after another one.
 */
package com.rensavo.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;

import com.rensavo.light.activities.MainActivity;
import com.rensavo.light.activities.SettingsActivity;

import billing.PurchaseManager;
import common.BadgeSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "night")
public class SettingsTest {

    /**
     * Keys whose preferences are disabled and whose titles get a badge for unpaid users.
     */
    private static final int[] BADGED = {R.string.pref_title_history_key, R.string.pref_title_premium_key};
    /**
     * Keys whose titles are dimmed in night mode for unpaid users.
     */
    private static final int[] WATCHED = {R.string.pref_title_transparent_key, R.string.pref_title_hide_key,
            R.string.pref_title_notification_key, R.string.pref_title_check_key, R.string.pref_title_monk_key};

    private static void setPremium(boolean premium) {
        PurchaseManager.getInstance(RuntimeEnvironment.getApplication()).setPremium(premium);
    }

    @After
    public void resetPurchase() {
        setPremium(false);
    }

    private static PreferenceFragment fragmentOf(SettingsActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens the settings the way the main screen does and returns the screen's preferences. */
    private static PreferenceFragment openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.open_settings).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        PreferenceFragment fragment = fragmentOf(Robolectric.buildActivity(SettingsActivity.class, open).setup().get());
        assertEquals(7, ((ListView) fragment.getView().findViewById(android.R.id.list)).getCount());
        assertNull(fragment.findPreference("pref_unlock_category"));
        return fragment;
    }

    private static Preference find(PreferenceFragment fragment, int key) {
        return fragment.findPreference(fragment.getString(key));
    }

    @Test
    public void unpaidUserSeesPremiumBadgesAndDimmedDisplaySettings() {
        PreferenceFragment fragment = openSettings();
        for (int key : BADGED) {
            Preference preference = find(fragment, key);
            assertFalse(preference.isEnabled());
            Spanned title = (Spanned) preference.getTitle();
            // The badge span starts seven characters before the end, so it covers the title's last
            // seven characters.
            assertEquals(title.length() - 7, title.getSpanStart(title.getSpans(0, title.length(), BadgeSpan.class)[0]));
        }
        for (int key : WATCHED) {
            Spanned title = (Spanned) find(fragment, key).getTitle();
            ForegroundColorSpan dim = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
            // Shifting right by 24 bits leaves only the alpha; 50 of 255 makes the title faint.
            assertEquals(50, dim.getForegroundColor() >>> 24);
        }
    }

    @Test
    public void paidUserOrDayScreenSeesPlainSettings() {
        setPremium(true);
        assertPlain(openSettings());
        setPremium(false);
        // Switches the rest of the test to day mode, where an unpaid user also gets plain titles.
        RuntimeEnvironment.setQualifiers("notnight");
        assertPlain(openSettings());
    }

    private static void assertPlain(PreferenceFragment fragment) {
        for (int[] keys : new int[][]{BADGED, WATCHED}) {
            for (int key : keys) {
                Preference preference = find(fragment, key);
                assertTrue(preference.isEnabled());
                // A plain title is not Spanned at all, so it carries neither badge nor dim span.
                assertFalse(preference.getTitle() instanceof Spanned);
            }
        }
    }

    @Test
    public void watchedChangeRestartsMainActivityAndOtherChangesDoNot() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // History is a badged key, not a watched one; writing it straight to preferences and going
        // back starts nothing.
        PreferenceManager.getDefaultSharedPreferences(settings).edit()
                .putBoolean(settings.getString(R.string.pref_title_history_key), true).commit();
        settings.onBackPressed();
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Toggling the monk switch, a watched key, then going back restarts MainActivity with a
        // cleared task.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SwitchPreference) find(fragmentOf(settings), R.string.pref_title_monk_key)).setChecked(true);
        settings.onBackPressed();
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
