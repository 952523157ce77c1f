/*
 * Handles a tap on a ClickableCountryAdapter row by setting the chosen country's code, name and
 * abbreviation as the hosting activity's RESULT_OK result, then finishing that activity.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Intent;
import android.view.View;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.activities.EditPhoneNumberActivity;

final class CountryClickListener implements View.OnClickListener {
    /**
     * Fixed when the row is bound; the country itself is read from the adapter's list at click
     * time, so it reflects that list's content then.
     */
    final int position;
    final ClickableCountryAdapter adapter;

    CountryClickListener(ClickableCountryAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public final void onClick(View view) {
        new StringBuilder().append(this.adapter.countries.get(this.position).name)
                .append(this.adapter.countries.get(this.position).code);
        // The intent only carries result data. adapter.context must be a CashewnutActivity, or the
        // casts below throw.
        Intent intent = new Intent(this.adapter.context, EditPhoneNumberActivity.class);
        intent.putExtra("Code", this.adapter.countries.get(this.position).code);
        intent.putExtra("Country", this.adapter.countries.get(this.position).name);
        intent.putExtra("Abbr", this.adapter.countries.get(this.position).abbreviation);
        ((CashewnutActivity) this.adapter.context).setResult(CashewnutActivity.RESULT_OK, intent);
        ((CashewnutActivity) this.adapter.context).finish();
    }
}
