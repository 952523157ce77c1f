/*
 * Checks the ID field of a CashewIdFragment after every edit, using the same empty, length and
 * pattern checks as the fragment's done action. It stores the trimmed text in the owner's cashewId
 * field and shows at most one error on the owner's layout.
 */
package com.torrevex.cashewnut.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import net.torrevex.aqua.life.R;

final class CashewIdWatcher implements TextWatcher
{

    final CashewIdFragment owner;
    boolean active;

    CashewIdWatcher(CashewIdFragment aCashewIdFrag)
    {
        owner = aCashewIdFrag;
        this.active = true;
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        // The old error is cleared first so that an entry which now passes shows none.
        owner.cashewIdLayout.setError(null);
        boolean cancel = false;
        View focusView = null;
        owner.cashewId = owner.cashewIdInput.getText().toString().trim();
        // For example, "abcd" gets the length message and "abc.de" ends with no error.
        if (TextUtils.isEmpty(owner.cashewId.trim()))
        {
            owner.cashewIdLayout.setError(owner.getString(R.string.error_field_required));
            focusView = owner.cashewIdInput;
            cancel = true;
        }
        else if ((owner.cashewId.length() < 5) || (owner.cashewId.length() > 25) || !owner.isValidCashewId(owner.cashewId))
        {
            owner.cashewIdLayout.setError(owner.getString(R.string.cashewid_valid));
            focusView = owner.cashewIdInput;
            cancel = true;
        }
        // While the field holds an error, focus stays on it.
        if (cancel) focusView.requestFocus();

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
