package model;

import app.account.CountryList;

/**
 * A row of the country list: a group's header (country is null) or one country of the group.
 */
public class CountryItem {
    public String title;
    public CountryList.Country country;
    public int groupPosition;
    public int countryPosition;
    public boolean selected;

    public CountryItem(String title, CountryList.Country country, int groupPosition, int countryPosition) {
        this.title = title;
        this.country = country;
        this.groupPosition = groupPosition;
        this.countryPosition = countryPosition;
    }
}
