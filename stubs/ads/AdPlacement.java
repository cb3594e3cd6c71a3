// Stand-in for the ad network SDK: its placement names.
package ads;

public class AdPlacement {
    public static final String DEFAULT_PLACEMENT = "Default";
    public static final String REWARDED = "Rewarded";
}
