/*
 * Checks the password field of a PhoneSignUpFragment after every edit with the same rules as the
 * fragment's done action: the field is required and needs at least four characters after trimming.
 * It writes the trimmed text into the owner's password field.
 */
package com.torrevex.cashewnut.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import net.torrevex.aqua.life.R;

final class PasswordWatcher  implements TextWatcher{
	
	final PhoneSignUpFragment owner;
	boolean active;

	PasswordWatcher(PhoneSignUpFragment aPhoneSignUpFragment)
	{
		owner = aPhoneSignUpFragment;
		this.active = true;

	}

	public final void afterTextChanged(Editable s)
	{
		// Skipped while the owner's registering flag is set, that is while PhoneSignUpTask runs.
		if(!owner.registering){
			owner.passwordLayout.setError(null);
			 boolean cancel = false;
             View focusView = null;
             owner.password = owner.passwordInput.getText().toString().trim();
             
             if (TextUtils.isEmpty(owner.password.trim()))
             {
            	 owner.passwordLayout.setError(owner.getString(R.string.error_field_required));
                 focusView = owner.passwordInput;
                 cancel = true;
             }
          
             // The !cancel guard keeps the required message for an empty field; otherwise "abc"
             // fails and "abcd" passes.
             if (!cancel && owner.password.length()<4)
             {
            	 owner.passwordLayout.setError(owner.getString(R.string.edit_password_lessthan_4chars));
                 focusView = owner.passwordInput;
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
