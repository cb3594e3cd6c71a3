/*
 * Loads the country list from the JSON asset "country_list" and offers it as titled groups for
 * pickers, plus a lookup from name to country. load reads the asset, parses the "commons" names
 * and the "all" entries, then builds the groups. A recommended group of common names comes first
 * when there are any, followed by one group for each first letter of the sorted full list. Before
 * load runs, the group list is empty. Each further load call appends to all the lists again.
 */
package app.account;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.whatscall.goodcall.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryList {
	protected Context context;
	protected static CountryList instance;
	protected List<CountryGroup> groups;

	public class Country {
		public String code;
		public String name;
		public String flagPath;

		/**
		 * Decodes the flag from "flag/" plus flagPath on first use and caches it in flagBitmap. A
		 * null result is not cached, so the decode is tried again on the next call.
		 */
		public Bitmap getFlag() {
			if (flagBitmap == null) {
				flagBitmap = util.BitmapUtils.loadBitmap(context, "flag/" + flagPath);
			}
			return flagBitmap;
		}

		protected Bitmap flagBitmap;

		public Country(String code, String name, String flag) {
			this.code = code;
			this.name = name;
			this.flagPath = flag;
		}
	}

	public class CountryGroup {
		public String title;
		public List<String> countryNames;

		public CountryGroup(String title) {
			this.title = title;
			countryNames = new ArrayList<String>();
		}

		public CountryGroup(char letter) {
			this(String.valueOf(letter));
		}

		public void addCountry(String country) {
			countryNames.add(country);
		}

		public String getCountryNameAt(int index) {
			if (index < countryNames.size()) {
				return countryNames.get(index);
			}
			return null;
		}

		public List<String> getCountryNames() {
			return countryNames;
		}

		public String getTitle() {
			return title;
		}

		public boolean matchesLetter(char letter) {
			String text = String.valueOf(letter);
			return this.title.equals(text);
		}
	}

	protected List<String> commonNames;
	protected List<String> allNames;
	/**
	 * Keyed by country name. A name listed twice in "all" keeps only its last entry here, but
	 * appears twice in allNames.
	 */
	protected Map<String, Country> countryMap;

	protected CountryList(Context context) {
		this.context = context;
		commonNames = new ArrayList<String>();
		allNames = new ArrayList<String>();
		countryMap = new HashMap<String, Country>();
		groups = new ArrayList<CountryGroup>();
	}

	/**
	 * Returns "" for an unknown name or before load has run.
	 */
	public String getCountryCode(String countryName) {
		Country country = countryMap.get(countryName);
		if (country != null) {
			return country.code;
		}
		return "";
	}

	protected String readCountryList() {
		StringBuilder sb = new StringBuilder();
		AssetManager assets = context.getAssets();
		// Lines are joined without separators, which JSON parsing tolerates. On an IOException the
		// partial text is discarded, so load gets an empty string and parses nothing.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(assets.open("country_list")))) {
			String line = null;
			while (true) {
				line = br.readLine();
				if (line == null)
					break;
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			sb.delete(0, sb.length());
		}
		return sb.toString().trim();
	}

	protected void parseAllCountries(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				JSONArray all = jsonObject.getJSONArray("all");
				// A missing key makes getJSONArray or getString throw, which ends the loop early.
				// Entries parsed before the failure are kept, and allNames is still sorted.
				for (int i = 0; i < all.length(); i++) {
					JSONObject cty = all.getJSONObject(i);
					String code = cty.getString("ccode");
					String name = cty.getString("cname");
					String flag = cty.getString("cflag");
					Country country = new Country(code, name, flag);
					countryMap.put(name, country);
					allNames.add(name);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Sorting places names with the same first character next to each other, which
			// buildGroups relies on.
			Collections.sort(allNames);
		}
	}

	protected void parseCommonCountries(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				JSONArray commons = jsonObject.getJSONArray("commons");
				for (int i = 0; i < commons.length(); i++) {
					JSONObject cty = commons.getJSONObject(i);
					String name = cty.getString("cname");
					commonNames.add(name);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void load() {
		String jsonStr = readCountryList();
		if (jsonStr.length() > 0) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonStr);
				// Common names are parsed first and kept in file order, without sorting.
				parseCommonCountries(jsonObject);
				parseAllCountries(jsonObject);
				buildGroups();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void buildGroups() {
		if (commonNames != null && commonNames.size() > 0) {
			String title = context.getResources().getString(R.string.country_recommended);
			CountryGroup group = new CountryGroup(title);
			for (String country : commonNames) {
				group.addCountry(country);
			}
			groups.add(group);
		}

		// This '\0' group is never added to groups. It matches no real name, so the first name
		// always opens a new group. For example, sorted names Albania, Algeria and Brazil give a
		// group "A" with two names and a group "B" with one. Every name must be non-empty, or
		// charAt(0) throws.
		CountryGroup group = new CountryGroup('\0');
		for (String name : allNames) {
			char letter = name.charAt(0);
			if (group.matchesLetter(letter)) {
				group.addCountry(name);
			} else {
				group = new CountryGroup(letter);
				group.addCountry(name);
				groups.add(group);
			}
		}
	}

	/**
	 * Section 0 is the recommended group only when common names exist. Otherwise section 0 is the
	 * first letter group.
	 */
	public CountryGroup getGroup(int index) {
		return groups.get(index);
	}
	
	public List<CountryGroup> getGroups() {
		return groups;
	}

	public Country getCountry(String name) {
		return countryMap.get(name);
	}

	public static CountryList getInstance(Context context) {
		if (instance == null) {
			instance = new CountryList(context);
		}
		return instance;
	}

	public static CountryList peekInstance() {
		return instance;
	}

	public List<String> getGroupNames(int section) {
		CountryGroup group = groups.get(section);
		return group.getCountryNames();
	}

	/**
	 * An index past the end of the group returns null. A section out of range throws
	 * IndexOutOfBoundsException.
	 */
	public String getCountryNameAt(int section, int index) {
		CountryGroup group = groups.get(section);
		return group.getCountryNameAt(index);
	}
}
