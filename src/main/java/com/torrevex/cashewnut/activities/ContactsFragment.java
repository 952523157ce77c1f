/*
 * Shows the stored contacts, minus the user's own id and the CASHEW entry, and routes the user
 * from one of them into a conversation. onCreateView reads forwarded file and message extras and
 * the account, then loadContacts fills visibleContacts, the list the ContactAdapter displays; the
 * forwarded extras are handed on to whichever screen opens next. A tap opens a one-to-one
 * conversation unless an action mode is active, in which case taps toggle adapter.selected and the
 * action menu turns the selection into a group through CreateGroupTask. AddContactsTask pushes
 * stored contact ids to the server, and FetchProfileTask adds a contact from a fetched profile.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.adapter.ContactAdapter;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.NewMessageActivity;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.HttpClient;
import com.torrevex.cashewnut.network.api.ServerSync;
import com.torrevex.cashewnut.util.CallLogBuilder;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.ProgressDialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import net.torrevex.aqua.life.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactsFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Raw result of the last ContactStore read; loadContacts filters it into visibleContacts.
	 */
	ArrayList<Contact> contacts;
	static String TAG = "ContactsFragment";
	ListView listView;
	ContactAdapter adapter;
	/**
	 * Ids of the contacts currently shown, rebuilt by loadContacts; FetchProfileTask uses the
	 * result of add to tell a new contact from one already listed.
	 */
	Set<String> selectedNumbers = new HashSet<String>();
	public ActionMode actionMode;
	ArrayList<Contact> visibleContacts = new ArrayList<Contact>();
	ArrayList<Contact> allContacts = new ArrayList<Contact>();
	private FloatingActionButton fab;
	/**
	 * Own account id, set in onCreateView; it is excluded from the list and used as sender and as
	 * first group member.
	 */
	private String localNumber = "";
	String accountId = "";
	String accountPassword = "";
	/**
	 * Forwarded content taken from the host intent and passed on unchanged to the next screen;
	 * these stay empty when the intent carries no extras.
	 */
	String filePath = "";
	String mimeType = "";
	String forwardedMessage = "";
	String forwardedAttachment = "";
	Context context = null;
	View rootView = null;
	SearchView searchView = null;

	/**
	 * Flips the row's selection, using delete rather than put(false) so selected.size() counts
	 * only chosen rows. The action mode starts on the first selection and finishes when the last
	 * is cleared; finishing runs onDestroyActionMode, which nulls actionMode, so no title is set
	 * then. Otherwise the title shows the count, e.g. two rows give "2 " plus the selected label.
	 */
	void toggleSelection(int position) {
		try {
			boolean hasSelection = true;
			if (!this.adapter.selected.get(position))
				this.adapter.selected.put(position, true);
			else
				this.adapter.selected.delete(position);
			this.adapter.notifyDataSetChanged();
			if (this.adapter.selected.size() <= 0)
				hasSelection = false;
			if ((hasSelection) && (this.actionMode == null))
				this.actionMode = getActivity().startActionMode(
						new ActionModeCallback());
			else if ((!hasSelection) && (this.actionMode != null))
				this.actionMode.finish();
			if (this.actionMode != null) {
				String title = String.valueOf(this.adapter.selected
						.size())
						+ " "
						+ getString(R.string.conversation_view_selected);
				this.actionMode.setTitle(title);
			}
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
	}

	/**
	 * Accepts non-blank input longer than two characters made of ASCII letters and digits, with at
	 * most one '.' or '_' that must sit between alphanumerics. For example "ab_c" passes, while
	 * "a__b", "_abc" and "ab" fail; the length check counts untrimmed characters, but any space
	 * fails the pattern anyway.
	 */
	public static boolean isValidUsername(String username) {
		return (username != null) && (!username.trim().equals(""))
				&& (username.length() > 2)
				? Pattern.compile("^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$")
						.matcher(username).matches()
				: false;
	}

	/**
	 * Drives the contextual menu opened by toggleSelection; its one action builds a group from the
	 * selected rows.
	 */
	private final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public final boolean onActionItemClicked(ActionMode mode,
				MenuItem item) {
			switch (item.getItemId()) {
			default:
				return false;
			case R.id.createpGroup:
				ArrayList selectedContacts = new ArrayList();
				try {
					SparseBooleanArray selection = ContactsFragment.this.adapter.selected;
					// Walks the selection from its last entry down and takes the contact at each
					// position still marked true, so contacts are gathered in reverse position
					// order.
					for (int i = -1 + selection.size(); i >= 0; i--)
						if (selection.valueAt(i))
							selectedContacts
									.add(ContactsFragment.this.adapter
											.getEntity(selection
													.keyAt(i)));
					new ContactsFragment.CreateGroupTask()
							.execute(new ArrayList[] { selectedContacts });
					// true is returned on both paths, so the click counts as handled even when
					// collecting the contacts fails.
					return true;
				} catch (Exception e) {
					Logger.log(ContactsFragment.TAG
							+ e.getMessage());
					return true;
				}
			}
		}

		@Override
		public final boolean onCreateActionMode(ActionMode mode,
				Menu menu) {
			mode.getMenuInflater().inflate(
					R.menu.contacts_actionmode_menu, menu);
			return true;
		}

		@Override
		public final void onDestroyActionMode(ActionMode mode) {
			// A fresh empty selection clears every highlighted row, and nulling actionMode lets
			// the next toggleSelection start a new mode.
			ContactsFragment.this.adapter.selected = new SparseBooleanArray();
			ContactsFragment.this.adapter.notifyDataSetChanged();
			ContactsFragment.this.actionMode = null;
		}

		@Override
		public final boolean onPrepareActionMode(ActionMode mode,
				Menu menu) {
			// Returning false tells the framework the menu needs no update.
			return false;
		}
	}

	/**
	 * Sends the given ids to the server under the account credentials behind a progress dialog,
	 * then reloads the local list.
	 */
	private final class AddContactsTask extends
			AsyncTask<ArrayList<String>, Void, Boolean> {
		ArrayList<String> selectedNumbers = new ArrayList<String>();
		protected ProgressDialog progressDialog;

		/**
		 * A failing server call is only logged; both paths return true, so onPostExecute always
		 * reloads the contacts.
		 */
		protected final Boolean addToServer(ArrayList<String>[] params) {
			this.selectedNumbers = params[0];
			try {
				ServerSync.getInstance().addContacts(
						ContactsFragment.this.accountId,
						ContactsFragment.this.accountPassword,
						this.selectedNumbers);
				return true;
			} catch (Exception e) {
				Logger.log(ContactsFragment.TAG + e.getMessage());
			}

			return true;
		}

		@Override
		protected final Boolean doInBackground(ArrayList<String>... params) {
			return addToServer(params);
		}

		@Override
		protected final void onPostExecute(Boolean success) {
			if (success)
				ContactsFragment.this.loadContacts();
			this.progressDialog.dismiss();
		}

		@Override
		protected final void onPreExecute() {
			// The dialog is indeterminate and not cancelable (the last two arguments), so it stays
			// until onPostExecute dismisses it.
			this.progressDialog = ProgressDialog
					.show(ContactsFragment.this.getActivity(), "",
							ContactsFragment.this.getString(R.string.login_please_wait),
							true, false);
		}
	}

	/**
	 * Turns the selected contacts into a group conversation: it checks the network, stores and
	 * sends the group, waits for a thread id and returns an Intent for ConversationViewActivity,
	 * or null on failure or timeout.
	 */
	final class CreateGroupTask extends AsyncTask<ArrayList<Contact>, Void, Intent> {
		final ContactsFragment fragment = ContactsFragment.this;
		private Intent createConversation(ArrayList<Contact> params) {
			try {
				// Without a network the error is shown on the UI thread and no group is stored.
				if (!CashewnutApplication.checkNetworkConnected()) {
					try {
						getActivity().runOnUiThread(
								new NetworkErrorRunnable(CreateGroupTask.this));
					} catch (Exception e) {
						Logger.log(TAG + e.getMessage());
					}
					return null;
				}
				// The name is the selected count, e.g. three contacts give "3 Recipients"; the own
				// account is not counted.
				String groupName = params.size()
						+ " Recipients";
				if ((!groupName.equals("")) && (params != null)
						&& (params.size() > 0)) {
					// Own id goes first, then each selected id only if not yet present, so
					// duplicates and a selected own id appear once.
					JSONArray recipients = new JSONArray();
					recipients.put(localNumber);
					for (int j = 0; j < params.size(); j++)
						if (indexOfRecipient(recipients,
								params.get(j).cashewId) < 0)
							recipients.put(params.get(j).cashewId);
					GroupInfo groupInfo = new GroupInfo();
					groupInfo.name = groupName;
					groupInfo.ownerId = localNumber;
					groupInfo.members = recipients;
					// The local row id, narrowed to int, identifies the group while polling;
					// action 2 is set before the group is sent.
					int i = (int) GroupDao.getInstance()
							.insert(groupInfo);
					groupInfo.id = i;
					groupInfo.action = 2;
					OutboundManager.getInstance().sendGroup(groupInfo);
					int k = 0;
					String threadId;
					// Poll until the server has assigned a thread id to the new group
					while (true) {
						// Waits 2 s before each read; k runs from 0 to 8, so there are at most
						// nine reads, about 18 seconds, before giving up.
						Thread.sleep(2000L);
						String groupKey = String.valueOf(i);
						GroupInfo group;
						// groupKey comes from String.valueOf and is never blank, so the lookup
						// always runs; a thread id counts only when it is non-empty.
						if (groupKey != null && !groupKey.trim().equalsIgnoreCase("")
								&& (group = GroupDao.getInstance().getGroup(groupKey,
										false)).threadId != null
								&& !group.threadId.equals("")) {
							threadId = group.threadId;
						} else {
							threadId = null;
						}
						if (threadId != null && !threadId.equals(""))
							break;
						int next = k + 1;
						if (k >= 8)
							break;
						k = next;
					}
					// The thread id fills both threadId and groupId, and "to" is left empty.
					if (threadId != null && !threadId.equals("")) {
						Intent intent = new Intent(context,
								ConversationViewActivity.class);
						intent.putExtra("from", localNumber);
						intent.putExtra("to", "");
						intent.putExtra("threadId",
								threadId);
						intent.putExtra("groupId",
								threadId);
						intent.putExtra("filePath", filePath);
						intent.putExtra("mimeType", mimeType);
						intent.putExtra("forwarded_message",
								forwardedMessage);
						return intent;
					}
					return null;
				}
				return null;
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}
			return null;
		}

		/**
		 * Linear search using String.equals; returns the first matching index or -1, and an
		 * element that cannot be read is logged and skipped.
		 */
		int indexOfRecipient(JSONArray array, String recipient) {
			for (int i = 0; i < array.length(); i++)
				try {
					if (recipient.equals(array.get(i))) {
						return i;
					}
				} catch (JSONException e) {
					Logger.log(TAG + e.getMessage());
				}
			return -1;
		}

		@Override
		protected final Intent doInBackground(ArrayList<Contact>... params) {
			return createConversation(params[0]);
		}

		@Override
		protected final void onPostExecute(Intent intent) {
			super.onPostExecute(intent);
			ProgressDialogHelper.dismissProgress();
			// The progress is dismissed on every outcome; the conversation opens only while the
			// fragment is still attached, after which the host activity is finished.
			if (intent != null) {
				try {
					if (getActivity() != null) {
						ContactsFragment.this.context.startActivity(intent);
						getActivity().finish();
					}
				} catch (Exception e) {
					Logger.log(TAG + e.getMessage());
				}
			}

		}

		@Override
		protected final void onPreExecute() {
			ProgressDialogHelper.showProgress(getActivity());
		}
	}

	/**
	 * Looks up another user's profile on the server and, on success, stores the contact and adds
	 * it to the list. Arguments come in the order user id, password, contact id.
	 */
	final class FetchProfileTask extends AsyncTask<String, Void, String> {
		String userId = "";
		String contactId = "";
		String password = "";
		protected ProgressDialog progressDialog;

		protected final String fetchProfile(String[] args) {
			userId = args[0];
			password = args[1];
			contactId = args[2];
			String response = "";
			try {
				// The password is sent as a POST form field; on any failure the empty response
				// cannot be parsed, so onPostExecute reaches its JSONException branch and only
				// dismisses the dialog.
				String url = AppConfig.apiBaseUrl + "/user/" + this.userId + "/otheruser/cashewnut/" + this.contactId + "/getprofile/";
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(
						Arrays.asList(new BasicNameValuePair[] { new BasicNameValuePair(
								"password", this.password) }));
				response = new HttpClient().post(url, params);
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}
			return response;
		}

		@Override
		protected final void onPostExecute(String response) {
			try {
				JSONObject json = new JSONObject(response);
				Integer status = (Integer) json.get("status");
				// Status 0 means success and 30002 means the id does not exist; any other status
				// just closes the dialog.
				if (status.intValue() == 0) {
					String name = json.getString("name");
					String phone = json.getString("phone");
					String email = json.getString("email");
					ContactStore store = ContactStore.getInstance();
					Contact contact = store.getContact(this.contactId);
					// A stored contact with a non-blank name is updated, otherwise a new row is
					// inserted; the returned object is then filled in so it can be listed.
					if ((contact.name != null) && (contact.name.trim().length() > 0))
						store.updateContact(this.contactId, name, phone, email);
					else
						store.insertContact(this.contactId, name, phone, email);
					contact.name = name;
					contact.phone = phone;
					contact.email = email;
					contact.cashewId = this.contactId;
					// Set.add returns false when the id is already listed, which picks the
					// "already added" toast; otherwise the contact is appended and the list
					// re-sorted with NameComparator.
					if (ContactsFragment.this.selectedNumbers.add(contact.cashewId)) {
						ContactsFragment.this.visibleContacts.add(contact);
						Collections.sort(ContactsFragment.this.visibleContacts, new NameComparator(this));
						CashewnutApplication.showCenterToast(
								ContactsFragment.this.getActivity(),
								ContactsFragment.this.getString(R.string.added_contact));
					} else
						CashewnutApplication.showCenterToast(
							ContactsFragment.this.getActivity(),
							ContactsFragment.this.getString(R.string.already_added_contact));
				} else if (status.intValue() == 30002)
					CashewnutApplication.showCenterToast(
							ContactsFragment.this.getActivity(),
							ContactsFragment.this.getString(R.string.message_compose_not_exist));
				this.progressDialog.dismiss();
				return;
			} catch (JSONException e) {
				Logger.log(ContactsFragment.TAG + e.getMessage());
				this.progressDialog.dismiss();
			}
		}

		@Override
		protected final void onPreExecute() {
			this.progressDialog = ProgressDialog.show(ContactsFragment.this.getActivity(),
					"",
					ContactsFragment.this.getString(R.string.login_please_wait),
					true, false);
		}

		@Override
		protected final String doInBackground(String... args) {
			return fetchProfile(args);
		}
	}

	/**
	 * Builds the add-contact dialog; the cancel and OK buttons get their handlers from
	 * CancelDialogListener and ValidateIdListener, each given this fragment and the dialog, and OK
	 * also the text field.
	 */
	public final void showAddContactDialog() {
		try {
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.add_contact);
			dialog.setTitle(getString(R.string.add_contact));
			final EditText editText = (EditText) dialog
					.findViewById(R.id.add_contact);
			Button okButton = (Button) dialog
					.findViewById(R.id.dialogButtonOK);
			Button cancelButton = (Button) dialog
					.findViewById(R.id.dialogButtonCancel);
			cancelButton.setOnClickListener(new CancelDialogListener(this, dialog));
			dialog.show();
			okButton.setOnClickListener(new ValidateIdListener(this, editText, dialog));
			return;
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
	}

	final void loadContacts() {
		try {
			// Cleared in place rather than replaced, so this is the same list instance that was
			// handed to ContactAdapter. selectedNumbers is rebuilt alongside it with the ids shown.
			visibleContacts.clear();
			selectedNumbers.clear();
			contacts = ContactStore.getInstance().getContacts();
			if (contacts != null)
				for (int i = 0; i < contacts.size(); i++) {
					Contact contact = contacts.get(i);
						// The own account and the CASHEW entry (in any case) are left out of both
						// visibleContacts and selectedNumbers.
						if ((contact.cashewId.equals(localNumber))
								|| (contact.cashewId.equalsIgnoreCase("CASHEW")));
						else {
							visibleContacts.add(contact);
							selectedNumbers.add(contact.cashewId);
						}
				}
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		default:
			return;
		// The floating button opens the same add-contact dialog as the menu's add item.
		case R.id.fab:
			try {
				this.showAddContactDialog();
				this.adapter.notifyDataSetChanged();
				return;
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}
		}
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		try {
			this.getActivity().getMenuInflater().inflate(R.menu.contacts_menu, menu);
			MenuItem searchItem = menu.findItem(R.id.action_search);
			// The SearchView needs the action bar's themed context, so the host must be a
			// ContactTabsActivity; otherwise the cast fails and the error is only logged.
			this.searchView = new SearchView(((ContactTabsActivity) getActivity()).getSupportActionBar()
					.getThemedContext());
			// The search field collapses into its icon.
			MenuItemCompat.setShowAsAction(searchItem,
					MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			MenuItemCompat.setActionView(searchItem, searchView);
			searchView.setOnQueryTextListener(new SearchQueryListener(this));
			return;
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		rootView = inflater.inflate(R.layout.contact_fragment_list,
				container, false);
		setHasOptionsMenu(true);
		try {
			listView = ((ListView) rootView.findViewById(R.id.list));
			listView.getDrawingCache(false);
			listView.setScrollingCacheEnabled(false);
			listView.setCacheColorHint(0);
			contacts = new ArrayList<Contact>();
			context = getActivity();
			Intent intent = getActivity().getIntent();
			fab = ((FloatingActionButton) rootView.findViewById(R.id.fab));
			fab.setOnClickListener(this);
			// Extras are read only when the intent has at least one; any missing key then gives
			// null in place of the empty default.
			if ((intent != null) && (intent.getExtras() != null)
					&& (intent.getExtras().size() > 0))
				try {
					// The button is shown only when the caller passes true under this key.
					if (intent.getBooleanExtra("fabVisibity", false))
						fab.setVisibility(View.VISIBLE);
					else
						fab.setVisibility(View.GONE);
					filePath = intent.getStringExtra("filePath");
					if ((filePath != null) && (!filePath.equals("")))
						mimeType = intent.getStringExtra("mimeType");
					forwardedAttachment = intent.getStringExtra("forwarded_attchment");
					mimeType = intent.getStringExtra("mimeType");
					forwardedMessage = intent.getStringExtra("forwarded_message");
				} catch (Exception e) {
					Logger.log(TAG + e.getMessage());
				}
			// The own id has to be known before loadContacts, which filters on it.
			localNumber = AccountStore.getInstance().getAccount().cashewId;
			AccountManager.initialize();
			UserProfile userProfile = AccountManager.getUserProfile();
			accountId = userProfile.username;
			accountPassword = userProfile.password;
			loadContacts();
			this.adapter = new ContactAdapter(getActivity(), visibleContacts);
			listView.setAdapter(this.adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(new ListLongClickListener(this));
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
		// An action mode left from an earlier view is finished, which resets the selection.
		if (this.actionMode != null)
			this.actionMode.finish();
		return rootView;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		try {
			// Outside an action mode a tap opens a one-to-one conversation whose thread id is
			// built from the own id and that single recipient, then closes the host; inside one it
			// toggles the row.
			if (this.actionMode == null) {
				// position indexes visibleContacts, the same list the adapter shows.
				Contact contact = visibleContacts.get(position);
				Intent intent = new Intent(getActivity(),
						ConversationViewActivity.class);
				Vector<String> recipients = new Vector<String>();
				recipients.add(contact.cashewId);
				String threadId = CallLogBuilder.buildThreadId(localNumber,
						recipients);
				intent.putExtra("from", localNumber);
				intent.putExtra("to", contact.cashewId);
				intent.putExtra("threadId", threadId);
				intent.putExtra("groupId", "");
				intent.putExtra("filePath", filePath);
				intent.putExtra("mimeType", mimeType);
				intent.putExtra("forwarded_message", forwardedMessage);
				intent.putExtra("forwarded_attchment", forwardedAttachment);
				getActivity().startActivity(intent);
				getActivity().finish();
				return;
			}
			toggleSelection(position);
			return;
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Unknown items are reported as handled; only contacts_sync and contacts_add fall through
		// to the sync below.
		switch (item.getItemId()) {
		default:
			return true;
		case R.id.contacts_new:
			try {
				Intent intent = new Intent(getActivity(),
						NewMessageActivity.class);
				intent.putExtra("filePath", filePath);
				intent.putExtra("mimeType", mimeType);
				intent.putExtra("forwarded_message", forwardedMessage);
				intent.putExtra("forwarded_attchment", forwardedAttachment);
				getActivity().startActivity(intent);
				getActivity().finish();
				return true;
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
				return true;
			}
		case R.id.contacts_sync:
			break;
		case android.R.id.home:
			// The up button returns RESULT_OK to the caller before closing.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
			return true;
		case R.id.contacts_add:
			try {
				showAddContactDialog();
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}
			break;
		}
		// Both "sync" and "add" end with a contact sync against the server
		try {
			// Every stored contact id is sent, not only the visible ones.
			ArrayList<String> arrayList = (ArrayList<String>) ContactStore.getInstance().getContactIds();
			new AddContactsTask().execute(new ArrayList[]{arrayList});
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
		return true;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Reloads from the store each time the fragment resumes, so contacts changed elsewhere are
		// picked up.
		loadContacts();
	}

	@Override
	public final void setUserVisibleHint(boolean isVisibleToUser) {
		// Acts only when the fragment is hidden and its list exists, reapplying the list's current
		// choice mode.
		if ((!isVisibleToUser) && (this.listView != null)) {
			this.listView.setChoiceMode(this.listView.getChoiceMode());
		}
	}
}
