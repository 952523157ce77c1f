/*
 * Fragment that reads countries.csv from the app's assets into Country objects and shows them
 * through CountryAdapter. The list is filtered as text changes in the search field. On a pick, the
 * fragment pops itself off the back stack and calls onActivityResult directly on the fragment that
 * then occupies android.R.id.content.
 */
package com.torrevex.cashewnut.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.torrevex.cashewnut.adapter.CountryAdapter;
import com.torrevex.cashewnut.country.Country;
import com.torrevex.cashewnut.country.CsvReader;
import com.torrevex.cashewnut.util.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import net.torrevex.aqua.life.R;

/**
 * Country list of the sign-up. A pick goes back to the fragment below it as an activity result
 * with the request code passed under "SignUpFragment" and the extras "Country", "Code", "Abbr".
 */
public final class CountryPickerFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher {
    private static String TAG = "CountryPickerFragment";
    CountryAdapter adapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_listview_main, container, false);
        ArrayList<Country> countries = new ArrayList<Country>();
        try {
            // A missing or unreadable file is only logged, and the list then shows whatever rows
            // were read before the failure.
            CsvReader reader = new CsvReader(new InputStreamReader(getActivity().getAssets().open("countries.csv")));
            String[] line;
            // Rows are name, abbreviation, code; Country takes the code first.
            while ((line = reader.readNext()) != null) {
                countries.add(new Country(line[2], line[0], line[1]));
            }
        } catch (IOException e) {
            Logger.log(TAG + e.getMessage());
        }
        adapter = new CountryAdapter(getActivity(), countries);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        ((EditText) view.findViewById(R.id.search)).addTextChangedListener(this);
        return view;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the filtered list, so it matches what the user sees after a search.
        Country country = adapter.countries.get(position);
        Intent data = new Intent();
        data.putExtra("Country", country.name);
        data.putExtra("Code", country.code);
        data.putExtra("Abbr", country.abbreviation);
        // Without arguments, or without the key, the request code is 0.
        int requestCode = getArguments() != null ? getArguments().getInt("SignUpFragment") : 0;
        FragmentManager fm = getFragmentManager();
        // The pop runs before the lookup, so the fragment found in the content container is the
        // one below this picker, not the picker itself.
        fm.popBackStackImmediate();
        Fragment caller = fm.findFragmentById(android.R.id.content);
        // When nothing sits below, the pick is dropped.
        if (caller != null) {
            caller.onActivityResult(requestCode, Activity.RESULT_OK, data);
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Both sides are lowercased in the default locale, so the match ignores case: the query
        // ind matches India.
        String query = s.toString().toLowerCase(Locale.getDefault());
        // The visible list is rebuilt from originalCountries on every change, so deleting
        // characters widens the result again; an empty query matches every country.
        adapter.countries.clear();
        for (Country country : adapter.originalCountries) {
            if (country.name.toLowerCase(Locale.getDefault()).contains(query)) {
                adapter.countries.add(country);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
