// Stand-in for the ad network SDK: hears how a shown ad ended.
package ads;

import admodel.AdResult;

public abstract class AdListener {
    public abstract void onAdResult(AdResult result);

    public void onAdError(AdResult result, int errorCode, String errorMessage) {
    }
}
