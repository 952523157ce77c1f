/*
 * Renames a group. onCreate reads the user, group id and current name from the intent, fills the
 * field and registers for group update events. On OK, a non-empty name that differs from the
 * stored one, compared without regard to case, is packed into a GroupInfo and handed to
 * SaveGroupRunnable behind a progress dialog. The screen closes with result 12 only when a group
 * update event arrives carrying a GroupInfo.
 */
package com.torrevex.cashewnut.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.ProgressDialogHelper;

import net.torrevex.aqua.life.R;

public class EditGroupNameActivity extends CashewnutActivity implements
		View.OnClickListener, EventBus.Listener {

	static String TAG = "EditGroupNameActivity";
	private Button okButton;
	/** group name widget */
	private EditText groupNameField;
	/**
	 * Replaced in onCreate by the intent extras, which are null when the extra is absent.
	 */
	String cashewId = "";
	String groupId = "";
	String groupName = "";

	

	@Override
	public final void onEvent(int eventId, Object... arguments) {
		// The progress dialog shown in onClick stays up until this event arrives; other argument
		// types are ignored.
		if (arguments[0] instanceof GroupInfo) {

			
			ProgressDialogHelper.dismissProgress();
			setResult(12);
			finish();
		}

	}
	
	@Override
	public void onClick(View v) {
		// process only registered click events
		switch (v.getId()) {
		case R.id.btn_ok:
			try {
				String newGroupName = groupNameField.getText().toString()
						.trim();
				boolean networkConnected = CashewnutApplication
						.checkNetworkConnected();

				if (networkConnected) {
					if (newGroupName != null
							&& !newGroupName.trim().equals("")) {

						// The stored group is looked up by the id passed in the intent, and its
						// name, not the intent extra, is what the new name is compared with.
						GroupInfo groupInfo = GroupDao.getInstance()
								.getGroup(groupId, true);
						// A negative id stops here before any progress dialog is shown, so the
						// screen stays as it is.
						if (groupInfo.id < 0) {
							return;
						}
						// Case-insensitive: renaming "Family" to "family" saves nothing and leaves
						// the screen open.
						if (!newGroupName.equalsIgnoreCase(groupInfo.name)) {
							ProgressDialogHelper.showProgress(this);
							
							GroupInfo group = new GroupInfo();
							group.id = groupInfo.id;
							group.userName = cashewId;
							group.groupId = groupId;
							group.name = newGroupName;
							group.action = 3;
							// onClick already runs on the UI thread, so runOnUiThread runs the
							// runnable at once rather than queueing it.
							EditGroupNameActivity.this.runOnUiThread(new SaveGroupRunnable(this,group));
						}
					}
				} else {
					CashewnutApplication.showCenterToast(
							getApplicationContext(),
							getString(R.string.sender_network_unavailable));

				}

			} catch (Exception ex) {
				Logger.log(TAG + ex.getMessage());
			}

			break;
		}

	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_groupname);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// assign the values in variables

		cashewId = getIntent().getStringExtra("CashewID");
		groupId = getIntent().getStringExtra("GroupID");
		groupName = getIntent().getStringExtra("GroupName");
		groupNameField = ((EditText) findViewById(R.id.groupname));
		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		findViewById(R.id.RootView); // id for root View

		groupNameField.setText(groupName);

		// Paired with the unregister in onDestroy, so the bus does not keep delivering events to a
		// finished activity.
		EventBus.getInstance().register(this,EventBus.EVENT_GROUP_UPDATED);
	}

	@Override
	protected void onDestroy() {
		EventBus.getInstance().unregister(this, EventBus.EVENT_GROUP_UPDATED);
		super.onDestroy();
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
}
