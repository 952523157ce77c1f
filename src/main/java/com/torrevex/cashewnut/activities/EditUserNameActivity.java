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
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.Logger;

import net.torrevex.aqua.life.R;

/**
 * Changes the user name. When the server takes it, the screen returns result 102 with the
 * "username" extra.
 */
@SuppressWarnings("unused")
public class EditUserNameActivity extends CashewnutActivity implements
		View.OnClickListener {

	AccountManager store;

	UserProfile userProfile;

	private static String TAG = "EditUserNameActivity";
	private Button okButton;
	/** user name widget */
	private EditText nameField;
	

	@Override
	public void onClick(View v) {

		switch (v.getId()) { // select a case for listener operations

		
		case R.id.btn_ok: {
			nameField.setError(null);

			String userName = nameField.getText().toString().trim();

			boolean cancel = false;

			// CHECK EMPTY USER NAME
			if (TextUtils.isEmpty(userName.trim())) {

				nameField.setError(getString(R.string.error_field_required));
				nameField.requestFocus();
				cancel = true;
			}

			// CHECK USER NAME
			if (!cancel && userName.length() < 2) {
				nameField.setError(getString(R.string.signup_username_min_2chars));
				nameField.requestFocus();
				cancel = true;
			}

			if (!cancel) {
				boolean networkConnected = CashewnutApplication
						.checkNetworkConnected(); // check
				// for
				// network
				// connectivity
				if (networkConnected) {
					new UserNameUpdateTask().execute(new String[]{userName});
						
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
		setContentView(R.layout.edit_username);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		nameField = ((EditText) findViewById(R.id.reg_mobile));
		okButton = (Button) findViewById(R.id.btn_ok); 
		okButton.setOnClickListener(this); // register for on click for ok
		                             					// button
		findViewById(R.id.RootView); 				// root id for click

		store = AccountManager.getInstance();
		userProfile = AccountManager.getUserProfile();
		// The field starts with the stored name so the user edits it in place.
		nameField.setText(userProfile.name);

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
	private final class UserNameUpdateTask extends AsyncTask
	{
		protected ProgressDialog progressDialog;
		String newUserName = "";
		protected final String updateUserName(String... value)
		{
			newUserName = value[0];
			try
			{
				AccountApi.getInstance();  // update user name in API server
				// The local profile update, and the event in onPostExecute, follow only when the
				// server takes the name; otherwise null is returned, as when this call throws.
				if (!AccountApi.updateUserName(userProfile.cashewId, newUserName))
					return (null);
				UserProfile profile = new UserProfile();					
				profile.cashewId = userProfile.cashewId; // set cashewid
				profile.name = newUserName; // set user name
				
				store.updateProfile(profile);  // update name 
				
				return ("");
				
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
			return(updateUserName((String[])params));
		}
		@Override

		
		protected final void onPreExecute()
		{
			this.progressDialog = ProgressDialog.show(EditUserNameActivity.this, "" , getString(R.string.login_please_wait),true,false);
		}

		
		@Override
		protected final void onPostExecute(Object result)
		{
				// A failed update (null) keeps the screen open; otherwise result 102 with the new
				// name is returned.
				progressDialog.dismiss();
				if (result == null) {
					CashewnutApplication.showCenterToast(getApplicationContext(), getString(R.string.please_try_again));
					return;
				}
				// Posted on the UI thread, since the main screen's listener sets its views.
				EventBus.getInstance().post(EventBus.EVENT_USER_NAME_CHANGED, new Object[]{newUserName});
				Intent intent = new Intent(CashewnutActivity.appContext,EditUserNameActivity.class);
				intent.putExtra("username", newUserName);
				
				setResult(102,intent);
				finish();

		}
		
		
	}
}
