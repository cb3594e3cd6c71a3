package adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import model.CountryItem;

public class CountryViewHolder extends RecyclerView.ViewHolder {
    public interface CountryClickListener {
        void onCountryClick(CountryViewHolder holder, CountryItem countryItem, int groupPosition, int countryPosition);
    }

    public CountryViewHolder(View view) {
        super(view);
    }
}
