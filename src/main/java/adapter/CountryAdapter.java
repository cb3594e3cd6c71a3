package adapter;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CountryAdapter extends RecyclerView.Adapter<CountryViewHolder> {
    public CountryAdapter(Activity activity) {
    }

    public void setCountries(String selectedName) {
    }

    public void setClickListener(CountryViewHolder.CountryClickListener listener) {
    }

    public int getPositionForGroup(int group) {
        return 0;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
