/*
 * Registers a refreshed push token with the server. onTokenRefresh keeps the new token in the
 * token field and, if the network is up, runs RegisterTokenTask on the thread-pool executor. The
 * task reads the profile and posts os, mode, token and the AMQP auth key as form fields to
 * pnsRegister.php under AppConfig.baseUrl, but only when the profile has a username. onPostExecute
 * parses the reply as JSON, and when status is 0 saves the token field under "FirebaseToken" in
 * private preferences. Any failure during the post returns null, so nothing is saved.
 */
package com.torrevex.cashewnut.connection.amqp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.HttpClient;
import com.torrevex.cashewnut.util.Logger;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.torrevex.aqua.life.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
	String token = null;
	@Override
	public final void onTokenRefresh() {
		// Kept in a field because onPostExecute saves this field, not the value passed to the
		// task.
		token = FirebaseInstanceId.getInstance().getToken();
		Logger.log("Refreshed token: " + token);
		String inp[] = new String[1];
		inp[0] = token;
		if(CashewnutApplication.isNetworkAvailable()){
			// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks rather than
			// waiting on the serial default executor.
			new RegisterTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inp);
		}
	}
	 
	private final class RegisterTokenTask extends AsyncTask{
		@Override
		protected final void onPreExecute() {
		}
		protected final String registerToken(String...tokens){
			String response = null;
			try{
				String currentToken = tokens[0];
				AccountManager.getInstance();
				UserProfile profile = AccountManager.getProfile();
				if(profile != null && profile.username != null){

					String tokenRegLink=AppConfig.baseUrl + "/pnsRegister.php" ;
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();   
					pairs.add(new BasicNameValuePair("os", "android"));
					pairs.add(new BasicNameValuePair("mode", "playstore"));
					pairs.add(new BasicNameValuePair("token", currentToken));
					AmqpManager manager = AmqpManager.getInstance();
					String authKey = manager.getAuthKey();
					pairs.add(new BasicNameValuePair("auth_key", authKey));
					HttpClient connection = new HttpClient();
					response = connection.post(tokenRegLink, pairs);
					Logger.log("Response from server is" + response);
				}
			}catch(Exception ex){
				// An UnknownHostException also shows a no-connection toast; any other failure is
				// only logged.
				if(ex instanceof UnknownHostException){
					CashewnutApplication.showCenterToast(getApplicationContext(), getString(R.string.no_interner_connection));
				}
				Logger.log("exception is" + ex.getMessage());
				response = null;
			}
			return response;
		}
		
		@Override
		protected final Object doInBackground(Object[] inputs) {
			// The raw AsyncTask hands over the String[] built in onTokenRefresh as this array, so
			// the cast holds for that caller.
			return registerToken((String[])inputs);
		}

		@Override
		protected final void onPostExecute(Object result) {
			String response = (String)result;
			try{
				if(response != null && !response.equals("")){
					JSONObject obj = new JSONObject(response);
					if(obj.has("status")){
						// Status has to be a JSON integer for this cast; only the value 0 leads to
						// saving.
						int value = (Integer) obj.get("status");
						if(value == 0){
							// Saving only after status 0 means a token the server did not accept
							// is never stored.
							SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("FirebaseToken", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString("FirebaseToken", token);
							editor.apply();
						}
					}
				}
			}catch(JSONException ex){
				Logger.log("exception is" + ex.getMessage());
			}
		}

	}
	
}
