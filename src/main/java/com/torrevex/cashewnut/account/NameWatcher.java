/*
 * Checks a NameFragment's name field after every edit and keeps the fragment's name field equal to
 * the trimmed text. Errors go on the owner's text input layout, and focus stays on the field while
 * the name fails a check.
 */
package com.torrevex.cashewnut.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import net.torrevex.aqua.life.R;

final class NameWatcher implements TextWatcher
{

	final NameFragment owner;
	boolean active;

	NameWatcher(NameFragment aNameFragment)
	{
		owner = aNameFragment;
		this.active = true;
	}

	@Override
	public final void afterTextChanged(Editable s)
	{
		// The error is cleared first so that a name which now passes shows none.
		owner.nameLayout.setError(null);
		 boolean cancel = false;
         View focusView = null;
         owner.name = owner.nameInput.getText().toString().trim();
         if (TextUtils.isEmpty(owner.name.trim()))
         {
        	 owner.nameLayout.setError(owner.getString(R.string.error_field_required));
             focusView = owner.nameInput;
             cancel = true;
         }
         // Length is counted after trimming, so " A " counts as one character and fails.
         if (owner.name.length()<2)
         {
        	 owner.nameLayout.setError(owner.getString(R.string.name_at_least_2_characters));
             focusView = owner.nameInput;
             cancel = true;
         }
         if (cancel)
             focusView.requestFocus();
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{		
		
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{

	
	}
}
