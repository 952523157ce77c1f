/*
 * Hosts the contacts and groups screens as swipeable tabs under a toolbar. onCreate adds both
 * fragments to a pager adapter, gives the adapter to the ViewPager, and links the TabLayout so
 * each tab takes its label from the adapter's page titles.
 */
package com.torrevex.cashewnut.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;

import java.util.ArrayList;
import java.util.List;

import net.torrevex.aqua.life.R;

public class ContactTabsActivity extends CashewnutActivity
{
	private Toolbar toolbar;
	private TabLayout tabLayout;
	private ViewPager viewPager;

	/** Called when the activity is first created. */
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.contact_tabs );

		toolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		// Sets the app-wide ledEnabled flag each time this screen is created.
		CashewnutApplication.ledEnabled = true;

		viewPager = (ViewPager) findViewById( R.id.viewpager );
		final TabsAdapter adapter = new TabsAdapter( getSupportFragmentManager() );
		// Pages appear in the order added, so Contacts is tab 0 and Groups is tab 1.
		adapter.addFragment( new ContactsFragment(), getString( R.string.contacts ) );
		adapter.addFragment( new GroupsFragment(), "Groups" );

		viewPager.setAdapter( adapter );
		tabLayout = (TabLayout) findViewById( R.id.tabs );
		// Builds one tab per page and labels it with getPageTitle.
		tabLayout.setupWithViewPager( viewPager );

	}

	/**
	 * Keeps fragments and titles in two parallel lists that addFragment fills together, so a
	 * position refers to the same page in both. Pages are meant to be added before the adapter is
	 * set; later additions would need notifyDataSetChanged.
	 */
	final class TabsAdapter extends FragmentPagerAdapter
	{
		private final List<Fragment> fragments
			= new ArrayList<Fragment>();
		private final List<String> titles
			= new ArrayList<String>();

		public TabsAdapter( final FragmentManager fm )
		{
			super( fm );
		}

		public final void addFragment( final Fragment fragment, final String title )
		{
			fragments.add( fragment );
			titles.add( title );
		}

		@Override public final int getCount()
		{
			return fragments.size();
		}

		@Override public final Fragment getItem( final int position )
		{
			return fragments.get( position );
		}

		@Override public final CharSequence getPageTitle( final int position )
		{
			return titles.get( position );
		}
	}

}
