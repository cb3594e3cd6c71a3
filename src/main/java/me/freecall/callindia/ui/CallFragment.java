package me.freecall.callindia.ui;

import android.app.Fragment;

public class CallFragment extends Fragment {
    public interface CallFragmentListener {
        void onCallRequested(String number, String countryCode, String countryName);
    }

    protected CallFragmentListener listener;

    public void setListener(CallFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle state) {
        return new android.widget.FrameLayout(inflater.getContext());
    }

    public void reset() {
    }
}
