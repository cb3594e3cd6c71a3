// Stand-in for the dialer's dialpad: a digits field, a key for each digit, a dial button that hands
// the digits to the listener and a close key that asks the listener to hide the dialpad. Its views
// are built in code.
package com.android.dialer.dialpad;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class DialpadFragment extends Fragment implements View.OnClickListener {
    /** Hears the number to dial. */
    public interface DialListener {
        void onDialRequested(String number);
    }

    /** Asked to hide the dialpad; true when it did. */
    public interface HideListener {
        boolean onHideRequested();
    }

    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};

    private DialListener dialListener;
    private HideListener hideListener;
    private boolean animate;
    private EditText digits;

    public <T extends DialListener & HideListener> void setListener(T listener) {
        dialListener = listener;
        hideListener = listener;
    }

    /** Whether the dialpad slides in when it is shown. */
    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public boolean getAnimate() {
        return animate;
    }

    /** Moves the dialpad down by this fraction of its height; 0 shows it whole. */
    public void setYFraction(float fraction) {
        View view = getView();
        if (view != null) {
            view.setTranslationY(fraction * view.getHeight());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        Context context = inflater.getContext();
        LinearLayout pad = new LinearLayout(context);
        pad.setOrientation(LinearLayout.VERTICAL);
        pad.setBackgroundColor(Color.WHITE);
        // touches stay on the dialpad, not on the screen below it
        pad.setClickable(true);

        digits = new EditText(context);
        digits.setInputType(InputType.TYPE_CLASS_PHONE);
        digits.setTag("digits");
        pad.addView(digits);

        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; ++i) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                pad.addView(row);
            }
            row.addView(key(context, KEYS[i], KEYS[i]));
        }
        row = new LinearLayout(context);
        row.addView(key(context, "Close", "close"));
        row.addView(key(context, "Dial", "dial"));
        pad.addView(row);
        return pad;
    }

    private Button key(Context context, String text, String tag) {
        Button button = new Button(context);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(this);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    public void onClick(View view) {
        String tag = (String) view.getTag();
        if (tag.equals("dial")) {
            String number = digits.getText().toString();
            digits.setText("");
            dialListener.onDialRequested(number);
        } else if (tag.equals("close")) {
            hideListener.onHideRequested();
        } else {
            digits.append(tag);
        }
    }
}
