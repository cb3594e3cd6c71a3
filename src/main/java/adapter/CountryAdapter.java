/*
 * Flattens CountryList's groups into one row list for a RecyclerView, with each group's header
 * followed by its countries. It also records where every header sits, so a caller can jump to a
 * group. setCountries must run before any row shows, and it rebuilds the rows and header positions
 * together from CountryList.peekInstance(). A null country marks a header, and that choice picks
 * both the view type and the layout inflated. Binding hands each row and the stored click listener
 * to CountryViewHolder.
 */
package adapter;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.account.CountryList;
import model.CountryItem;

import net.whatscall.goodcall.R;

/**
 * The rows of CountryList's groups: each group's header, then its countries.
 */
public class CountryAdapter extends RecyclerView.Adapter<CountryViewHolder> {
    protected static final int TYPE_HEADER = 0;
    protected static final int TYPE_COUNTRY = 1;

    protected Activity activity;
    protected List<CountryItem> items = new ArrayList<>();
    /** The adapter position of each group's header. */
    protected List<Integer> groupPositions = new ArrayList<>();
    protected CountryViewHolder.CountryClickListener listener;

    public CountryAdapter(Activity activity) {
        this.activity = activity;
    }

    /** Builds the rows, marking the country of that name as selected. */
    public void setCountries(String selectedName) {
        // Both lists are cleared together so that group index g keeps matching the header stored
        // at groupPositions[g].
        items.clear();
        groupPositions.clear();
        CountryList countryList = CountryList.peekInstance();
        List<CountryList.CountryGroup> groups = countryList.getGroups();
        for (int g = 0; g < groups.size(); ++g) {
            CountryList.CountryGroup group = groups.get(g);
            // The header's position is the list size before it is added. For example, group 0 with
            // three countries puts its header at 0 and its countries at 1 to 3, so group 1's
            // header lands at 4.
            groupPositions.add(items.size());
            // A header carries no country and the country index -1, which getItemViewType relies
            // on.
            items.add(new CountryItem(group.getTitle(), null, g, -1));
            List<String> names = group.getCountryNames();
            for (int c = 0; c < names.size(); ++c) {
                CountryItem item = new CountryItem(names.get(c), countryList.getCountry(names.get(c)), g, c);
                // A null selectedName marks no row. A name listed in several groups is marked in
                // each of them.
                item.selected = names.get(c).equals(selectedName);
                items.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void setClickListener(CountryViewHolder.CountryClickListener listener) {
        this.listener = listener;
    }

    public int getPositionForGroup(int group) {
        // Throws IndexOutOfBoundsException for a group outside the range last built by
        // setCountries, including any group before the first call.
        return groupPositions.get(group);
    }

    @Override
    public int getItemViewType(int position) {
        // Any item whose country is null is shown with the header layout.
        return items.get(position).country == null ? TYPE_HEADER : TYPE_COUNTRY;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.country_group_item : R.layout.country_list_item;
        return new CountryViewHolder(activity.getLayoutInflater().inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
