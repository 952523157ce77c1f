/*
 * Shows InviteContactsFragment as the only page of a ViewPager, under the "suggestions" title,
 * with the tab strip linked but hidden. The inner FragmentTabAdapter returns fragments and titles
 * from two lists that onCreate fills side by side, so each position indexes both of them.
 */
package com.torrevex.cashewnut.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.ui.InviteContactsFragment;

import java.util.ArrayList;
import java.util.List;

import net.torrevex.aqua.life.R;

public class SuggestionsActivity extends CashewnutActivity {
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.find_friend_tab);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Get a support ActionBar corresponding to this toolbar

		getSupportActionBar().setHomeButtonEnabled(true);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Clears the shared LED flag in the application class on entry to this screen.
		CashewnutApplication.ledEnabled = false;

		viewPager = (ViewPager) findViewById(R.id.viewpager);

		FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());

		InviteContactsFragment inviteContactsFragment = new InviteContactsFragment();
		String suggestionsTabTItle = getString(R.string.suggestions);

		// The fragment and its title must be added together so both lists keep matching indexes.
		adapter.fragments.add(inviteContactsFragment);
		adapter.titles.add(suggestionsTabTItle);

		viewPager.setAdapter(adapter);

		Intent intent = getIntent();
		// The same extra read with defaults 2 and 0; when it is absent both branches pick 2,
		// otherwise both pick the passed value.
		int defaultSelectedTabIndex = intent.getIntExtra("selectedTab", 2);
		int selectedTabIndex = intent.getIntExtra("selectedTab", 0);

		if (defaultSelectedTabIndex == 2) {
			viewPager.setCurrentItem(defaultSelectedTabIndex, true);
		} else {
			viewPager.setCurrentItem(selectedTabIndex, true);
		}

		// Selects the index again; ViewPager clamps it to the last page, which here is page 0.
		viewPager.setCurrentItem(defaultSelectedTabIndex, true);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		// The strip is hidden but still set up, so titles come from the adapter if it is ever
		// shown.
		tabLayout.setVisibility(View.GONE);
		tabLayout.setupWithViewPager(viewPager);

	}

	/**
	 * Pages and titles live in parallel lists; a position past their size throws from get.
	 */
	final class FragmentTabAdapter extends FragmentPagerAdapter {

		final List<Fragment> fragments = new ArrayList<Fragment>();
		final List<String> titles = new ArrayList<String>();

		public FragmentTabAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

	}
}
