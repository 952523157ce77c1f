/*
 * Lists five fixed feature tips, each with a title, a description and an icon, in a vertical
 * RecyclerView under a toolbar with an up button. onCreate attaches TipsAdapter to an empty list
 * and then builds the tips one TipItem at a time, appending each to that same list.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.model.TipItem;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

public class TipsActivity extends CashewnutActivity {

	/**
	 * The list handed to TipsAdapter, so the order of the add calls below is the order the tips
	 * are listed.
	 */
	private ArrayList<TipItem> tips;

	private TipsAdapter tipsAdapter;

	private RecyclerView tipsList;

	private LinearLayoutManager layoutManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tips);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setHomeButtonEnabled(true);

		tipsList = (RecyclerView) findViewById(R.id.recyclerView);

		layoutManager = new LinearLayoutManager(this);

		tipsList.setLayoutManager(layoutManager);

		tips = new ArrayList<>();
		// The adapter is attached before the tips are appended; all five are added within onCreate
		// and no change notification follows.
		tipsAdapter = new TipsAdapter(tips);

		tipsList.setAdapter(tipsAdapter);

		// One variable is reused, but a new TipItem is created before each tip, so no entry
		// overwrites another.
		TipItem item = new TipItem();

		item.title = "Priority Indicator";
		item.description = "Message priority can be sent with defined priorities.";
		item.icon = getResources().getDrawable(R.drawable.priority_red);

		tips.add(item);

		item = new TipItem();
		item.title = "Auto Expiration";
		item.description =
				"Messages will be expired after the receiver read and the time set by the sender is elapsed.";
		item.icon = getResources().getDrawable(R.drawable.ic_schedule_black_24dp);

		tips.add(item);

		item = new TipItem();
		item.title = "Acknowledgment";
		item.description = "Messages can't be read unless the recipient acknowledge.";
		item.icon = getResources().getDrawable(R.drawable.ic_lock_black_24dp);

		tips.add(item);

		item = new TipItem();
		item.title = "Forward restricted";
		item.description = "Can't forward or copy the message";
		item.icon = getResources().getDrawable(R.drawable.ic_restricted_red_24dp);

		tips.add(item);

		item = new TipItem();
		item.title = "Auto response";
		item.description = "Custom text message to inform the receiver unavailability.";
		item.icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);

		tips.add(item);

	}

	/**
	 * Up finishes with RESULT_OK; the method returns true for every item, handled or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

			case android.R.id.home:
				setResult(Activity.RESULT_OK);
				finish();

				break;

		}
		return true;
	}
}
