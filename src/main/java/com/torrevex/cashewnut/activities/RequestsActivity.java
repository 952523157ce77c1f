/*
 * Hosts RequestListFragment as the single page of a ViewPager, with the tab strip linked to the
 * pager but hidden. FragmentTabAdapter serves pages from two lists filled in step in onCreate: one
 * holds the fragments and the other holds the titles at the same index.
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
import com.torrevex.cashewnut.contacts.ui.RequestListFragment;

import java.util.ArrayList;
import java.util.List;

import net.torrevex.aqua.life.R;

public class RequestsActivity extends CashewnutActivity {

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

		// Turns off the app-wide LED flag while this screen is opened.
		CashewnutApplication.ledEnabled = false;

		viewPager = (ViewPager) findViewById(R.id.viewpager);

		FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());

		RequestListFragment requestsFragment = new RequestListFragment();
		String requestTabTitle = getString(R.string.requests);

		// Fragment and title go in at the same index; getPageTitle relies on the two lists staying
		// the same length.
		adapter.fragments.add(requestsFragment);
		adapter.titles.add(requestTabTitle);

		viewPager.setAdapter(adapter);

		Intent intent = getIntent();
		// Both reads use the same "selectedTab" extra and differ only in their defaults, so either
		// branch below selects the same value: 2 when the extra is absent, or the passed index.
		int defaultSelectedTabIndex = intent.getIntExtra("selectedTab", 2);
		int selectedTabIndex = intent.getIntExtra("selectedTab", 0);

		if (defaultSelectedTabIndex == 2) {
			viewPager.setCurrentItem(defaultSelectedTabIndex, true);
		} else {
			viewPager.setCurrentItem(selectedTabIndex, true);
		}

		// With a single page, ViewPager clamps any requested index, so 2 lands on page 0.
		viewPager.setCurrentItem(defaultSelectedTabIndex, true);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		// Hidden, yet still linked to the pager, so its titles stay in step with the adapter.
		tabLayout.setVisibility(View.GONE);
		tabLayout.setupWithViewPager(viewPager);

	}

	/**
	 * Adapter backed by two lists filled from outside; getItem and getPageTitle throw for any
	 * position beyond what was added.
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
