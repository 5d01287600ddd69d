package tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Play services task that the remote config fetch returns. It is complete at
 * once, and tells its listeners so on the main looper.
 */
public class RemoteTask {

    public interface CompleteListener {
        void onComplete(RemoteTask task);
    }

    public RemoteTask addCompleteListener(Activity activity, CompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
