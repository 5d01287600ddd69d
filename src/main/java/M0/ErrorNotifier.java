package M0;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.rensavo.light.R;

import helpers.SearchManager;

/** Tells that a floating search found nothing: notification 205, silent when the volume is 0. */
public class ErrorNotifier {

    private final Context context;

    public ErrorNotifier(Context context) {
        this.context = context;
    }

    /** Posts the title on the channel, which is created first where the platform has channels. */
    public void show(String title, String channelId, String channelName) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND);
        if (SearchManager.getVolume(context) == 0) {
            builder.setNotificationSilent();
        }
        manager.notify(205, builder.build());
    }
}
