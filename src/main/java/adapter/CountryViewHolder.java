package adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.CountryItem;

import net.whatscall.goodcall.R;

/**
 * A header row shows the group title; a country row its flag, name and code, and a mark when it is
 * the selected one. A tap on a country row goes to the click listener.
 */
public class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public interface CountryClickListener {
        void onCountryClick(CountryViewHolder holder, CountryItem countryItem, int groupPosition, int countryPosition);
    }

    protected TextView titleView;
    protected ImageView flagView;
    protected TextView codeView;
    protected View selectedMark;
    protected CountryItem item;
    protected CountryClickListener listener;

    public CountryViewHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.country_title);
        flagView = (ImageView) view.findViewById(R.id.country_flag);
        codeView = (TextView) view.findViewById(R.id.country_code);
        selectedMark = view.findViewById(R.id.country_selected);
    }

    public void bind(CountryItem item, CountryClickListener listener) {
        this.item = item;
        this.listener = listener;
        titleView.setText(item.title);
        if (item.country != null) {
            flagView.setImageBitmap(item.country.getFlag());
            codeView.setText("+" + item.country.code);
            selectedMark.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
            itemView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onCountryClick(this, item, item.groupPosition, item.countryPosition);
        }
    }
}
