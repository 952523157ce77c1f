package com.torrevex.cashewnut.account;

import android.app.Activity;

import com.torrevex.cashewnut.adapter.GroupFragmentAdapter;
import com.torrevex.cashewnut.model.GroupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The group list's rows: items in name order behind the adapter, and keyedItems, the same groups
 * under their local id (the key GroupDao.getGroup takes). Changes reach the rows on the UI thread.
 */
public final class ItemListController {
    static String LOG_TAG = "ItemListController";
    final Activity activity;
    public final ArrayList<GroupInfo> items = new ArrayList<GroupInfo>();
    public final HashMap<String, GroupInfo> keyedItems = new HashMap<String, GroupInfo>();
    public final GroupFragmentAdapter adapter;

    public ItemListController(Activity activity) {
        this.activity = activity;
        this.adapter = new GroupFragmentAdapter(activity, items);
    }

    /**
     * Replaces the rows; call it on the UI thread.
     */
    public final void load(List<GroupInfo> groups) {
        items.clear();
        keyedItems.clear();
        for (GroupInfo group : groups) {
            items.add(group);
            keyedItems.put(String.valueOf(group.id), group);
        }
        new ItemSorter(items).run();
        adapter.notifyDataSetChanged();
    }

    public final void add(GroupInfo group) {
        if (keyedItems.put(String.valueOf(group.id), group) == null) {
            activity.runOnUiThread(new AddItemTask(this, group));
        }
    }
}
