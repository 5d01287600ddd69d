/*
 * Shows a small confirm-or-cancel screen tinted with the app's accent color. On Android 13 and
 * later it first asks for the notification permission, either through the system prompt or, when a
 * rationale is due, through a dialog whose OK button opens the app's notification settings.
 * Confirm starts SearchService as a foreground service and then finishes the task's activities.
 * Cancel closes only this screen.
 */
package com.rensavo.light.activities;

import utils.IconResolver;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.rensavo.light.R;
import com.rensavo.light.service.SearchService;

public class FloatingActivity extends AppCompatActivity {

    /**
     * Runs only on API 33 and later, where POST_NOTIFICATIONS is a runtime permission, and does
     * nothing once it is granted. If the system reports that a rationale should be shown, the
     * dialog explains the need instead of prompting again.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationPermissionDialog();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            1768);
                }
            }
        }
    }

    private void showNotificationPermissionDialog() {
        // A white accent is swapped for black, so the icon tint and the OK button text are never
        // white.
        int tintColor = IconResolver.getAccentColor(getBaseContext());
        if (tintColor == Color.WHITE) {
            tintColor = Color.BLACK;
        } else {
            tintColor = IconResolver.getAccentColor(getBaseContext());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(FloatingActivity.this);
        builder.setTitle("NOTIFICATION PERMISSION");
        Drawable drawable = ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_notification);
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapDrawable, tintColor);
        builder.setIcon(drawable);
        builder.setMessage("Needs notification permission");
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is only reached from requestNotificationPermission's API 33 branch,
                // so this API 26 check always passes there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                    dialog.cancel();
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton only returns the button after show() has built the dialog's views, so the text
        // color has to be set after show.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(tintColor);
    }

    public void startSearchService(){
        Intent searchService = new Intent(FloatingActivity.this, SearchService.class);
        // On API 26 and later a service started this way must call startForeground soon after it
        // starts, or the system stops it.
        ContextCompat.startForegroundService(FloatingActivity.this, searchService);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floating);

        // The permission prompt is asynchronous, so the layout below is still wired up while it is
        // pending.
        requestNotificationPermission();

        // Kept as a named reference because inside the anonymous listeners 'this' means the
        // listener, not the activity.
        FloatingActivity floatingActivity = this;
        ((TextView)findViewById(R.id.permissionDialogTitle)).
                setTextColor(IconResolver.getAccentColor(getBaseContext()));
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActivity.finish();
            }
        });
        Button confirm = (Button) findViewById(R.id.confirm);
        // SRC_IN replaces the button backgrounds' colors with the accent while keeping their shape
        // and transparency.
        cancel.getBackground().setColorFilter(IconResolver.getAccentColor(getBaseContext()), PorterDuff.Mode.SRC_IN);
        confirm.getBackground().setColorFilter(IconResolver.getAccentColor(getBaseContext()), PorterDuff.Mode.SRC_IN);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActivity.startSearchService();
                // finishAffinity closes this activity and those below it with the same affinity,
                // so the task leaves the screen once the service is started.
                floatingActivity.finishAffinity();
            }
        });
    }
}
