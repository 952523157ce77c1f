package com.torrevex.cashewnut.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torrevex.cashewnut.account.ItemListController;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.Logger;

import net.torrevex.aqua.life.R;

/**
 * The stored groups, with groups learned from the server added as they arrive. A tap opens the
 * group's conversation, passing on any shared or forwarded content; the button creates a group.
 */
public class GroupsFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, EventBus.Listener {
	static String TAG = "GroupsFragment";
	ItemListController controller;
	String ownCashewId = "";

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View rootView = inflater.inflate(R.layout.contact_fragment_list, container, false);
		rootView.findViewById(R.id.fab).setOnClickListener(this);
		controller = new ItemListController(getActivity());
		ListView listView = (ListView) rootView.findViewById(R.id.list);
		listView.setAdapter(controller.adapter);
		listView.setOnItemClickListener(this);
		try {
			ownCashewId = AccountStore.getInstance().getAccount().cashewId;
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
		EventBus.getInstance().register(this, EventBus.GROUP_UPDATED);
		return rootView;
	}

	@Override
	public final void onResume() {
		super.onResume();
		try {
			controller.load(GroupDao.getInstance().getGroups());
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
	}

	@Override
	public final void onDestroyView() {
		EventBus.getInstance().unregister(this, EventBus.GROUP_UPDATED);
		super.onDestroyView();
	}

	@Override
	public final void onEvent(int eventId, Object... args) {
		// Only a GroupInfo payload adds a row; a group already listed is left as it is.
		if (args.length > 0 && args[0] instanceof GroupInfo) {
			controller.add((GroupInfo) args[0]);
		}
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(getActivity(), GroupCreateActivity.class);
		intent.putExtra("status", 1);
		startActivity(intent);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GroupInfo group = controller.items.get(position);
		// A group the server has not confirmed yet has no conversation.
		if (group.groupId == null || group.groupId.equals("")) {
			return;
		}
		Intent source = getActivity().getIntent();
		Intent intent = new Intent(getActivity(), ConversationViewActivity.class);
		intent.putExtra("from", ownCashewId);
		intent.putExtra("to", "");
		intent.putExtra("threadId", group.groupId);
		intent.putExtra("groupId", group.groupId);
		intent.putExtra("filePath", source.getStringExtra("filePath"));
		intent.putExtra("mimeType", source.getStringExtra("mimeType"));
		intent.putExtra("forwarded_message", source.getStringExtra("forwarded_message"));
		intent.putExtra("forwarded_attchment", source.getStringExtra("forwarded_attchment"));
		startActivity(intent);
		// The picker closes once a group is chosen; the main tabs stay.
		if (getActivity() instanceof ContactTabsActivity) {
			getActivity().finish();
		}
	}
}
