package me.freecall.callindia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ScrollNumberView extends View {
    public interface AnimationObserver {
        void onAnimationEnd();
    }

    public ScrollNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationObserver(AnimationObserver observer) {
    }

    public void reset() {
    }

    public void setDigits(int[] digits) {
    }

    public void startAnimation() {
    }

    public void release() {
    }
}
