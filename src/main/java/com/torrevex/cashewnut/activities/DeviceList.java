/*
 * Lists the account's other registered devices and lets the user deactivate or remote-wipe the
 * selected ones. The device list arrives as a JSON string in the launching intent; onCreate parses
 * it, drops the entry for the device this app runs on, and binds the rest to DeviceListAdapter.
 * Menu actions gather the rows whose selected flag is set and hand them to an AsyncTask that calls
 * AccountApi off the UI thread, then removes the devices from the shared list on success. Leaving
 * by back or Up returns result 104 with the remaining device count.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.model.Device;
import com.torrevex.cashewnut.util.Logger;

import java.util.ArrayList;

import net.torrevex.aqua.life.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends CashewnutActivity
{
	private static String TAG
		= "DeviceList";

	/**
	 * Parsed from the intent's "devicesList" string in onCreate.
	 */
	JSONArray deviceArray
		= null;

	/**
	 * Scratch fields overwritten for each JSON entry while the list is built.
	 */
	String id = null;
	String deviceId = null;
	String deviceName = null;
	String operatingSystem = null;

	/**
	 * The same list object is handed to the adapter, so removals through the adapter change this
	 * list too.
	 */
	ArrayList<Device> deviceList
		= new ArrayList<Device>();

	/**
	 * Set to the row last bound in getView.
	 */
	Device currentDevice;
	ListView listView = null;
	TextView titleView = null;
	DeviceListAdapter adapter = null;

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.device_list );
		final Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );

		listView = (ListView) findViewById( R.id.device_list );

		try
		{
			final Intent i = getIntent();
			final String devices = i.getStringExtra( "devicesList" );
			deviceArray = new JSONArray( devices );
		}
		catch (final JSONException e1)
		{
			Logger.log( TAG + e1.getMessage() );
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setHomeButtonEnabled( true );

		// getInstance is called before the static getter here, as before every AccountApi and
		// AccountManager use in this class.
		AccountApi.getInstance();
		final String accountDeviceId = AccountApi.getDeviceId();

		try
		{
			for (int index = 0; index < deviceArray.length(); index++)
			{
				final JSONObject jsonObject = deviceArray.getJSONObject( index );

				// Each entry must have string values for id, name, operating_system and device_id;
				// a missing key or another type ends the loop, keeping the devices added so far.
				id = (String) jsonObject.get( "id" );
				deviceName = (String) jsonObject.get( "name" );
				operatingSystem = (String) jsonObject.get( "operating_system" );
				deviceId = (String) jsonObject.get( "device_id" );

				// The device this app runs on is not listed
				if (!accountDeviceId.equals( deviceId ))
				{
					final Device device = new Device();
					device.id = id;
					device.deviceId = deviceId;
					device.name = deviceName;
					device.operatingSystem = operatingSystem;
					deviceList.add( device );
				}
			}
		}
		catch (final JSONException e2)
		{
			Logger.log( TAG + e2.getMessage() );
		}

		this.adapter = new DeviceListAdapter( this, this.deviceList );
		listView.setAdapter( adapter );
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu )
	{
		// The deactivate menu is inflated only when at least one other device is listed; otherwise
		// the menu stays empty but is still shown.
		if (adapter.getCount() > 0)
		{
			getTimedMenuInflater().inflate( R.menu.device_deactivate, menu );
			return true;
		}
		else
		{
			return true;
		}
	}

	@Override
	public boolean onKeyDown( final int keyCode, final KeyEvent event )
	{
		boolean consumed = false;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			consumed = true;
			try
			{
				final Intent intent = new Intent( appContext, DeviceList.class );
				// The count goes back as a string, e.g. three remaining devices give "3".
				intent.putExtra( "activeDeviceCount", "" + adapter.getCount() );
				setResult( 104, intent );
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
		super.onOptionsItemSelected( item );

		switch ( item.getItemId() )
		{
		//Respond to the action bar's Up/Home button
		case android.R.id.home:
			final Intent intent = new Intent( appContext, DeviceList.class );
			intent.putExtra( "activeDeviceCount", "" + adapter.getCount() );
			setResult( 104, intent );
			finish();
			break;

			// Selection is read through the adapter's selected flags, and a task starts only with
			// network available and at least one device selected; otherwise nothing happens.
			case R.id.device_deactivate:
			{
				final ArrayList<Device> selectedDevices = new ArrayList<Device>();

				for ( int index = 0; index < listView.getCount(); index++ )
				{
					if (adapter.getDevice( index ).selected)
					{
						// getItemAtPosition reaches the adapter's getItem, which returns the same
						// Device checked on the line above.
						selectedDevices.add( (Device) listView.getItemAtPosition( index ) );
					}
				}
				if (CashewnutApplication.isNetworkAvailable() && selectedDevices.size() > 0)
				{
					new DeactivateTask().execute( selectedDevices );
				}

			}
			break;

			case R.id.remote_wipe:
			{
				remoteWipeSelected();
			}
			break;

		default:
			break;
		}
		return true;
	}

	private void remoteWipeSelected()
	{
		final ArrayList<Device> selectedDevices = new ArrayList<Device>();

		for ( int index = 0; index < listView.getCount(); index++ )
		{
			if (adapter.getDevice( index ).selected)
			{
				selectedDevices.add( (Device) listView.getItemAtPosition( index ) );
			}
		}
		if (CashewnutApplication.isNetworkAvailable() && selectedDevices.size() > 0)
		{
			new RemoteWipeTask().execute( selectedDevices );
		}
	}

	/**
	 * Raw AsyncTask: the selected device list comes in as params[0] and the JSON response goes out
	 * as the result.
	 */
	private final class RemoteWipeTask extends AsyncTask
	{
		ArrayList<Device> devices;

		JSONObject response = null;
		protected ProgressDialog progressDialog;

		@Override
		protected final java.lang.Object doInBackground( final java.lang.Object[] params )
		{
			return wipeInBackground( params );
		}

		protected final JSONObject wipeInBackground( final java.lang.Object... params )
		{

			try
			{
				devices = (ArrayList<Device>) params[0];
				AccountManager.getInstance();
				final UserProfile account = AccountManager.getUserProfile();

				// With a blank token no call is made and the result stays null, so onPostExecute
				// only dismisses the dialog.
				if (!account.token.trim().equals( "" ))
				{
					AccountApi.getInstance();
					// One wipe request per device, using deviceId; only the last response is kept,
					// so the status checked afterwards is that of the last device.
					for ( final Device device : devices ) response = AccountApi.remoteWipe( account.token, device.deviceId );
				}

			}
			catch (final Exception e)
			{
				response = null;
				Logger.log( TAG + e.getMessage() );
			}

			return response;
		}

		@Override
		protected final void onPostExecute( final java.lang.Object taskResult )
		{
			final JSONObject result = (JSONObject) taskResult;

			try
			{

				if (result != null)
				{
					// Status 0 counts as success; any other status leaves the list unchanged.
					final int status = (Integer) result.get( "status" );

					if (status == 0)
					{
						showMessage( getString( R.string.remote_wipe_status_applied_successfully ) );
						for ( int index = 0; index < devices.size(); index++ )
						{
							// Removes from the list shared with the activity, then refreshes the
							// view once.
							adapter.removeDevice( devices.get( index ) );
						}
						adapter.notifyDataSetChanged();
					}
				}
				progressDialog.dismiss();
			}
			catch (final JSONException e)
			{
				Logger.log( TAG + e.getMessage() );
				progressDialog.dismiss();
			}
		}

		@Override
		protected final void onPreExecute()
		{
			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			progressDialog = ProgressDialog.show( DeviceList.this, "", getString( R.string.login_please_wait ), true, false );
		}
	}

	private final class DeactivateTask extends AsyncTask
	{

		ArrayList<Device> devices;

		JSONObject response = null;
		String deviceIds = "";
		protected ProgressDialog progressDialog;

		@Override
		protected final java.lang.Object doInBackground( final java.lang.Object[] params )
		{
			return deactivateInBackground( params );
		}

		/**
		 * Builds a comma-separated list of the database ids (id, not deviceId) of the selected
		 * devices, e.g. ids "12" and "15" give "12,15", and sends one deactivate request for all
		 * of them.
		 */
		protected final JSONObject deactivateInBackground( final java.lang.Object... params )
		{
			final StringBuilder tempdeviceIds;

			try
			{
				devices = (ArrayList<Device>) params[0];

				AccountManager.getInstance();
				final UserProfile account = AccountManager.getUserProfile();

				if (!account.token.trim().equals( "" ))
				{
					if (devices != null && devices.size() > 0)
					{
						tempdeviceIds = new StringBuilder();

						// Comma-separated list of the selected device ids
						for ( int index = 0; index < devices.size(); index++ )
						{
							tempdeviceIds.append( devices.get( index ).id.toString() );

							// No comma after the last id.
							if (index != (devices.size() - 1))
							{
								tempdeviceIds.append( "," );
							}
						}

						deviceIds = tempdeviceIds.toString();
					}
				}
				AccountApi.getInstance();
				response = AccountApi.deactivateDevices( account.token, deviceIds );
			}
			catch (final Exception e)
			{
				response = null;
				Logger.log( TAG + e.getMessage() );
			}

			return response;
		}

		@Override
		protected final void onPostExecute( final java.lang.Object taskResult )
		{
			final JSONObject result = (JSONObject) taskResult;

			try
			{

				if (result != null)
				{
					final int status = (Integer) result.get( "status" );

					// Unlike the wipe task, success shows no message; the devices are simply
					// removed from the list.
					if (status == 0)
					{

						for ( int index = 0; index < devices.size(); index++ )
						{
							adapter.removeDevice( devices.get( index ) );
						}
						adapter.notifyDataSetChanged();
					}
				}
				progressDialog.dismiss();
			}
			catch (final JSONException e)
			{
				Logger.log( TAG + e.getMessage() );
				progressDialog.dismiss();
			}
		}

		@Override
		protected final void onPreExecute()
		{
			progressDialog = ProgressDialog.show( DeviceList.this, "", getString( R.string.login_please_wait ), true, false );
		}
	}

	/**
	 * Binds Device rows to device_list_item views over the activity's own deviceList, so
	 * removeDevice and getCount act on that list directly.
	 */
	public final class DeviceListAdapter extends ArrayAdapter implements Filterable
	{
		private ArrayList<Device> devices
			= null;
		private LayoutInflater inflater;
		private Activity activity;

		private TextView nameView;
		private TextView idView;
		private TextView osView;

		public DeviceListAdapter( final Activity a, final ArrayList<Device> list )
		{
			super( a, R.layout.device_list_item, list );
			activity = a;
			devices = list;
			inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		}

		public final Device getDevice( final int position )
		{
			return devices.get( position );
		}

		public final void removeDevice( final Device device )
		{
			devices.remove( device );
		}

		@Override
		public final int getCount()
		{
			return devices.size();
		}

		@Override
		public final Object getItem( final int position )
		{
			return getDevice( position );
		}

		@Override
		public final long getItemId( final int position )
		{
			// The position doubles as the row id.
			return position;
		}

		@Override
		public final View getView( final int position, View convertView, final ViewGroup parent )
		{

			if (convertView == null)
			{
				// A recycled row is reused as is; every field and the checkbox state are set again
				// below so no value from an earlier row remains.
				convertView = inflater.inflate( R.layout.device_list_item, null );
			}

			nameView = (TextView) convertView.findViewById( R.id.device_name );
			idView = (TextView) convertView.findViewById( R.id.device_id );
			osView = (TextView) convertView.findViewById( R.id.device_os );

			nameView.setTypeface( CashewnutApplication.getRegularTypeface() );
			idView.setTypeface( CashewnutApplication.getRegularTypeface() );
			osView.setTypeface( CashewnutApplication.getRegularTypeface() );

			nameView.setText( "" + devices.get( position ).name );
			idView.setText( "" + devices.get( position ).deviceId );
			osView.setText( "" + devices.get( position ).operatingSystem );

			currentDevice = devices.get( position );

			try
			{
				final CheckBox checkbox = (CheckBox) convertView.findViewById( R.id.checkBox );
				checkbox.setVisibility( View.VISIBLE );
				// The checkbox shows the device's selected flag, which the menu actions read when
				// gathering devices.
				checkbox.setChecked( currentDevice.selected );
				checkbox.setOnClickListener( new CheckBoxListener( DeviceList.this, checkbox, position ) );
			}
			catch (final Exception e)
			{
				Logger.log( TAG + e.getMessage() );
			}
			return convertView;
		}
	}
}
