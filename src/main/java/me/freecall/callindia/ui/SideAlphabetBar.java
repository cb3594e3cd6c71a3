/*
 * Draws a list of letters down the bar, giving each an equal share of the height, and turns touch
 * positions into slot indexes. onDraw and onTouchEvent use the same split, height divided by the
 * list size, so the letter drawn in a slot is the one reported for a touch there. The touched
 * field suppresses repeat reports while a finger stays in one slot and is reset on up or cancel.
 */
package me.freecall.callindia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of letters, one slot each over the bar's height. Touching or sliding over a slot
 * reports its letter once.
 */
public class SideAlphabetBar extends View {
    public interface AlphabetClickListener {
        void onAlphabetClick(int position, String item);
    }

    protected List<String> letters = new ArrayList<>();
    protected AlphabetClickListener listener;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // the slot last reported during this touch, -1 when none
    protected int touched = -1;

    public SideAlphabetBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12 sp is converted to pixels with scaledDensity, so the letter size follows the user's
        // font scale.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setAlphabetList(List<String> list) {
        letters = list;
        invalidate();
    }

    public void setOnAlphabetClickListener(AlphabetClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.isEmpty()) {
            return;
        }
        // For example, a height of 520 px with 26 letters gives slots of 20 px each.
        float slot = (float) getHeight() / letters.size();
        for (int i = 0; i < letters.size(); ++i) {
            // The baseline is the slot top plus (slot + text size) / 2, which roughly centres the
            // text by treating its size as the glyph height; with a 20 px slot and 12 px text, it
            // sits 16 px into the slot.
            canvas.drawText(letters.get(i), getWidth() / 2f, slot * i + (slot + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Resetting on up or cancel lets the next touch report a letter even if it is the same one
        // as before.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touched = -1;
            return true;
        }
        if (letters.isEmpty() || getHeight() == 0) {
            return true;
        }
        // For example, y = 250 with 26 letters and a height of 520 gives 250 × 26 / 520 = 12.5,
        // which truncates to index 12, the thirteenth letter.
        int index = (int) (event.getY() * letters.size() / getHeight());
        // The index is clamped because a finger sliding above or below the view gives a y outside
        // the view.
        index = Math.max(0, Math.min(letters.size() - 1, index));
        if (index != touched) {
            touched = index;
            if (listener != null) {
                listener.onAlphabetClick(index, letters.get(index));
            }
        }
        // Returning true for every event keeps the move events coming for the rest of the gesture.
        return true;
    }
}
