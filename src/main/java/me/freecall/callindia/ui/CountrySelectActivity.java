/*
 * Shows a grouped country list and stores the tapped country in CallSettings, then closes. When
 * launched with the "set_phone" extra set to true, the choice is saved as the special country;
 * otherwise it is saved as the country name. A side alphabet bar lists the title of every group
 * after the first, and tapping a letter scrolls the list to that group.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.account.CallSettings;
import app.account.CountryList;
import adapter.CountryAdapter;
import adapter.CountryViewHolder;
import model.CountryItem;

import net.whatscall.goodcall.R;

public class CountrySelectActivity extends AppCompatActivity implements CountryViewHolder.CountryClickListener, SideAlphabetBar.AlphabetClickListener {
    /**
     * Read from the "set_phone" extra; it decides which CallSettings key the tapped country is
     * written to.
     */
    protected boolean fromSetPhone = false;

    protected RecyclerView countryList;
    protected CountryAdapter countryAdapter;
    protected SideAlphabetBar alphabetBar;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_country_select);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        countryList = (RecyclerView) findViewById(R.id.country_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        countryList.setLayoutManager(layoutManager);
        countryList.setHasFixedSize(true);
        countryAdapter = new CountryAdapter(this);
        // The adapter gets the country name currently stored in settings.
        countryAdapter.setCountries(CallSettings.peekInstance().getCountryName());
        countryAdapter.setClickListener(this);
        countryList.setAdapter(countryAdapter);

        fromSetPhone = getIntent().getBooleanExtra("set_phone", false);

        setupAlphabetBar();
    }

    @Override
    public void onCountryClick(CountryViewHolder holder, CountryItem countryItem, int groupPosition, int countryPosition) {
        // The name is looked up in CountryList by group and position, not taken from countryItem.
        String countryName = CountryList.peekInstance().getCountryNameAt(groupPosition, countryPosition);
        // A null or empty name saves nothing, but the screen still closes.
        if (countryName != null && countryName.length() > 0) {
            if (fromSetPhone) {
                CallSettings.peekInstance()
                        .putSpecialCountry(countryName)
                        .commit();
            } else {
                CallSettings.peekInstance()
                        .putCountryName(countryName)
                        .commit();
            }
        }
        finish();
    }

    protected void setupAlphabetBar() {
        alphabetBar = (SideAlphabetBar) findViewById(R.id.side_alphabet_bar);
        List<CountryList.CountryGroup> groups = CountryList.peekInstance().getGroups();
        // Bar index i holds group i + 1, because the first group is left out.
        List<String> titles = new ArrayList<>();
        // Skip the first group
        for (int i = 1; i < groups.size(); ++i) {
            titles.add(groups.get(i).getTitle());
        }
        // With only one group, the bar gets no letters and no click listener.
        if (titles.size() > 0) {
            alphabetBar.setAlphabetList(titles);
            alphabetBar.setOnAlphabetClickListener(this);
        }
    }

    @Override
    public void onAlphabetClick(int position, String item) {
        LinearLayoutManager llm = (LinearLayoutManager) countryList.getLayoutManager();
        // Adding 1 undoes the skipped first group, so bar letter 0 scrolls to the top of group 1.
        llm.scrollToPositionWithOffset(countryAdapter.getPositionForGroup(position + 1), 0);
    }
}
