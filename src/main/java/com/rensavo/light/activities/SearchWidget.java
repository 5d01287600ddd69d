/*
 * Home screen widget whose background, when tapped, opens MainActivity with the start_and_search
 * extra set to true, clearing any activities above an existing MainActivity.
 */
package com.rensavo.light.activities;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.rensavo.light.R;

public class SearchWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Every widget gets an equal PendingIntent, since request code 1440 and the Intent match
        // for all; FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE is added only from
        // API 23, where it exists.
        for (int widgetId : appWidgetIds) {
            Intent activityIntent = new Intent(context, MainActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.putExtra("com.rensavo.light.start_and_search", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1440, activityIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
            );
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_search);
            views.setOnClickPendingIntent(R.id.widget_background, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    // Called when the first widget is created
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }


}
