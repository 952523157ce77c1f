/*
 * Filters the country search list as the user types. After each edit it rebuilds the adapter's
 * visible countries from its full original list, then tells the list to redraw. Only
 * afterTextChanged acts; the other two callbacks are empty.
 */
package com.torrevex.cashewnut.activities;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

import com.torrevex.cashewnut.adapter.ClickableCountryAdapter;
import com.torrevex.cashewnut.country.Country;

final class CountryFilterWatcher implements TextWatcher {
    final CountrySearchActivity activity;

    CountryFilterWatcher(CountrySearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String text = activity.searchField.getText().toString().toLowerCase(Locale.getDefault());

        ClickableCountryAdapter adapter = activity.countryAdapter;
        String query = text.toLowerCase(Locale.getDefault());
        // Clearing first stops results from piling up across keystrokes. An empty query restores
        // every original country; otherwise a case-insensitive substring match on the name is
        // used, so "ind" keeps both "India" and "Indonesia".
        adapter.countries.clear();
        if (query.length() == 0) {
            adapter.countries.addAll(adapter.originalCountries);
        } else {
            for (Country country : adapter.originalCountries) {
                if (country.name.toLowerCase(Locale.getDefault()).contains(query)) {
                    adapter.countries.add(country);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not used
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not used
    }
}
