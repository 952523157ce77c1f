/*
 * The first sign-up screen takes the user's name, checks that it is present and at least two
 * characters long, and hands it to PhoneSignUpFragment. NameWatcher checks the field on each edit
 * through the package-private fields. The done action repeats those checks before it replaces this
 * fragment. The replace is added to the back stack, so both the back key and the toolbar's up
 * button return here by popping it.
 */
package com.torrevex.cashewnut.account;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torrevex.cashewnut.LauncherActivity;

import net.torrevex.aqua.life.R;

public final class NameFragment extends Fragment implements BackPressedListener
{
    /**
     * Holds the trimmed name, written by the done action and by NameWatcher.
     */
    String name;
    EditText nameInput;
    TextInputLayout nameLayout;
    TextWatcher nameWatcher = new NameWatcher(this);

    @Override
    public final void onBackPressed()
    {
        // When the back stack is empty, this handler does nothing.
        if (getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.new_signup_menu, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.new_signup_name, container, false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // The casts here and below need the host to be an AppCompatActivity that is also a
        // LauncherActivity.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).setTitle("Sign Up");
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((LauncherActivity)getActivity()).setBackPressListener(this);
        nameInput = (EditText)view.findViewById(R.id.et_username_register);
        nameLayout = (TextInputLayout)view.findViewById(R.id.usernametextinput);
        nameInput.addTextChangedListener(nameWatcher);
        return view;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
        case R.id.done:
            nameInput.setError(null);
            this.name = nameInput.getText().toString().trim();
            boolean cancel = false;
            View focusView = null;
            if (TextUtils.isEmpty(this.name.trim()))
            {
                this.nameInput.setError(getString(R.string.error_field_required));
                focusView = this.nameInput;
                cancel = true;
            }
            // Names shorter than two characters after trimming are refused, so "A" fails and "Al"
            // passes.
            if (this.name.length()<2)
            {
                this.nameInput.setError("name at least 2 charchtes");
                focusView = this.nameInput;
                cancel = true;
            }
            if (cancel)
            {
                focusView.requestFocus();
            }
            else
            {
                // The name is passed as USER_NAME, and PhoneSignUpFragment puts it into its user
                // name field.
                PhoneSignUpFragment phoneSignUpFragment = new PhoneSignUpFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                args.putString("USER_NAME", this.name);
                phoneSignUpFragment.setArguments(args);
                // Replacing android.R.id.content swaps the whole screen, and addToBackStack lets
                // back and up return to this same fragment instance.
                transaction.replace(android.R.id.content, phoneSignUpFragment);
                transaction.addToBackStack(null);
                // commitAllowingStateLoss lets the commit go ahead even after the activity has
                // saved its state, at the cost of losing the change if that state is restored.
                transaction.commitAllowingStateLoss();
                return super.onOptionsItemSelected(item);
            }
            break;
        // The up button does the same as the back key and pops the last back stack entry.
        case android.R.id.home:
            if (getFragmentManager().getBackStackEntryCount() > 0)
            {
                getFragmentManager().popBackStack();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
