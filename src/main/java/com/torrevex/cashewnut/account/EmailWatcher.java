/*
 * Checks the email field of a PhoneSignUpFragment after every edit, unless a registration is
 * running. It also copies the trimmed user name into the owner's fullName, so both fields follow
 * the latest text.
 */
package com.torrevex.cashewnut.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import net.torrevex.aqua.life.R;

final class EmailWatcher  implements TextWatcher
{

	final PhoneSignUpFragment owner;
	boolean active;

	EmailWatcher(PhoneSignUpFragment aPhoneSignUpFragment)
	{
		owner = aPhoneSignUpFragment;
		this.active = true;

	}

	public final void afterTextChanged(Editable s)
	{	
		// The owner's registering flag is true while PhoneSignUpTask runs, so edits made then are
		// neither checked nor copied.
		if (!owner.registering)
    	{
			owner.emailLayout.setError(null);
			 boolean cancel = false;
             View focusView = null;
             owner.fullName = owner.userNameInput.getText().toString().trim();
             owner.email = owner.emailInput.getText().toString().trim();
             
             if (TextUtils.isEmpty(owner.email.trim()))
             {
            	 owner.emailLayout.setError(owner.getString(R.string.error_field_required));
                 focusView = owner.emailInput;
                 cancel = true;
             }
             
             // The !cancel guard keeps the required message for an empty field instead of
             // replacing it; the format check uses Patterns.EMAIL_ADDRESS.
             if (!cancel && !PhoneSignUpFragment.isValidEmail(owner.email.trim()))
             {
            	 owner.emailLayout.setError(owner.getString(R.string.signup_valid_email));
                 focusView = owner.emailInput;
                 cancel = true;
             }
            
             if (cancel)
                 focusView.requestFocus();
     }
	
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}
}
