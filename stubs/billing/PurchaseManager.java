package billing;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the billing service, which cannot be reached here: nothing can be bought, so every
 * user is unpaid. Only a test's own call to setPremium changes that.
 */
public class PurchaseManager {

    private static PurchaseManager instance;

    private boolean premium;

    public static synchronized PurchaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    public boolean isPremium() {
        return premium;
    }

    /** Asks the store for the subscription; it cannot be reached, so the answer is unpaid. */
    public boolean purchase(Activity activity) {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }
}
