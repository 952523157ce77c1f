/*
 * Shows the app's about screen with the installed version and a support mail address, all in the
 * app's regular typeface. onCreate fills the views once, and both the back key and the toolbar Up
 * button close the screen with a result code for the caller.
 */
package com.torrevex.cashewnut.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.util.Logger;

import net.torrevex.aqua.life.R;

public class AboutUs extends CashewnutActivity
{
	TextView versionView;
	TextView supportMailView;
	TextView appNameView;
	TextView commentView;
	TextView versionLabelView;
	TextView emailView;
	TextView websiteView;

	private static String TAG
		= "AboutUs";

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.about_us );
		final Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );
		// Records creation time in the inherited lastInteractionTime field.
		lastInteractionTime = System.currentTimeMillis();

		versionView = (TextView) findViewById( R.id.torrevex_version );
		supportMailView = (TextView) findViewById( R.id.mail_id );

		appNameView = (TextView) findViewById( R.id.et_app_name );
		commentView = (TextView) findViewById( R.id.Comment );
		versionLabelView = (TextView) findViewById( R.id.torrevex_version_lbl );
		emailView = (TextView) findViewById( R.id.email );
		websiteView = (TextView) findViewById( R.id.website );

		// All seven text views get the same typeface from CashewnutApplication, so a view added to
		// the layout later needs its own line here.
		versionView.setTypeface( CashewnutApplication.getRegularTypeface() );
		supportMailView.setTypeface( CashewnutApplication.getRegularTypeface() );

		appNameView.setTypeface( CashewnutApplication.getRegularTypeface() );
		commentView.setTypeface( CashewnutApplication.getRegularTypeface() );
		versionLabelView.setTypeface( CashewnutApplication.getRegularTypeface() );
		emailView.setTypeface( CashewnutApplication.getRegularTypeface() );
		websiteView.setTypeface( CashewnutApplication.getRegularTypeface() );

		try
		{

			// Looks up this app's own package, so the version shown is the installed one:
			// versionName "2.1" with versionCode 21 displays as "2.1(21)".
			final PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );

			final String versionName = pInfo.versionName;
			final int verCode = pInfo.versionCode;
			versionView.setText( versionName + "(" + verCode + ")" );
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			// If the lookup fails, the version view keeps its layout text. TAG is joined to the
			// message with no separator.
			Logger.log( TAG + e.getMessage() );
		}

		supportMailView.setText( R.string.support_mail );

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setHomeButtonEnabled( true );
	}

	@Override
	public boolean onKeyDown( final int keyCode, final KeyEvent event )
	{
		boolean consumed = false;

		switch (keyCode)
		{
		// Returning true for the back key keeps the default handling from running, so this block
		// alone sets the result and finishes.
		case KeyEvent.KEYCODE_BACK:
			consumed = true;
			try
			{
				// The later setResult call replaces the earlier one, so the caller receives 106 on
				// this path.
				setResult( RESULT_OK );
				setResult( 106 );
				finish();
			}
			catch (final Exception e)
			{
				Logger.log( TAG + e.getMessage() );
			}
			break;
		}
		return consumed ? true
			: super.onKeyDown( keyCode, event );
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		// The super result is ignored and true is returned for every item, handled or not.
		super.onOptionsItemSelected( item );

		switch ( item.getItemId() )
		{
		//Respond to the action bar's Up/Home button
		case android.R.id.home:

			// Calls run in the opposite order from onKeyDown, so Up leaves RESULT_OK as the final
			// result, not 106.
			setResult( 106 );
			setResult( RESULT_OK );
			finish();
			break;

		default:
			break;
		}
		return true;
	}
}
