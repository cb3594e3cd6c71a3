/*
 * Turns the call log entries that match a search filter into one RecyclerView row per country and
 * number. rebuildGroups queries CallLogStore and sorts the records into CallGroup objects, keyed
 * by country name and number, in order of first appearance. setFilter refreshes the view only when
 * rebuildGroups reports a change. Each row shows the group's display name and a time summary that
 * is built up as records are added. Its call and delete buttons report the row position to the
 * RecordActionListener, if one is set.
 */
package me.freecall.callindia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calllog.CallLogRecord;
import calllog.CallLogStore;

import util.DayUtils;

import me.freecall.callindia.CallIndiaApplication;

import net.whatscall.goodcall.R;

public class CallRecordAdapter extends RecyclerView.Adapter<CallRecordAdapter.CallRecordViewHolder> {
	/**
	 * Both buttons share one click handler, which tells them apart by view id.
	 */
	public class CallRecordViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		TextView numberView;
		TextView timeView;
		public CallRecordViewHolder(View v) {
			super(v);
			numberView = (TextView) v.findViewById(R.id.call_item_number);
			timeView = (TextView) v.findViewById(R.id.call_item_time);
			v.findViewById(R.id.btn_callout)
					.setOnClickListener(this);
			v.findViewById(R.id.delete).setOnClickListener(this);
		}
		/**
		 * The position is read at click time, so it matches the row as currently laid out. Clicks
		 * are ignored while no listener is set.
		 */
		public void onClick(final View view) {
			switch (view.getId()) {
			case R.id.btn_callout:
				if (listener != null) {
					listener.onCallout(CallRecordAdapter.this, view,
							getLayoutPosition());
				}
				return;
			case R.id.delete:
				if (listener != null) {
					listener.onDelete(CallRecordAdapter.this, view,
							getLayoutPosition());
				}
			}
			return;
		}
	}
	public interface RecordActionListener {

		public abstract void onCallout(CallRecordAdapter adapter, View view,
				int position);

		public abstract void onDelete(CallRecordAdapter adapter, View view, int position);
	}
	public class CallEntry {
		public int duration;
		public long time;
		public int endState;
		
		
		public CallEntry() {
		}
	}
	/**
	 * Holds all calls with one number within one country, plus the summary shown under it.
	 * lastTime holds the newest dial time seen so far.
	 */
	public class CallGroup {
		protected String summary;
		protected List<CallEntry> records;
		protected String number;
		protected String countryCode;
		protected String region;
		protected int state;
		protected long lastTime;
		
		public CallGroup(String number, String countryCode, String region) {
			this.number = number;
			this.countryCode = countryCode;
			this.region = region;
			this.records = new ArrayList<CallEntry>();
			this.state = 0;
			this.lastTime = 0;
		}
		
		/**
		 * Records with a different number are ignored. The duration is divided by 1000 with
		 * truncation, so 2500 becomes 2. The summary carries the duration or the not-connected
		 * text only while the group holds a single call; adding a second call resets it to the
		 * newest time alone.
		 */
		public void addRecord(CallLogRecord record) {
			if (record.number.equals(number)) {
				CallEntry entry = new CallEntry();
				entry.duration = record.duration / 1000;
				entry.time = record.dialTime;
				entry.endState = record.endState;
				if (records.size() == 1) {
					summary = DayUtils.formatTime(lastTime, context);
				}
				if (lastTime < entry.time) {
					lastTime = entry.time;
					// lastTime starts at 0, so for the first record this branch is reached
					// whenever its dial time is positive.
					if (records.size() == 0) {
						if (entry.duration == 0) {
							summary =  DayUtils.formatTime(lastTime, context) + "  "
									+ context.getString(R.string.call_not_connected);
						} else {
							summary =  DayUtils.formatTime(lastTime, context) + "  " + DayUtils.formatDuration(entry.duration, context);
						}
					} else {
						summary =  DayUtils.formatTime(lastTime, context);
					}
				}
				records.add(entry);
			}
		}

		/**
		 * Example: number 12345, country code 91 and three records, with country codes shown,
		 * gives "+91 12345 (3)". A single record gets no count.
		 */
		public String getDisplayName() {
			String display = number;
			if (CallIndiaApplication.showCountryCode()) {
				display = "+" + countryCode + " " + number;
			}
			if (records.size() == 1) {
				return display;
			}
			return display + " (" + records.size() + ")";
		}
		
		public String getSummary() {
			return summary;
		}
	}
	public Context context;
	protected List<CallGroup> groups;
	protected RecordActionListener listener;
	protected String filter = "";

	public CallRecordAdapter(Context context) {
		this.context = context;
		this.groups = new ArrayList<CallGroup>();
	}

	/**
	 * Positions at or beyond the group count return an empty string instead of throwing.
	 */
	public String getCountryCode(int position) {
		if (position < groups.size()) {
			return groups.get(position).countryCode;
		}
		return "";
	}

	public int getGroupCount() {
		return groups.size();
	}

	public int getItemCount() {
		return groups.size();
	}

	public String getNumber(int position) {
		if (position < groups.size()) {
			return groups.get(position).number;
		}
		return "";
	}

	public String getRegion(int position) {
		if (position < groups.size()) {
			return groups.get(position).region;
		}
		return "";
	}

	/**
	 * Counts the calls across all groups. rebuildGroups compares this total with the query size to
	 * detect added or removed records.
	 */
	public int getRecordCount() {
		int count = 0;
		for (int i = 0; i < groups.size(); i++) {
			count += groups.get(i).records.size();
		}
		return count;
	}

	public void setActionListener(RecordActionListener l) {
		this.listener = l;
	}

	public void setFilter(String filter) {
		if (rebuildGroups(filter)) {
			notifyDataSetChanged();
		}
	}

	public void onBindViewHolder(CallRecordViewHolder holder, int position) {
		CallGroup grp = groups.get(position);
		String name = grp.getDisplayName();
		// Hide the "0091" dialing prefix
		if (name.startsWith("0091")) {
			// When the country code is shown, the name starts with "+", so only bare numbers are
			// stripped here.
			name = name.substring(4);
		}
		holder.numberView.setText(name);
		holder.timeView.setText(grp.getSummary());
	}
	public CallRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new CallRecordViewHolder(LayoutInflater.from(parent.getContext()).inflate(
				R.layout.call_record_list_item, parent, false));
	}

	/**
	 * Returns whether the groups changed. An empty or null filter, or a null query result, clears
	 * the list and reports a change only if the list was non-empty. Otherwise the groups are
	 * rebuilt only when the filter text differs or the total record count no longer matches the
	 * query size. With the same filter and count, the existing groups are kept.
	 */
	public boolean rebuildGroups(String filter) {
		boolean changed = false;
		int size = groups.size();
		if (filter == null || filter.length() == 0) {
			this.filter = "";
			groups.clear();
			return size != 0;
		}
		List<CallLogRecord> records = CallLogStore.getInstance().query(filter);
		if (records == null) {
			this.filter = filter;
			groups.clear();
			return size != 0;
		}
		if (!this.filter.equals(filter) || getRecordCount() != records.size()) {
			this.filter = filter;
			groups.clear();
			// Maps each country-name and number key to its index in groups. Repeat calls join the
			// existing group, and groups keep the order of their first record in the query result.
			Map<String, Integer> index = new HashMap<String, Integer>();
			for (CallLogRecord rec : records) {
				String key = "" + rec.countryName + "_" + rec.number;
				if (index.containsKey(key)) {
					CallGroup grp = groups.get(index.get(key));
					grp.addRecord(rec);
				} else {
					CallGroup grp = new CallGroup(rec.number, rec.countryCode, rec.countryName);
					grp.addRecord(rec);
					groups.add(grp);
					index.put(key, groups.size() - 1);
				}
			}
			changed = true;
		} else {
			this.filter = filter;
		}
		return changed;
	}
}
