/*
 * Hosts a tabbed invite screen with phone and email fragments in a view pager under a toolbar with
 * an up arrow. When a network is available, it also starts a ContactUploadThread. setupViewPager
 * fills a FragmentsAdapter whose two parallel lists give each page and its tab title.
 * setupWithViewPager then builds one tab per page from those titles.
 */
package com.torrevex.cashewnut.contacts.ui;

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

public class InviteFriendsTabs extends CashewnutActivity {

    /**
     *  ==================================================
     *  Global references
     *  ==================================================
     */

    private TabLayout tabLayout;
    private Toolbar toolbar;
    private ViewPager viewPager;

    /**
     *  ==================================================
     *  Activity flow
     *  ==================================================
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_friend_tab);
        /**
         * Build the UI layout
         */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar below returns the bar backed by this toolbar, so this call must come
        // first.
        setSupportActionBar(toolbar);

        // Enabling Back navigation on Action Bar icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager, which reads its page count and titles
        // to create the tabs.
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        if (CashewnutApplication.isNetworkAvailable()) {
            // Runs only when a network is available and receives this activity; with no network,
            // nothing is uploaded on this open.
            ContactUploadThread cut = new ContactUploadThread(this);
            cut.start();
        }
        
    }

    /**
     *  ==================================================
     *  View pager setup
     *  ==================================================
     */

    private void setupViewPager(ViewPager viewPager) {
        FragmentsAdapter adapter = new FragmentsAdapter(getSupportFragmentManager());
        // Insertion order sets tab order: phone at position 0, email at position 1.
        adapter.addFragment(new InvitePhoneFragment(), getString(R.string.invite_phone));
        adapter.addFragment(new InviteEmailFragment(), getString(R.string.invite_email));
        viewPager.setAdapter(adapter);
    }

    /**
     * addFragment fills the fragments and titles lists together, so index i gives a page and its
     * title.
     */
    final class FragmentsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public FragmentsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public final void addFragment(Fragment t, String key) {
            fragments.add(t);
            titles.add(key);
        }

        @Override
        public final Fragment getItem(int i) {
            // FragmentPagerAdapter calls getItem only for a position with no fragment yet in the
            // manager, and then gets back the instance built in setupViewPager.
            return fragments.get(i);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
