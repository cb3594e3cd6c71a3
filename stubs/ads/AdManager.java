// Stand-in for the ad network SDK (compile-level; completed with the score tab).
package ads;

import android.app.Activity;

public class AdManager {
    private static AdManager instance;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void preloadAd(Activity activity, String placement, AdListener listener) {
    }

    public void trackEvent(Activity activity, String placement, AdListener listener) {
    }

    public void showAd(Activity activity, String placement, AdListener listener) {
    }

    public boolean isLoaded(String placement) {
        return false;
    }

    public boolean isReady(String placement) {
        return false;
    }

    public void load(Activity activity, String placement, AdListener listener) {
    }

    public void prefetch(Activity activity, String placement, AdListener listener) {
    }

    public void show(Activity activity, String placement, AdListener listener) {
    }

    public void display(Activity activity, String placement, AdListener listener) {
    }
}
