/*
 * Handles broadcasts that end floating search. Any broadcast with an action clears MainActivity's
 * two static search flags. The stop action also stops SearchService and unchecks the main screen
 * switch.
 */
package com.rensavo.light.service;

import M0.SearchIntents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import com.rensavo.light.activities.MainActivity;

public class SearchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            MainActivity.searchInProgress = false;
            MainActivity.startAndSearch = false;
            if (intent.getAction().equals(SearchIntents.ACTION_STOP)) {
                Intent serviceIntent = new Intent(context, SearchService.class);
                context.stopService(serviceIntent);
                SwitchCompat switchCompat = MainActivity.searchSwitch;
                // The static switch field may be null, so only an existing switch is unchecked.
                if (switchCompat != null) {
                    switchCompat.setChecked(false);
                }
            }
        }
    }
}
