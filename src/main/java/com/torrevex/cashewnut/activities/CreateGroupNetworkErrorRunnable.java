package com.torrevex.cashewnut.activities;

/** The same network-error toast as AddMembersNetworkErrorRunnable, when a group can't be created. */
final class CreateGroupNetworkErrorRunnable extends AddMembersNetworkErrorRunnable {

    CreateGroupNetworkErrorRunnable(GroupCreateActivity activity) {
        super(activity);
    }
}
