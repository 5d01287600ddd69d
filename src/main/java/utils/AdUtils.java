package utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import billing.PurchaseManager;

/** Loads the banners, which paid users never see. */
public class AdUtils {

    public static void loadBanner(AdView adView, Activity activity) {
        adView.setAdSize(getAdSize(activity));
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** True when an ad of this kind ("banner", "interstitial") is not to be shown: the user paid. */
    public static boolean shouldHide(Context context, String kind) {
        return PurchaseManager.getInstance(context).isPremium();
    }

    /** A banner as wide as the screen, in dp. */
    public static AdSize getAdSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new AdSize((int) (metrics.widthPixels / metrics.density), 50);
    }
}
