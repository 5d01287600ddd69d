/*
 * Shows the settings screen through SettingsFragment and, on Back, restarts MainActivity in a
 * fresh task when any of five watched preferences changed. The preference listener is registered
 * in onStart and removed in onStop, so only changes made while the activity is visible set
 * settingsChanged. The fragment loads pref_settings, always removes the unlock category, and, when
 * its premiumUnlocked flag is set, badges, disables or dims several entries.
 */
package com.rensavo.light.activities;

import common.BadgeSpan;

import utils.IconResolver;

import android.preference.PreferenceManager;

import billing.PurchaseManager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AppCompatActivity;

import com.rensavo.light.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingsActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by onSharedPreferenceChanged and never cleared within one activity instance; read in
     * onBackPressed.
     */
    private boolean settingsChanged;
    private static FirebaseAnalytics analytics;

    public static class SettingsFragment extends PreferenceFragment {
        private int requestCode = 101;
        private Preference premiumPreference;
        private boolean premiumUnlocked;
        /**
         * Static, so the activity's onPause reaches the dialog created by the most recently
         * created fragment.
         */
        private static ProgressDialog progressDialog;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);
            progressDialog = new ProgressDialog(getActivity());

            // The flag is true only when PurchaseManager reports no premium and
            // IconResolver.isDark returns true; a premium user always gets false.
            if (!PurchaseManager.getInstance(getActivity().getBaseContext()).isPremium()) {
                premiumUnlocked = IconResolver.isDark(getActivity());
            } else {
                premiumUnlocked = false;
            }

            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_unlock_category");
            findPreference(getString(R.string.pref_go_premium_key));
            // The unlock category is removed in every case, before the flag is checked.
            getPreferenceScreen().removePreference(preferenceCategory);

            if (premiumUnlocked) {
                int badgeColor = getResources().getColor(R.color.colorYellow);
                Preference showHistoryPreference = findPreference(getString(R.string.pref_title_history_key));
                // History and premium entries get a Premium badge and are disabled; the arguments
                // are badge color, white text, then radius, padding and text size in dp.
                setPremiumBadgeTitle(showHistoryPreference, getString(R.string.pref_title_show_history), "Premium", badgeColor, Color.WHITE, 22f, 7, 29f);
                showHistoryPreference.setEnabled(false);

                premiumPreference = findPreference(getString(R.string.pref_title_premium_key));
                setPremiumBadgeTitle(premiumPreference, getString(R.string.premium_title), "Premium", badgeColor, Color.WHITE, 22f, 7, 29f);
                premiumPreference.setEnabled(false);

                // These four entries stay enabled but their titles are drawn at alpha 50; the monk
                // entry reuses the premium title string.
                final Preference deller = findPreference(getString(R.string.pref_title_transparent_key));
                setTitleWithAlpha(deller, getString(R.string.pref_title_transparent), 50);

                final Preference hider = findPreference(getString(R.string.pref_title_hide_key));
                setTitleWithAlpha(hider, getString(R.string.pref_title_hide), 50);

                final Preference remover = findPreference(getString(R.string.pref_title_notification_key));
                setTitleWithAlpha(remover, getString(R.string.pref_title_notification), 50);

                final Preference checker = findPreference(getString(R.string.pref_title_check_key));
                setTitleWithAlpha(checker, getString(R.string.pref_title_check), 50);

                final Preference monk = findPreference(getString(R.string.pref_title_monk_key));
                setTitleWithAlpha(monk, getString(R.string.premium_title), 50);

            }

        }

        /**
         * Alpha runs 0 to 255, so 50 gives white at about 20 percent opacity (50 / 255); the span
         * covers the whole title and replaces the existing title text.
         */
        private void setTitleWithAlpha(Preference preference, String title, int alpha) {
            int transparentColor = Color.argb(alpha, 255, 255, 255);
            SpannableString ss = new SpannableString(title);
            ForegroundColorSpan transparentSpan = new ForegroundColorSpan(transparentColor);
            ss.setSpan(transparentSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            preference.setTitle(ss);
        }

        private void setPremiumBadgeTitle(Preference preference, String title, String badgeLabel,
                                          int badgeColor, int badgeTextColor, float badgeRadiusDp,
                                          int badgePaddingDp, float badgeTextSizeDp) {
            // Two spaces separate title and badge, and only the badge label is spanned: History
            // plus two spaces is 9 characters, so in History  Premium the span covers indexes 9 to
            // 16.
            String mainTitle = title + "  ";
            String fullText = mainTitle + badgeLabel;

            SpannableString ss = new SpannableString(fullText);
            BadgeSpan badgeSpan = new BadgeSpan(
                    badgeColor,
                    badgeTextColor,
                    badgeRadiusDp,
                    badgePaddingDp,
                    badgeTextSizeDp
            );

            ss.setSpan(badgeSpan, mainTitle.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            preference.setTitle(ss);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0f);
        }

        // The fragment replaces the content view directly, so no layout file is set.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment is replaced on every resume, rebuilding the list so badges and dimmed
        // titles are reapplied from the current purchase state; on first start this follows the
        // replace in onCreate.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog field is static and set in SettingsFragment.onCreate, so this relies on a
        // fragment having been created first.
        if (SettingsFragment.progressDialog.isShowing()) {
            SettingsFragment.progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes and then goes through onBackPressed, so the restart check runs as it does
        // for Back.
        finish();
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen first; the restart then starts MainActivity in a new, cleared
        // task without a transition, so it is created again with the changed settings.
        super.onBackPressed();
        if (settingsChanged) {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainActivityIntent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Only these five keys mark the settings as changed; any other key is ignored.
        if (key.equals(getString(R.string.pref_title_transparent_key)) ||
                key.equals(getString(R.string.pref_title_hide_key)) ||
                key.equals(getString(R.string.pref_title_notification_key)) ||
                key.equals(getString(R.string.pref_title_check_key)) ||
                key.equals(getString(R.string.pref_title_monk_key)))
            settingsChanged = true;
    }
}
