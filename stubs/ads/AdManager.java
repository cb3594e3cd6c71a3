// Stand-in for the ad network SDK: a plain network that loads one ad per placement and shows it
// (no ad drawn), reporting how it ended. Loads and results arrive on the main looper.
package ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import admodel.AdResult;

import java.util.HashSet;
import java.util.Set;

/**
 * Each placement holds at most one loaded ad. A load takes LOAD_MILLIS; a shown ad is used up and
 * the next one for its placement loads once it ends. Every ad is a rewarded video (type 8) of
 * VIEW_MILLIS: watched to the end it is rewarded, closed early (close()) it is not.
 */
public class AdManager {
    static final long LOAD_MILLIS = 1000;
    static final long VIEW_MILLIS = 30 * 1000;
    static final int TYPE_REWARDED_VIDEO = 8;

    private static AdManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> loaded = new HashSet<String>();
    private final Set<String> loading = new HashSet<String>();
    private Showing showing;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /** Starts the network: it loads its own rewarded placement and the given one. */
    public void preloadAd(Activity activity, String placement, AdListener listener) {
        load(activity, AdPlacement.REWARDED, listener);
        load(activity, placement, listener);
    }

    public void trackEvent(Activity activity, String placement, AdListener listener) {
        load(activity, placement, listener);
    }

    public void prefetch(Activity activity, String placement, AdListener listener) {
        load(activity, placement, listener);
    }

    /** Loads an ad for the placement unless one is loaded or loading. */
    public synchronized void load(Activity activity, String placement, AdListener listener) {
        if (loaded.contains(placement) || !loading.add(placement)) {
            return;
        }
        final String name = placement;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (AdManager.this) {
                    loading.remove(name);
                    loaded.add(name);
                }
            }
        }, LOAD_MILLIS);
    }

    public synchronized boolean isLoaded(String placement) {
        return loaded.contains(placement);
    }

    public boolean isReady(String placement) {
        return isLoaded(placement);
    }

    public void showAd(Activity activity, String placement, AdListener listener) {
        show(activity, placement, listener);
    }

    public void display(Activity activity, String placement, AdListener listener) {
        show(activity, placement, listener);
    }

    /** Shows the placement's loaded ad; without one the listener hears an error at once. */
    public synchronized void show(Activity activity, String placement, AdListener listener) {
        if (showing != null || !loaded.remove(placement)) {
            if (listener != null) {
                listener.onAdError(null, 1, "No ad loaded for " + placement);
            }
            return;
        }
        showing = new Showing(placement, listener);
        handler.postDelayed(showing, VIEW_MILLIS);
    }

    /** The user closes the shown ad now: it ends unrewarded. */
    public void close() {
        Showing shown;
        synchronized (this) {
            shown = showing;
        }
        if (shown != null) {
            handler.removeCallbacks(shown);
            shown.end(false);
        }
    }

    private class Showing implements Runnable {
        final String placement;
        final AdListener listener;
        final long start = SystemClock.uptimeMillis();

        Showing(String placement, AdListener listener) {
            this.placement = placement;
            this.listener = listener;
        }

        @Override
        public void run() {
            end(true);
        }

        void end(boolean watched) {
            AdResult result = new AdResult(SystemClock.uptimeMillis() - start, false, watched, TYPE_REWARDED_VIDEO);
            synchronized (AdManager.this) {
                showing = null;
                load(null, placement, null);
            }
            if (listener != null) {
                listener.onAdResult(result);
            }
        }
    }
}
