package me.freecall.callindia.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;
import calllog.CallLogStore;

import net.whatscall.goodcall.R;

/**
 * The call tab: the current account's call log, one row per number and country. A row calls the
 * number again or deletes its calls.
 */
public class CallFragment extends Fragment implements CallRecordAdapter.RecordActionListener {
    public interface CallFragmentListener {
        void onCallRequested(String number, String countryCode, String countryName);
    }

    protected CallFragmentListener listener;
    protected CallRecordAdapter adapter;

    public void setListener(CallFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call, container, false);
        RecyclerView recordList = (RecyclerView) view.findViewById(R.id.call_record_list);
        recordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CallRecordAdapter(getActivity());
        adapter.setActionListener(this);
        recordList.setAdapter(adapter);
        reset();
        return view;
    }

    /**
     * Reloads the log of the current account. Before the view exists there is nothing to reload;
     * onCreateView loads it.
     */
    public void reset() {
        if (adapter != null) {
            adapter.setFilter(AccountManager.currentInstance().getUid());
        }
    }

    @Override
    public void onCallout(CallRecordAdapter adapter, View view, int position) {
        listener.onCallRequested(adapter.getNumber(position), adapter.getCountryCode(position),
                adapter.getRegion(position));
    }

    @Override
    public void onDelete(CallRecordAdapter adapter, View view, int position) {
        CallLogStore.getInstance().remove(AccountManager.currentInstance().getUid(),
                adapter.getNumber(position), adapter.getRegion(position));
        reset();
    }
}
