/*
 * Draws three digits side by side and animates them like slot reels. startAnimation posts the step
 * runnable. On each 50 ms frame, step moves every reel that has not reached its stop frame on by
 * one digit, snaps the others to their target, and reposts itself until no reel is rolling; it
 * then calls the observer. reset and release both cancel a pending step, and reset also zeroes the
 * shown digits. onDraw paints only the shown array.
 */
package me.freecall.callindia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three reels of digits. startAnimation rolls them and stops them one after another, left to
 * right, on the digits given to setDigits; the observer hears when the last one stops.
 */
public class ScrollNumberView extends View {
    public interface AnimationObserver {
        void onAnimationEnd();
    }

    protected static final long FRAME_MILLIS = 50;
    protected static final int FIRST_STOP_FRAMES = 20;
    protected static final int STOP_STEP_FRAMES = 8;

    protected AnimationObserver observer;
    /**
     * The target digits are read only once each reel reaches its stop frame, so setDigits still
     * takes effect for a reel that is rolling.
     */
    protected int[] digits = new int[3];
    protected int[] shown = new int[3];
    /**
     * Holds -1 while the view is idle; step increments it before testing, so the first frame is 1.
     */
    protected int frame = -1;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Handler handler = new Handler(Looper.getMainLooper());

    protected Runnable step = new Runnable() {
        @Override
        public void run() {
            frame++;
            boolean rolling = false;
            for (int i = 0; i < 3; i++) {
                // Reel i stops at frame 20 + 8i. Reel 0 rolls for frames 1 to 19 and lands at
                // frame 20, reel 1 at 28, and reel 2 at 36. At 50 ms a frame that is about 1.0 s,
                // 1.4 s and 1.8 s after the start.
                if (frame < FIRST_STOP_FRAMES + i * STOP_STEP_FRAMES) {
                    shown[i] = (shown[i] + 1) % 10;
                    rolling = true;
                } else {
                    // A reel that has stopped is set again on every later frame, so it stays on
                    // its target while the others keep rolling.
                    shown[i] = digits[i];
                }
            }
            invalidate();
            if (rolling) {
                handler.postDelayed(this, FRAME_MILLIS);
            } else {
                // The chain of posts ends here, so the observer is called once per run.
                frame = -1;
                if (observer != null) {
                    observer.onAnimationEnd();
                }
            }
        }
    };

    public ScrollNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAnimationObserver(AnimationObserver observer) {
        this.observer = observer;
    }

    /** Stops the reels and shows 000. */
    public void reset() {
        handler.removeCallbacks(step);
        frame = -1;
        shown = new int[3];
        invalidate();
    }

    public void setDigits(int[] digits) {
        this.digits = digits;
    }

    public void startAnimation() {
        // Removing the pending step first stops a second start from running two chains at once,
        // which would make the reels roll twice as fast.
        handler.removeCallbacks(step);
        frame = 0;
        handler.postDelayed(step, FRAME_MILLIS);
    }

    public void release() {
        handler.removeCallbacks(step);
        // With the observer cleared and the step cancelled, no end callback can fire after this
        // call.
        observer = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float reel = getWidth() / 3f;
        paint.setTextSize(getHeight() * 0.7f);
        // ascent is negative, so (height - ascent - descent) / 2 places the baseline with the
        // glyph box centred vertically.
        float baseline = (getHeight() - paint.ascent() - paint.descent()) / 2f;
        for (int i = 0; i < 3; i++) {
            canvas.drawText(String.valueOf(shown[i]), reel * i + reel / 2f, baseline, paint);
        }
    }
}
