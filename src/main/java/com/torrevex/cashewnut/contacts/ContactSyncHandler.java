/*
 * Keeps stored contact requests in step with contact header messages from the dispatcher and posts
 * a notification for new requests addressed to this account. onMessage reads the request id and
 * status from either a nested header or the top level. A known request goes to
 * updateContactStatus; an unknown one is stored by processNewMessage, but only when it arrives in
 * the header form. Both paths update the matching contact and email records, and status 1 leads to
 * sendRequest, which may put the other party on the contact queue. Header messages also advance
 * the last sync time kept in shared preferences.
 */
package com.torrevex.cashewnut.contacts;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.activities.RequestsActivity;
import com.torrevex.cashewnut.contacts.model.ContactRecord;
import com.torrevex.cashewnut.contacts.model.ContactRequest;
import com.torrevex.cashewnut.contacts.json.MessageJsonParser;
import com.torrevex.cashewnut.contacts.db.ContactDatabase;
import com.torrevex.cashewnut.contacts.db.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.db.ContactRequestMapper;
import com.torrevex.cashewnut.contacts.db.EmailIdMapper;
import com.torrevex.cashewnut.contacts.ui.InviteContactsFragment;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.data.prefs.PreferencesHelper;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.sync.MessageDispatcher;
import com.torrevex.cashewnut.sync.MessageListener;
import com.torrevex.cashewnut.json.JsonUtils;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import net.torrevex.aqua.life.R;

import org.json.JSONObject;

/**
 * Handles contact header messages received from the server.
 */
public final class ContactSyncHandler implements MessageListener {

	/**
	 * Names the channel that onMessage accepts; the field is public and not final, so changing it
	 * changes which channel is handled.
	 */
	public static String CONTACT_HEADER_KEY = "contact_header";
	/**
	 * Each of these stays empty if the constructor throws before assigning it; an empty
	 * currentUserId makes every non-empty label count as another user.
	 */
	private String currentUserId = "";
	private String serverHost = "";
	private String serverToken = "";

	InviteContactsFragment contactUi = new InviteContactsFragment();
	/**
	 * Registers with the message dispatcher and loads the current account
	 * details.
	 */
	public ContactSyncHandler() {
		try {
			// add this object as listener to message dispatcher, so that it can
			// receive messages.
			MessageDispatcher.getInstance().addListener(this);

			currentUserId = AccountStore.getInstance().getAccount().cashewId;

			
			// The manager is initialized before the profile is read; the host and token feed the
			// server update in processNewMessage.
			AccountManager.initialize();
			UserProfile userProfile = AccountManager.getUserProfile();
			
			
			serverHost = userProfile.host;
			serverToken = userProfile.token;

		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the stored text, or an empty string when nothing is stored or the preferences can't
	 * be read; onMessage treats empty as no previous sync.
	 */
	public static String getLastMessageSyncTime() {
		String lastSync = "";

		try {
			SharedPreferences sharedPref = PreferencesHelper.getInstance(
					CashewnutApplication.application).preferences;

			lastSync = sharedPref.getString("lastMessageSyncTime", "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return lastSync;
	}

	/**
	 * Only statuses 1 and 2 change anything, and the request is saved under its requestIdText; any
	 * other value leaves it as it is.
	 */
	private void updateContactStatus(ContactRequest contactRequest, int status) {
		try {
			if (status == 2) {
				contactRequest.status = 2;

				ContactMessageMapper.getInstance().updateMessage(
						contactRequest, contactRequest.requestIdText, false);
			} else if (status == 1) {
				contactRequest.status = 1;

				ContactMessageMapper.getInstance().updateMessage(
						contactRequest, contactRequest.requestIdText, false);

				// Here we need to initialte the syncronisation for this
				// account
				String target = "";

				// A label other than ours makes the label the target; otherwise the display name
				// is used. The same target is passed to sendRequest and used to find records
				// below.
				if (!currentUserId.equals((contactRequest.label))) {
					target = contactRequest.label;
					sendRequest(target);

				} else {
					target = contactRequest.displayName;
					sendRequest(target);
				}

				ContactDatabase db = ContactDatabase.getInstance();

				// Every contact and email record for the target gets labelType 1 persisted, and
				// status 1 written to its request row keyed by its email field.
				Vector<ContactRecord> contacts = db
						.findByCashewId(target);

				if (contacts.size() > 0) {
					for (int j = 0; j < contacts.size(); j++) {
						ContactRecord cr = contacts.get(j);
						cr.labelType = 1;
						db.updateContact(cr);
						String phn = cr.email;
						cr.status = 1;
						ContactRequestMapper.getInstance().updateRequest(cr,
								phn);
					}
				}

				Vector<ContactRecord> emailIds = EmailIdMapper.getInstance()
						.getEmailsByCashewId(target);

				if (emailIds.size() > 0) {
					for (int j = 0; j < emailIds.size(); j++) {
						ContactRecord cr = emailIds.get(j);
						cr.labelType = 1;
						EmailIdMapper.getInstance().updateEmail(cr);
						String phn = cr.email;
						cr.status = 1;
						ContactRequestMapper.getInstance().updateRequest(cr,
								phn);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void processNewMessage(String message) {

		// parse this message and store the new contact request
		MessageJsonParser parser = new MessageJsonParser();
		ContactRequest contactRequest = MessageJsonParser.parseMessage(message);

		// A result of -1 skips all record updates, the server call and the notification.
		long request_id = ContactMessageMapper.getInstance().insertMessage(
				contactRequest);

		try {
			// The cast keeps -1 as -1; for a large id it keeps only the low 32 bits.
			if ((int) request_id != -1) {
				String contactId = contactRequest.message;

				if (contactId != null) {
					EmailIdMapper emailMapper = EmailIdMapper.getInstance();
					Vector<ContactRecord> records = emailMapper
							.getEmailsByAddress(contactId);

					// Email records matching the message field take the request's own status, not
					// a fixed value.
					if (records.size() > 0) {
						for (int j = 0; j < records.size(); j++) {
							ContactRecord cr = records.get(j);
							cr.displayName = cr.email;
							cr.status = contactRequest.status;
							ContactRequestMapper.getInstance().updateRequest(
									cr, cr.email);
						}
					}

				}

				contactId = contactRequest.reference;

				if (contactId != null) {
					ContactDatabase contactMapper = ContactDatabase
							.getInstance();
					// Contact rows are matched to the reference through findByContactRequestId
					// rather than by phone number.
					Vector<ContactRecord> records = contactMapper
							.findByContactRequestId(contactId);
					if (records.size() > 0) {
						for (int j = 0; j < records.size(); j++) {
							ContactRecord cr = records.get(j);
							cr.displayName = cr.email;
							cr.status = contactRequest.status;
							ContactRequestMapper.getInstance().updateRequest(
									cr, cr.email);
						}
					}
				}

				// Status 1 only triggers sendRequest; any other status reports the request to the
				// server and may notify the user.
				if (contactRequest.status == 1) {

					if (!currentUserId.equals((contactRequest.label))) {
						sendRequest(contactRequest.label);
					}

					else {
						sendRequest(contactRequest.displayName);
					}

				} else {

					try {
						// The server update is skipped when offline, and its failures are only
						// printed, so the notification still follows.
						if (CashewnutApplication.isNetworkAvailable()) {
							AccountApi.getInstance().updateServer(serverHost,
									serverToken, currentUserId, contactRequest);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Only a request whose label is our own id produces a notification and an
					// activity callback.
					if (currentUserId.equals((contactRequest.label))) {

						CashewnutApplication application = CashewnutApplication
								.getInstance();

						try {
							// Fills the static application and notification manager when they are
							// unset, because the calls below use them.
							if (CashewnutApplication.application == null) {
								CashewnutApplication.application = application;
							}

							if (CashewnutApplication.notificationManager == null) {
                                CashewnutApplication.notificationManager = (NotificationManager) CashewnutApplication.application
										.getSystemService(Context.NOTIFICATION_SERVICE);
							}

							ActivityManager am = (ActivityManager) CashewnutApplication.application
									.getSystemService(Context.ACTIVITY_SERVICE);
							// only the top task is needed
							ActivityManager.RunningTaskInfo foregroundTaskInfo = am
									.getRunningTasks(1).get(0);
							android.content.ComponentName foregroundActivity = foregroundTaskInfo.topActivity;
							boolean canShowPopup = true;

							// open the requests screen directly when the app is
							// already in front on another screen than the launcher
							if (foregroundActivity
									.getPackageName()
									.equals(CashewnutApplication.application
											.getPackageName())
									&& !foregroundActivity
											.getClassName()
											.equals("com.torrevex.cashewnut.LauncherActivity")) {

								// False selects RequestsActivity below; the default true selects
								// LauncherActivity.
								canShowPopup = false;
							}

                            CashewnutApplication.unreadTotal = 1;

							Intent myFilteredResponse;

							if (canShowPopup == true) {
								myFilteredResponse = new Intent(
										CashewnutApplication.application,
										LauncherActivity.class);

							} else {
								myFilteredResponse = new Intent(
										CashewnutApplication.application,
										RequestsActivity.class);
							}

                            // The notification posted under the old id is cancelled before a new
                            // one is built.
                            CashewnutApplication.notificationManager.cancel(CashewnutApplication.notificationId);

                            // The new id is the current time in milliseconds truncated to 32 bits;
                            // it is also the PendingIntent request code, so each notification gets
                            // its own pending intent.
                            CashewnutApplication.notificationId = (int) System.currentTimeMillis();

							PendingIntent pendingIntent = PendingIntent
									.getActivity(
											CashewnutApplication.application,
                                            CashewnutApplication.notificationId,
											myFilteredResponse,
											PendingIntent.FLAG_UPDATE_CURRENT);
							String title = CashewnutApplication.appContext
									.getString(R.string.app_name);
							String notificationText = CashewnutApplication.appContext
									.getString(R.string.app_receive_request);

							NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
									CashewnutApplication.application)
									.setSmallIcon(R.drawable.ic_stat_cashew_logo)
									.setContentTitle(title)
									.setContentText(notificationText)
									.setStyle(
											new NotificationCompat.BigTextStyle()
													.bigText(notificationText))
									.setContentIntent(pendingIntent);
                            CashewnutApplication.lastNotification = notificationBuilder.build();

                            // Auto-cancel removes the notification when the user taps it.
                            CashewnutApplication.lastNotification.flags |= Notification.FLAG_AUTO_CANCEL;

							NotificationSettingsRepository notificationSetting = new NotificationSettingsRepository();
							// With no settings, or with a mode other than 1, 2 or 3, the
							// notification carries no sound or vibration defaults.
							AppSettings settings = NotificationSettingsRepository
									.getSettings();

							// 1: sound, 2: vibrate, 3: both
							if (settings != null
									&& settings.notificationMode == 1) {
                                CashewnutApplication.lastNotification.defaults |= Notification.DEFAULT_SOUND;
							} else if (settings != null
									&& settings.notificationMode == 2) {
                                CashewnutApplication.lastNotification.defaults |= Notification.DEFAULT_VIBRATE;
							} else if (settings != null
									&& settings.notificationMode == 3) {
                                CashewnutApplication.lastNotification.defaults |= Notification.DEFAULT_SOUND;
                                CashewnutApplication.lastNotification.defaults |= Notification.DEFAULT_VIBRATE;
							}

                            CashewnutApplication.notificationManager.notify(CashewnutApplication.notificationId, CashewnutApplication.lastNotification);

						} catch (Exception e) {
							// Notification failures are only logged, so the activity callback
							// below still runs.
							Logger.log(CashewnutApplication.logPrefix
									+ e.getMessage());
						}

						// The open activity, if there is one, is told about the request as a
						// contact update.
						if (CashewnutActivity.activeInstance != null) {
							try {
								CashewnutActivity.activeInstance
										.onContactRequest(contactRequest,
												Message.CONTACT_UPDATE);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns at once for a null or blank target, and otherwise queues the trimmed target unless
	 * the stored contact has both a non-blank cashew id and phone. For example, a contact with an
	 * id but a blank phone is queued, and so is one with neither.
	 */
	private static void sendRequest(String target){
		
		try{
			if(target == null || target.trim().equals("")){
				return;
			}
			
			com.torrevex.cashewnut.model.Contact contact = com.torrevex.cashewnut.data.store.ContactStore.getInstance().getContact(target);
			String remoteId = contact.cashewId;
			String remotePh = contact.phone;
			
			if(remoteId != null && remoteId.trim().length() > 0){
				if(remotePh == null || remotePh.trim().equals("")){
					try{
						com.torrevex.cashewnut.connection.ContactQueue.getInstance().enqueue(target.trim());
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
			else{
				try{
					com.torrevex.cashewnut.connection.ContactQueue.getInstance().enqueue(target.trim());
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Handles a contact header message: updates a known contact request or
	 * stores a new one, and remembers the latest sync time.
	 */
	@Override
	public final void onMessage(String channel, String message) {
		// Messages on other channels are ignored.
		if (channel.equals(CONTACT_HEADER_KEY)) {
			try {
				JSONObject jsonMsg = new JSONObject(message);
				JSONObject msgHeader = null;

				if (jsonMsg.has("header")) {
					msgHeader = (JSONObject) jsonMsg.get("header");

					// An empty header skips the request update but still reaches the sync time
					// step.
					if (msgHeader.length() > 0) {
						String id = msgHeader.getString("id");
						int status = msgHeader.getInt("status");

						ContactRequest rqst = ContactMessageMapper
								.getInstance().getMessage(id, false);

						// A missing request, or one with requestId -1, counts as new, and the
						// whole message rather than just the header is handed on for parsing.
						if (rqst == null || rqst.requestId == -1) {
							processNewMessage(message);
						}

						else {
							updateContactStatus(rqst, status);
						}
					}

					try {
						// Timestamps follow the yyyy-MM-dd HH:mm:ss pattern; one that fails to
						// parse is printed and the stored value is kept.
						String lastSync = JsonUtils.getTimestamp(message);

						if (lastSync != null && !lastSync.trim().equals("")) {
							SimpleDateFormat inputFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							Date newDate = inputFormat.parse(lastSync);

							String previousSync = getLastMessageSyncTime();

							// The time is stored only when none exists or the new one is strictly
							// later, so an older or equal timestamp never moves it back.
							if (previousSync == null || previousSync.trim().equals("")
									|| (newDate.compareTo(inputFormat
											.parse(previousSync)) > 0)) {
								SharedPreferences sharedPref = PreferencesHelper
										.getInstance(
												CashewnutApplication.application).preferences;
								SharedPreferences.Editor editor = sharedPref
										.edit();

								editor.putString("lastMessageSyncTime",
										lastSync);
								// commit writes the value synchronously before returning.
								editor.commit();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

					// Without a header only known requests are updated; an unknown id is ignored
					// rather than stored.
					String id = jsonMsg.getString("id");
					int status = jsonMsg.getInt("status");
					ContactRequest rqst = ContactMessageMapper.getInstance()
							.getMessage(id, false);

					if (rqst != null && rqst.requestId != -1) {
						updateContactStatus(rqst, status);
					}
				}

			}
			catch (Exception ex) {
				// Malformed JSON or a missing id or status field ends up here and is only printed.
				ex.printStackTrace();
			}
		}
	}
}
