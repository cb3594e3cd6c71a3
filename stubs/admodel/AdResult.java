// Stand-in for the ad network SDK: how a shown ad ended.
package admodel;

public class AdResult {
    protected final long duration;
    protected final boolean clicked;
    protected final boolean rewarded;
    protected final int adType;

    public AdResult(long duration, boolean clicked, boolean rewarded, int adType) {
        this.duration = duration;
        this.clicked = clicked;
        this.rewarded = rewarded;
        this.adType = adType;
    }

    /** How long the ad was on screen, in milliseconds. */
    public long getDuration() {
        return duration;
    }

    public boolean isClicked() {
        return clicked;
    }

    public boolean isRewarded() {
        return rewarded;
    }

    public int getAdType() {
        return adType;
    }
}
