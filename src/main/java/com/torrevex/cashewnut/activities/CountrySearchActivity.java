/*
 * Lets the user browse and filter a country list read from a bundled CSV asset. onCreate parses
 * the file into rows, splits the columns into three parallel arrays, builds Country objects from
 * them for a clickable list adapter, and attaches a text watcher to the search field to filter as
 * the user types.
 */
package com.torrevex.cashewnut.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.adapter.ClickableCountryAdapter;
import com.torrevex.cashewnut.country.Country;
import com.torrevex.cashewnut.country.CsvReader;
import com.torrevex.cashewnut.util.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.torrevex.aqua.life.R;

public class CountrySearchActivity extends CashewnutActivity
{
	private static String TAG
			= "CountrySearchActivity";

	/**
	 * Parallel arrays: index i in each describes the same country.
	 */
	String codes[];
	String names[];
	String extras[];
	ArrayList<Country> countries
		= new ArrayList<Country>();
	ClickableCountryAdapter countryAdapter;
	ListView listView;
	EditText searchField;

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.country_listview_main );

		final Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setHomeButtonEnabled( true );

		final List<String[]> countryList = new ArrayList<String[]>();

		try
		{
			final InputStreamReader is = new InputStreamReader( this.getAssets().open( "countries.csv" ) );
			final CsvReader reader = new CsvReader( is );
			String[] nextLine = null;

			// Reads rows until readNext returns null; if opening or reading fails, the rows read
			// so far are kept.
			while ((nextLine = reader.readNext()) != null)
			{
				countryList.add( nextLine );
			}
		}
		catch (final IOException e)
		{
			Logger.log( TAG + e.getMessage() );
		}

		try
		{
			// These locals hide the fields of the same names, which is why the arrays are assigned
			// through this below.
			final ArrayList<String> names = new ArrayList<String>();
			final ArrayList<String> ext = new ArrayList<String>();
			final ArrayList<String> codes = new ArrayList<String>();

			for ( int index = 0; index < countryList.size(); index++ )
			{
				// CSV columns are name, extra, code; a row with fewer than three columns throws
				// here and the arrays are left unassigned.
				names.add( countryList.get( index )[0] );
				ext.add( countryList.get( index )[1] );
				codes.add( countryList.get( index )[2] );
			}

			this.codes = codes.toArray( new String[codes.size()] );
			this.names = names.toArray( new String[names.size()] );
			extras = ext.toArray( new String[ext.size()] );
		}
		catch (final Exception e)
		{
			Logger.log( TAG + e.getMessage() );
		}

		listView = (ListView) findViewById( R.id.listview );

		for ( int i = 0; i < codes.length; i++ )
		{
			// Country takes the code first, so the CSV order (name, extra, code) is rearranged
			// here.
			final Country country = new Country( codes[i], names[i], extras[i] );
			countries.add( country );
		}

		countryAdapter = new ClickableCountryAdapter( this, countries );
		listView.setAdapter( countryAdapter );

		searchField = (EditText) findViewById( R.id.search );
		// The watcher receives the activity, so it can reach the adapter and the country list.
		searchField.addTextChangedListener( new CountryFilterWatcher( this ) );
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		super.onOptionsItemSelected( item );

		switch ( item.getItemId() )
		{

		//Respond to the action bar's Up/Home button
		case android.R.id.home:

			// Up returns RESULT_OK and closes the list; onOptionsItemSelected returns true for
			// every item.
			this.setResult( RESULT_OK );
			finish();
			break;
		default:
			break;
		}
		return true;
	}
}
