package com.torrevex.cashewnut.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.util.Logger;

import net.torrevex.aqua.life.R;

/**
 * Changes the account phone number. When the server takes it, the screen returns result 101 with
 * the "phonenumber" and "countrycode" extras.
 */
@SuppressWarnings("unused")
public class EditPhoneNumberActivity extends CashewnutActivity implements
		View.OnClickListener {

	AccountManager store;

	UserProfile userProfile;

	private static String TAG = "EditPhoneNumberActivity";
	private Button okButton;
	private Button spinnerButton;
	/** phone number widget */
	private EditText phoneField;
	/** country code widget */
	private Button countryCodeButton;
	/** country name selected from country selection intent */
	private String countryName;
	/** country code selected from country selection intent */
	private String countryCode;
	/** country abbreviation selected from country selection intent */
	private String countryAbbr;
	private String mobileNumber;
	
	/** on activity result from contry code / name selection */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 1 matches the country picker started from onClick.
		case 1:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					countryName = data.getStringExtra("Country"); // default
																	// country
																	// name
					countryCode = data.getStringExtra("Code"); // default
																// country code
					countryAbbr = data.getStringExtra("Abbr");
					countryCodeButton.setText("+" + countryCode); // set
																	// country
																	// code
				}
			}
			break;
		}
	}
	String lastValue = "";
	@Override
	public void onClick(View v) {

		switch (v.getId()) { // select a case for listener operations

		case R.id.country_code: {
			Intent intent = new Intent(this, CountrySearchActivity.class);
			startActivityForResult(intent, 1);

			break;
		}
		case R.id.btn_ok: {
			countryCodeButton.setError(null);
			phoneField.setError(null);
			// The code is read back from the button text rather than the field set in
			// onActivityResult, so the leading "+" must be stripped. For example, "+91" becomes
			// "91".
			countryCode = countryCodeButton.getText().toString().trim();

			if (countryCode.startsWith("+")) {
				countryCode = countryCode.substring(1);
			}
			mobileNumber = phoneField.getText().toString().trim();

			// Checks run in order, and only the first failing field gets the error and focus.
			boolean cancel = false;

			// CHECK COUNTRY CODE
			if (TextUtils.isEmpty(countryCode.trim())) {

				countryCodeButton.setError(getString(R.string.error_field_required));
				countryCodeButton.requestFocus();
				cancel = true;
			}

			// CHECK PHONE NUMBER
			if (!cancel && TextUtils.isEmpty(mobileNumber.trim())) {
				phoneField.setError(getString(R.string.error_field_required));
				phoneField.requestFocus();
				cancel = true;
			}

			// Only a length of at least 7 after trimming is checked; the content is not.
			if (!cancel && mobileNumber.length() < 7) {
				phoneField
						.setError(getString(R.string.signup_mobile_number_7char));
				phoneField.requestFocus();
				cancel = true;
			}

			if (!cancel) {
				boolean networkConnected = CashewnutApplication
						.checkNetworkConnected(); // check
				// for
				// network
				// connectivity
				if (networkConnected) {
					// countryAbbr is assigned only from the picker result and stays null until a
					// country is chosen. Argument order must match the indices read in
					// updatePhoneNumber.
					new PhoneNumberUpdateTask().execute(new String[]{mobileNumber,
							countryAbbr, countryCode});

				} else {
					CashewnutApplication
							.showCenterToast(getApplicationContext(),
									getString(R.string.no_interner_connection));
				}
			}

			break;

		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_mobile_number);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		phoneField = ((EditText) findViewById(R.id.reg_mobile));
		spinnerButton = ((Button) findViewById(R.id.spinner)); // spinner
																// selector
																// button
		countryCodeButton = ((Button) findViewById(R.id.country_code)); // button
																		// for
																		// selecting
																		// countrycode

		okButton = (Button) findViewById(R.id.btn_ok); // ok button
		okButton.setOnClickListener(this); // register for on click for ok
											// button
		countryCodeButton.setOnClickListener(this); // register for on click for
													// country selector

		store = AccountManager.getInstance();
		userProfile = AccountManager.getUserProfile();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			break;
		}
		return true;
	}
	private final class PhoneNumberUpdateTask extends AsyncTask
	{
		protected ProgressDialog progressDialog; 
		String phoneNumber = "";
		String countryAbbr="";
		String countryCode = "";
		protected final String updatePhoneNumber(String... value)
		{
			phoneNumber = value[0];
			countryAbbr = value[1];
			countryCode = value[2]; 
			try
			{
				AccountApi.getInstance();  // update phone number in API server
				boolean status = AccountApi.updatePhoneNumber(userProfile.cashewId, phoneNumber,countryCode,countryAbbr);
				// The local profile is updated only when the server call returns true. The method
				// then returns "", and null when the call returns false or throws.
				if(status)
				{
					UserProfile profile = new UserProfile();					
					profile.cashewId = userProfile.cashewId; // set cashewid
					profile.countryAbbr = countryAbbr; // set usercountry abbr					
					profile.countryCode = countryCode; // set country code
					profile.phoneNumber = phoneNumber;  // set phone number
					
					store.updateProfile(profile);  // update phone number in local database
					
				}
				return (status ? "" : null);
				
			}
			catch(Exception ex)
			{
				Logger.log(TAG + ex.getMessage());
				return(null);
			}
		}
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The cast works because execute received the String[] itself as its varargs array.
			return(updatePhoneNumber((String[])params));
			
		}
		@Override
		protected final void onPreExecute()
		{
			this.progressDialog = ProgressDialog.show(EditPhoneNumberActivity.this, "" , getString(R.string.login_please_wait),true,false);
		}

		
		@Override
		protected final void onPostExecute(Object result)
		{
				// A failed update (null) keeps the screen open; otherwise it finishes with 101 and
				// the entered values.
				progressDialog.dismiss();
				if (result == null) {
					CashewnutApplication.showCenterToast(getApplicationContext(), getString(R.string.please_try_again));
					return;
				}
				Intent intent = new Intent(CashewnutActivity.appContext,EditPhoneNumberActivity.class);
				intent.putExtra("phonenumber", phoneNumber);
				intent.putExtra("countrycode", countryCode);
				setResult(101,intent);
				finish();

		}
		
		
	}
}
