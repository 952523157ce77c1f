/*
 * Shows the current user's incoming contact requests. onCreateView stores the user id in the
 * static userId that LoadRequestsTask reads. It then builds a ContactRequestAdapter over
 * pendingRequests and posts the load, which refills that same list and notifies the adapter.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.contacts.model.ContactRequest;

public final class RequestListFragment extends Fragment {
	View rootView = null;
	ListView listView;
	ContactRequestAdapter adapter = null;
	ArrayList<ContactRequest> requests = null;
	ArrayList<ContactRequest> pendingRequests = new ArrayList<ContactRequest>();
	static String userId = "";
	private ArrayList<ContactRequest> requestCache = new ArrayList<ContactRequest>();
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.request_list, container, false);
		setHasOptionsMenu(true);
		try {
			// This is set before the load is posted, because LoadRequestsTask compares each sender
			// with it.
			userId = AccountStore.getInstance().getProfile().cashewId;
			listView = (ListView) rootView.findViewById(R.id.friendrequestedlist);
			adapter  = new ContactRequestAdapter(getActivity(), pendingRequests);
			listView.setAdapter(adapter);
			// A Handler created here posts to this thread's looper, so the load runs after
			// onCreateView returns and the list already has its adapter.
			new Handler().post(new LoadRequestsTask(this));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);
		// The home button closes the activity with RESULT_OK; every item, handled or not, is
		// reported as consumed by returning true.
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().setResult(getActivity().RESULT_OK);
				getActivity().finish();
				break;
		}
		return true;
	}
}
