package com.torrevex.cashewnut.fragments;

import com.torrevex.cashewnut.activities.GroupsFragment;

/**
 * People tab of the main screen: the group list.
 */
public final class PeopleFragment extends GroupsFragment {
}
