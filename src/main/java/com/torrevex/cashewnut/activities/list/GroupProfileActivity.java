/*
 * Shows a group's profile screen: the group is loaded from local storage by the "GROUP_ID" intent
 * extra, its name, member list and picture are drawn, and admins get menus to add members or
 * change a member's role. Each role change checks the network, posts a runnable and shows a
 * progress dialog. The dialog is closed, and the screen redrawn, when the EventBus delivers an
 * updated GroupInfo with the same id to onEvent. Gallery and camera results are rotated and
 * rewritten as JPEG before loadProfilePicture shows them. The shared state is the group, the
 * members list and the canManageMembers, isCreatorAdmin and isAdminUser flags, which both menu
 * builders read.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.GroupCreateActivity;
import com.torrevex.cashewnut.adapter.GroupProfileAdapter;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.util.BitmapRotator;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.ImageLoader;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.MediaUtils;
import com.torrevex.cashewnut.util.ProgressDialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.torrevex.aqua.life.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupProfileActivity extends CashewnutActivity implements EventBus.Listener {

	/**
	 * Group being shown; onEvent replaces it only with a GroupInfo whose id matches.
	 */
	GroupInfo group;
	ListView memberList;
	ImageView iconView;
	TextView nameView;
	TextView editImageView;
	Button exitButton;
	RelativeLayout notGroupMemberLayout;
	Menu optionsMenu = null;
	/**
	 * Taken from the "GROUP_ID" extra; it is also the base file name of the group picture, groupId
	 * + ".jpg".
	 */
	String groupId = "";
	SharedPreferences prefs;
	RelativeLayout features4Layout = null;
	SwitchCompat feature4Switch = null;
	GroupProfileAdapter adapter;

	/**
	 * Indexed by list position: both context menu methods use menuInfo.position to pick the
	 * contact, so its order must match the adapter rows.
	 */
	ArrayList<Contact> members = new ArrayList<Contact>();
	/**
	 * These three flags decide which menu items are offered; canManageMembers must be true before
	 * any context menu or add item is changed.
	 */
	boolean canManageMembers = false;
	boolean isCreatorAdmin = false;
	boolean isAdminUser = false;
	boolean isLoading = false;
	boolean resultChanged = false;

	static String TAG = "GroupProfileActivity";
	/**
	 * 15.0 × 1048576 = 15,728,640 bytes, that is 15 MiB.
	 */
	private double maxImageBytes = 15.0 * 1048576;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		activeInstance = this;
		setContentView(R.layout.group_profile);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		iconView = (ImageView) findViewById(R.id.icon);
		prefs = getSharedPreferences("data", MODE_PRIVATE);

		editImageView = (TextView) findViewById(R.id.editimage);
		memberList = (ListView) findViewById(R.id.list);

		memberList.getDrawingCache(false);
		memberList.setScrollingCacheEnabled(false);
		// A cache color hint of 0 is transparent, so the list shows its own background while it
		// scrolls.
		memberList.setCacheColorHint(0);

		nameView = (TextView) findViewById(R.id.name);
		exitButton = (Button) findViewById(R.id.exit);

		notGroupMemberLayout = (RelativeLayout) findViewById(R.id.not_group_member);

		features4Layout = (RelativeLayout) findViewById(R.id.features4Layout);

		feature4Switch = (SwitchCompat) findViewById(R.id.feature4);

		editImageView.setOnClickListener(new PhotoPickerClickListener(this));

		lastInteractionTime = System.currentTimeMillis();
		// A missing extra gives null here, and loadItem decides what that yields.
		groupId = getIntent().getStringExtra("GROUP_ID");

		group = MediaUtils.loadItem(groupId);

		// isCurrentUserAdmin returns false for a group missing from storage, so group is non-null
		// whenever the status test below runs.
		if (isCurrentUserAdmin(groupId) && CashewnutActivity.groupFeatureEnabled) {

			// A null, empty or "available" status counts as available; the same three-way test
			// guards name editing and both menus.
			if (group.status == null 
					|| group.status.equalsIgnoreCase("")
					|| group.status.equalsIgnoreCase(getString(R.string.group_available))) {

				final GroupInfo requestedGroup = group;

				if(CashewnutApplication.checkNetworkConnected()) {
					// runOnUiThread called on the UI thread runs the runnable at once, so the
					// request starts before onCreate returns.
					runOnUiThread(new SendRequestRunnable(this, requestedGroup) );
				}
			}


		}

		if (group != null) {

			boolean needSave = false;

			// Null admins or features become empty arrays, so that later code can loop over admins
			// and call features.toString(); the group is saved only when one was filled.
			if(AppConfig.featureEnabled) {
				if (group.admins == null) {
					group.admins = new JSONArray();

					needSave = true;
				}

				if (group.features == null) {
					group.features = new JSONArray();

					needSave = true;
				}


				if (needSave) {
					GroupDao.getInstance().save(group, true);
				}
			}

			refreshGroup(group);
			// With no stored group there is no refresh and no exit listener.
			exitButton.setOnClickListener(new ExitGroupClickListener(this));
		}

		// onEvent receives EVENT_4 posts from here on.
		EventBus.getInstance().register(this, EventBus.EVENT_4);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// Back always returns result 12, while the home button returns it only when
				// resultChanged is set.
				setResult(12);
				finish();
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * A group missing from local storage counts as not admin. Plain string entries match on the id
	 * alone. Object entries also need a numeric "status" above 0. The username is trimmed but
	 * member ids are not.
	 */
	public final boolean isCurrentUserAdmin(String groupIdentifier) {
		GroupInfo storedGroup = MediaUtils.loadItem(groupIdentifier);
		try {
			if (storedGroup == null) {
				return false;
			}

			JSONArray storedMembers = storedGroup.members;
			for (int i = 0; i < storedMembers.length(); i++) {
				if ((storedMembers.get(i) instanceof String)) {
					if ((username != null) && (username.trim().equals(storedMembers.getString(i)))) {
						return true;
					}
				} else {
					JSONObject membersObj = (JSONObject) storedMembers
							.get(i);
					if (membersObj.has("cashew_id")) {
						String strCashewId = membersObj.getString("cashew_id");

						String groupMemberStatus = membersObj
								.getString("status");

						// Example: members ["u1", {"cashew_id":"u2","status":"1"}] with username "
						// u2 " trims to "u2" and matches the second entry with status 1 > 0, so
						// the result is true. A missing "status" throws JSONException, which ends
						// the whole scan with false; a non-numeric one throws
						// NumberFormatException, which this catch does not take.
						if ((Integer.parseInt(groupMemberStatus) > 0)
								&& (username != null) && (username.trim().equals(strCashewId))) {
							return true;
						}
					}
				}
			}
		} catch (JSONException joe) {
			Logger.log(TAG + joe.getMessage());
		}

		return false;
	}

	/* Returns the position of the member with the given cashew id, or -1. */
	static int indexOfMember(JSONArray memberArray, String cashewId) {
		// A bad entry is logged and skipped, and the scan goes on; for ["a", {"cashew_id":"b"}]
		// and "b" the result is 1.
		for (int i = 0; i < memberArray.length(); i++) {
			try {
				if (memberArray.get(i) instanceof String) {
					if (cashewId.equals(memberArray.get(i))) {
						return i;
					}
				} else {
					JSONObject memberObject = memberArray.getJSONObject(i);
					if (memberObject.has("cashew_id") && cashewId.equals(memberObject.getString("cashew_id"))) {
						return i;
					}
				}
			} catch (JSONException e) {
				Logger.log(TAG + e.getMessage());
			}
		}
		return -1;
	}

	@Override
	public final void onEvent(int eventId, Object... args) {
		if(args[0] instanceof GroupInfo) {
			GroupInfo gpInfo = (GroupInfo) args[0];

			// Events for other groups are ignored. The dismissal closes the progress dialog that
			// onContextItemSelected opened.
			if(group != null && group.id.equals(gpInfo.id)) {
				group = gpInfo;
				refreshGroup(group);

				ProgressDialogHelper.dismissProgress();
			}
		}
	}

	public final void loadProfilePicture(String filename, boolean downloadLatest) {

		try {
			// The folder and name are concatenated, so the path is the same file that
			// onActivityResult writes for the gallery case.
			String path = (MediaUtils.getDirectory(AppConfig.profilePicsFolder) +filename + ".jpg");

			File file = new File(path);

			if (path != null && !path.equals("")) {
				if (file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					// extractThumbnail scales and center-crops to 300×300 and returns null when
					// decoding failed, so an unreadable file leaves the old image.
					Bitmap roundBitmap = ThumbnailUtils.extractThumbnail(bitmap, 300, 300);
					if(roundBitmap != null) {
						ImageLoader loader = new ImageLoader();
						roundBitmap = loader.roundCorners(roundBitmap);
						iconView.setImageBitmap(roundBitmap);
					}

					// A fresh download is asked for only when a local file already exists; with no
					// file, nothing is shown or fetched.
					if(downloadLatest) {
						ImageLoader loader1 = new ImageLoader();
						loader1.downloadImage(filename);
					}
				}
			}
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
	}

	public final void removeMembers(ArrayList<Contact> contacts) {
		if(!CashewnutApplication.checkNetworkConnected()) {
			CashewnutApplication.showToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
		}
		else {
			// A null list sends nothing; the offline case only shows a toast.
			if ((contacts == null) || (contacts.size() < 0))
				return;
			runOnUiThread(new SendMemberListRunnable(this, contacts, false));
		}
	}

	public final void makeMembers(ArrayList<Contact> contacts) {
		if(CashewnutApplication.checkNetworkConnected()) {
			if (contacts.size() < 0)
				return;
			runOnUiThread(new SendMemberRemoveRunnable(this, contacts));
		}
		else {
			CashewnutApplication.showToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Every item gets the same item id, v.getId(), in onCreateContextMenu, so the title text
		// is the only way to tell the actions apart.
		String title = (String) item.getTitle();
		if (title.equals(getString(R.string.contextual_view))) {

		} else if (title.equals(getString(R.string.remove_member))) {

			try {
				if (!CashewnutApplication.checkNetworkConnected()) {
					// When offline, nothing is sent and no progress dialog opens, and false is
					// returned.
					runOnUiThread(new NetworkUnavailableNotifier(this));
					return false;
				}

				Contact selectedContact = members
						.get(menuInfo.position);
				ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
				selectedContacts.add(selectedContact);

				removeMembers(selectedContacts);
				// The runnable already ran inside the call above, since this is the UI thread; the
				// dialog stays open until onEvent gets the updated group.
				ProgressDialogHelper.showProgress(this);
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}
		} else if (title.equals(getString(R.string.Make_Main_Admin))) {

			try {

				if (!CashewnutApplication.checkNetworkConnected()) {
					runOnUiThread(new GroupNetworkUnavailableRunnable(this));
					return false;
				}
				Contact selectedContact = members
						.get(menuInfo.position);
				ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
				selectedContacts.add(selectedContact);

				makeMainAdmin(selectedContacts);
				ProgressDialogHelper.showProgress(this);
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}

		} else if (title.equals(getString(R.string.make_admin))) {
			try {
				if (!CashewnutApplication.checkNetworkConnected()) {
					runOnUiThread(new GroupNetworkWarningRunnable(this));
					return false;
				}
				Contact selectedContact = members
						.get(menuInfo.position);
				ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
				selectedContacts.add(selectedContact);

				makeAdmin(selectedContacts);
				ProgressDialogHelper.showProgress(this);
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}
		} else if (title.equals(getString(R.string.change_to_member))) {
			try {
				if (!CashewnutApplication.checkNetworkConnected()) {
					runOnUiThread(new GroupNetworkNoticeRunnable(this));
					return false;
				}
				Contact selectedContact = members
						.get(menuInfo.position);
				ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
				selectedContacts.add(selectedContact);

				makeMembers(selectedContacts);
				ProgressDialogHelper.showProgress(this);
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}
		}

		// Titles that match no branch, including the view item, still return true.
		return true;
	}

	private void makeMainAdmin(ArrayList<Contact> contacts) {
		if (!CashewnutApplication.checkNetworkConnected()) {
			CashewnutApplication.showToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
		} else if (contacts.size() >= 0) {
			runOnUiThread(new SendMemberSingleRunnable(this, contacts));
		}
	}

	/**
	 * Returns a copy of the source with parts of its leftmost 20-pixel strip cleared to
	 * transparent; the source bitmap is not changed.
	 */
	private static Bitmap roundCorners(Bitmap srcBitmap) {
		Bitmap roundBitmap = Bitmap.createBitmap(srcBitmap.getWidth(),
				srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Paint roundPaint = new Paint();

		// CLEAR mode erases whatever each shape covers, leaving transparent pixels.
		roundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		Canvas roundCanvas = new Canvas(roundBitmap);

		roundCanvas.drawBitmap(srcBitmap, 0, 0, null);

		float leftWidth = 0.0F;
		float leftHeight = 0.0F;
		float rightWidth = 20.0F;
		float rightHeight = 20.0F;

		roundCanvas.drawRect(leftWidth, leftHeight, rightWidth, rightHeight,
				roundPaint);

		Point topLeft = new Point(0, 20);
		Point topRight = new Point(20, 20);
		Point bottomRight = new Point(0, 40);

		// With no moveTo the path starts at (0,0), so it is the polygon (0,0), (20,20), (0,40),
		// (0,20).
		Path leftSidePath = new Path();
		leftSidePath.setFillType(Path.FillType.EVEN_ODD);
		leftSidePath.lineTo(topRight.x, topRight.y);
		leftSidePath.lineTo(bottomRight.x, bottomRight.y);
		leftSidePath.lineTo(topLeft.x, topLeft.y);
		leftSidePath.close();

		roundCanvas.drawPath(leftSidePath, roundPaint);

		Point rightCornerTop = new Point(0, 40);
		Point rightCornerLeft = new Point(0, 60);
		Point rightCornerBottom = new Point(20, 60);

		// Also starting at (0,0): (0,0), (0,60), (20,60), (0,40); the area it fills is the
		// triangle (0,40), (0,60), (20,60).
		Path rightSidePath = new Path();
		rightSidePath.setFillType(Path.FillType.EVEN_ODD);
		rightSidePath.lineTo(rightCornerLeft.x, rightCornerLeft.y);
		rightSidePath.lineTo(rightCornerBottom.x, rightCornerBottom.y);
		rightSidePath.lineTo(rightCornerTop.x, rightCornerTop.y);
		rightSidePath.close();

		roundCanvas.drawPath(rightSidePath, roundPaint);

		// Clears from y 60 to the bottom; on a bitmap narrower than 20 pixels, all these shapes
		// are clipped to its width.
		roundCanvas.drawRect(0, 60, 20, srcBitmap.getHeight(), roundPaint);

		return roundBitmap;
	}

	/* Maps a group status code to its display text; unknown codes count as available. */
	static String getStatusLabel(GroupProfileActivity activity, int status) {
		String label;
		switch (status) {
		case 1:
			label = activity.getString(R.string.group_available);
			break;
		case 2:
			label = activity.getString(R.string.group_busy);
			break;
		case 3:
			label = activity.getString(R.string.group_unavailable);
			break;
		default:
			label = activity.getString(R.string.group_available);
			break;
		}
		return label;
	}

	/* Shows the group name; only admins of an available group may tap it. */
	static void updateNameView(GroupProfileActivity activity, GroupInfo updatedGroup) {
		// The status comes from activity.group, while the name shown comes from updatedGroup.
		if (activity.group.status != null && !activity.group.status.equalsIgnoreCase("")
				&& !activity.group.status.equalsIgnoreCase(activity.getString(R.string.group_available))) {
			activity.nameView.setOnClickListener(null);
		} else if (!activity.isCreatorAdmin && !activity.isAdminUser) {
			activity.nameView.setOnClickListener(null);
		} else {
			activity.nameView.setOnClickListener(new GroupNameEditOpener(activity));
		}

		if (updatedGroup.name != null && !updatedGroup.name.trim().equals("")) {
			activity.nameView.setText(StringEscapeUtils.unescapeJava(updatedGroup.name));
		} else {
			activity.nameView.setText("  ..  ");
		}
	}

	public final void showFeature4Dialog(final boolean isFeatureDeleted) {

		try {
			final Dialog dialog = new Dialog(this);

			dialog.setContentView(R.layout.feature4);
			dialog.setTitle(getString(R.string.confirm));
			dialog.setCanceledOnTouchOutside(false);

			final TextView nameView = (TextView) dialog
					.findViewById(R.id.name);

			Typeface typefaceBold = CashewnutApplication.getRegularTypeface();

			nameView.setTypeface(typefaceBold);

			// Offline, only the alert runnable runs and the dialog is never shown.
			if(!CashewnutApplication.checkNetworkConnected()) {
				runOnUiThread(new GroupNetworkAlertRunnable(this));
			}
			else {
				// isFeatureDeleted true asks to enable the feature; false asks to disable it.
				if(isFeatureDeleted) {
					nameView.setText(getString(R.string.feature4_enable));
				}
				else {
					nameView.setText(getString(R.string.feature4_disable));
				}

				Button okCheckBox = (Button) dialog
						.findViewById(R.id.dialogButtonOK);

				Button cancelButton = (Button) dialog
						.findViewById(R.id.dialogButtonCancel);

				cancelButton.setOnClickListener(new CancelCheckboxClickListener(this, isFeatureDeleted, dialog));


				dialog.show();

				// The OK listener is set after show(), which is fine because a click can only come
				// later; outside touches don't close the dialog, so only the buttons and the key
				// listener can.
				okCheckBox.setOnClickListener(new SubmitNameClickListener(this,
						nameView, isFeatureDeleted, dialog));

				dialog.setOnKeyListener(new CancelCheckboxKeyListener(this,
						isFeatureDeleted, dialog));
			}
		}
		catch(Exception pe) {

			Logger.log(TAG + pe.getMessage());

		}
	}

	int cameraRequestCode = 0;

	int galleryRequestCode = 1;

	String photoPath;

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed pick leaves the picture alone and reloads nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == galleryRequestCode) {
				if (data != null) {
					try {
						Bitmap selectedBitmap = null;

						String path = BitmapRotator.getPathFromUri(data.getData());

						if (path != null && !path.equals("")) {

							File sourceFile = new File(path);
							// Written where loadProfilePicture reads it.
							path = (MediaUtils.getDirectory(AppConfig.profilePicsFolder) + groupId + ".jpg");
							File destinationFile = new File(path);

							try {
								FileUtils.copyFile(sourceFile, destinationFile);
							} catch (IOException e1) {
								Logger.log(TAG + e1.getMessage());
							}

							if (destinationFile.exists()) {
								// The file's EXIF orientation is read after fixOrientation and
								// applied to the decoded bitmap, so the rewritten JPEG is upright.
								BitmapRotator.fixOrientation(path);
								ExifInterface exif = new ExifInterface(path);
								int orientation = exif.getAttributeInt(
										ExifInterface.TAG_ORIENTATION, 0);
								selectedBitmap = BitmapRotator.rotateBitmap(BitmapFactory
										.decodeFile(path), orientation);

								// Opening the stream truncates the copied file, and compress then
								// writes the rotated image at JPEG quality 70.
								FileOutputStream out = new FileOutputStream(destinationFile);
								selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
								roundCorners(selectedBitmap);
								try {
									out.flush();
									out.close();
								} catch (Exception e) {
									Logger.log(TAG + e.getMessage());
								}
							}
						}
					} catch (Exception e) {
						Logger.log(TAG + e.getMessage());
					}
				}

				loadProfilePicture(groupId, true);
			} else if (requestCode == cameraRequestCode) {

				try {

					// The camera file is rewritten in place; loadProfilePicture reads groupId +
					// ".jpg" in the profile folder, so the new photo appears only if photoPath is
					// that file.
					if (photoPath != null && !photoPath.equals("")) {
						File file = new File(photoPath);

						if (file.exists()) {
							Bitmap selectedBitmap = null;
							BitmapRotator.fixOrientation(photoPath);

							ExifInterface exif = new ExifInterface(photoPath);
							int orientation = exif.getAttributeInt(
									ExifInterface.TAG_ORIENTATION, 0);
							selectedBitmap = BitmapRotator.rotateBitmap(BitmapFactory
									.decodeFile(photoPath), orientation);
							FileOutputStream out = new FileOutputStream(file);
							selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
							roundCorners(selectedBitmap);
							try {
								out.flush();
								out.close();
							} catch (Exception e) {
								Logger.log(TAG + e.getMessage());
							}
						}
					}
				} catch (Exception e) {
					Logger.log(TAG + e.getMessage());
				}

			}

			loadProfilePicture(groupId, true);
		}
	}

	private void makeAdmin(ArrayList<Contact> contacts) {
		if (!CashewnutApplication.checkNetworkConnected()) {
			CashewnutApplication.showToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
		} else if (contacts.size() >= 0) {
			runOnUiThread(new SendMemberAddRunnable(this, contacts));
		}
	}

	private void refreshGroup(GroupInfo updatedGroup) {

		// From the UI thread this runs the refresher at once.
		runOnUiThread(new GroupMembersRefresher(this, updatedGroup));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getTimedMenuInflater();

		menuInflater.inflate(R.menu.group_profile_menu, menu);

		optionsMenu = menu;

		super.onCreateOptionsMenu(optionsMenu);

		// Outside this test the add item keeps the visibility given in the menu XML.
		if (canManageMembers && (group.status == null ||
				group.status.equalsIgnoreCase("") ||
		group.status.equalsIgnoreCase(getString(R.string.group_available)))) {

			if (menu != null) {
				MenuItem item = menu.findItem(R.id.add);

				// The check looks for the character "4" anywhere in the JSON text, so [4], ["4"]
				// and ["14"] all show the add item.
				if((isCreatorAdmin || isAdminUser) || (group.features != null && group.features.toString().contains("4"))) {
					item.setVisible(true);
				}
				else {
					item.setVisible(false);
				}
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			if (resultChanged) {
				setResult(12);
			}
			finish();
			break;

		case R.id.add:
			Intent intent = new Intent(this, GroupCreateActivity.class);
			// Opens the group editor for this group with status 2; its result comes back under
			// request code 12.
			intent.putExtra("status", 2);
			intent.putExtra("group_id", groupId);
			startActivityForResult(intent, 12);
			break;
		}

		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Contact memberContact = members
				.get(adapterContextMenuInfo.position);

		boolean isContactAdmin = false;

		// For a group that isn't available, or when the user can't manage members, the context
		// menu stays empty.
		if (canManageMembers && (group.status == null || group.status.equalsIgnoreCase("") || group.status.equalsIgnoreCase(getString(R.string.group_available)))) {
			try {
				if (group.admins != null) {
					for (int i = 0; i < group.admins.length(); i++) {
						// Admin ids are matched ignoring case, while isCurrentUserAdmin needs an
						// exact match.
						if (group.admins.getString(i).equalsIgnoreCase(
								memberContact.cashewId)) {
							isContactAdmin = true;
						}
					}
				}
			} catch (JSONException je) {
				Logger.log(TAG + je.getMessage());
			}

			if (isCreatorAdmin) {
				if(AppConfig.featureEnabled) {
					// The creator gets no items for themself or for the owner. For an admin, the
					// items are make main admin and change to member; for anyone else, remove,
					// make main admin and make admin. The order values 0, 2, 3 and 4 sort them.
					if (!username.trim().equals(memberContact.cashewId) && !group.ownerId.equals(memberContact.cashewId)) {
						if (isContactAdmin) {
							menu.add(0, v.getId(), 2, getString(R.string.Make_Main_Admin));
							menu.add(0, v.getId(), 4, getString(R.string.change_to_member));
						} else {
							menu.add(0, v.getId(), 0, getString(R.string.remove_member));
							menu.add(0, v.getId(), 2, getString(R.string.Make_Main_Admin));
							menu.add(0, v.getId(), 3, getString(R.string.make_admin));
						}
					}
				}
				else {
					// With the feature off, only the user's own row is skipped, so the owner's row
					// also offers these two items.
					if (!username.trim().equals(memberContact.cashewId)) {
						menu.add(0, v.getId(), 0, getString(R.string.remove_member));
						menu.add(0, v.getId(), 2, getString(R.string.Make_Main_Admin));
					}
				}
			} else {
				// A plain admin may only remove ordinary members, never themself, the owner or
				// another admin.
				if (isAdminUser) {
					if (!username.trim().equals(memberContact.cashewId) &&
							!group.ownerId.equals(memberContact.cashewId) && !isContactAdmin) {
						try {

							menu.add(0, v.getId(), 0, getString(R.string.remove_member));
						} catch (Exception e) {
							Logger.log(TAG + e.getMessage());
						}
					}
				}
			}

		}
	}
}
