package me.freecall.callindia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class SideAlphabetBar extends View {
    public interface AlphabetClickListener {
        void onAlphabetClick(int position, String item);
    }

    public SideAlphabetBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlphabetList(List<String> list) {
    }

    public void setOnAlphabetClickListener(AlphabetClickListener listener) {
    }
}
