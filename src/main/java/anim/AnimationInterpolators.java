package anim;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * The dialpad slides in slowing down and out speeding up.
 */
public class AnimationInterpolators {
    public static final Interpolator slideIn = new DecelerateInterpolator();
    public static final Interpolator slideOut = new AccelerateInterpolator();
}
