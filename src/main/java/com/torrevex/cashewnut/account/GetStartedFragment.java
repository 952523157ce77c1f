/*
 * Inflates the new_getstarted layout and attaches a GetStartedClickListener to its button; the
 * permission check and the move to sign-in happen in that listener.
 */
package com.torrevex.cashewnut.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.torrevex.aqua.life.R;

public final class GetStartedFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.new_getstarted, container, false);
        // This makes the host call this fragment's options-menu callbacks.
        setHasOptionsMenu(true);
        ((Button) fragmentView.findViewById(R.id.btn_get_started)).setOnClickListener(new GetStartedClickListener(this));
        return fragmentView;
    }
}
