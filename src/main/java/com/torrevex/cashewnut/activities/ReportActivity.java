/*
 * Displays the user's own profile (email, account id, phone, and name as the collapsing toolbar
 * title) and lets the user replace the profile picture from the camera or the gallery. onCreate
 * binds the views, reads the own account id into userId and calls refreshProfile, which fills the
 * text views from AccountManager and then draws the picture through loadProfilePicture.
 * onActivityResult takes an edited phone number or name, starts ProfileLoadTask on result code
 * 100, and rotates and recompresses a picked or captured image before reloading the picture. The
 * picture file path and the bitmap cache entry are both keyed by userId, so userId must be set
 * before refreshProfile runs.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.network.api.DeviceBeaconUtil;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.ImageLoader;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.MediaUtils;
import com.textavatar.core.TextAvatar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import net.torrevex.aqua.life.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends CashewnutActivity implements OnClickListener {

	private FloatingActionButton fab;
	/**
	 * Prefix for log lines; it is joined straight onto the exception message with no separator.
	 */
	static String TAG = ReportActivity.class.getSimpleName();

	/**
	 * Filled from AccountManager by refreshProfile and on result code 100; loadUserInfo reads its
	 * own local copy instead.
	 */
	UserProfile userInfo = null;

	TextView registrationDetails, torrevexId, primaryEmail, cashewnutId, editDisplayName, editMobileNumber, mobileNumber;
	ImageView collapsableUserImage;

	CollapsingToolbarLayout collapsingToolbar;
	/**
	 * Replaced in onCreate by the own account's cashewId before any picture path is built from it.
	 */
	String userId = " ";
	/**
	 * Request codes for the two image sources; onActivityResult compares requestCode against them,
	 * while its phone, name and reload cases test resultCode.
	 */
	int cameraRequestCode = 0, galleryRequestCode = 1;
	/**
	 * The file the camera branch of onActivityResult rotates and rewrites in place; when it is
	 * null or empty that branch only reloads the picture.
	 */
	String photoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records this screen in the shared appContext and activeInstance fields before any view
		// work.
		appContext = this;
		activeInstance = this;

		setContentView(R.layout.userprofile);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
		toolbar.setBackgroundColor(Color.TRANSPARENT);
		setSupportActionBar(toolbar);
		collapsingToolbar.setTitle(getTitle());
		collapsingToolbar.setExpandedTitleTextAppearance(R.style.HeaderTitleStyle);
		collapsingToolbar.setCollapsedTitleTextAppearance(R.style.HeaderTitleStyle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		lastInteractionTime = System.currentTimeMillis();

		registrationDetails = (TextView) findViewById(R.id.registration_details);
		torrevexId = (TextView) findViewById(R.id.lomentid);
		editDisplayName = (TextView) findViewById(R.id.edit_displayname);
		editMobileNumber = (TextView) findViewById(R.id.edit_mobilenumber);
		mobileNumber = (TextView) findViewById(R.id.mobilenumber);
		primaryEmail = (TextView) findViewById(R.id.primary_email);
		cashewnutId = (TextView) findViewById(R.id.cashewnutid);
		collapsableUserImage = (ImageView) findViewById(R.id.expandedImage);

		registrationDetails.setTypeface(CashewnutApplication.getBoldTypeface());
		primaryEmail.setTypeface(CashewnutApplication.getRegularTypeface());
		cashewnutId.setTypeface(CashewnutApplication.getRegularTypeface());

		// Must come before refreshProfile, because loadProfilePicture builds the picture path from
		// userId.
		userId = AccountStore.getInstance().getOwnAccount().cashewId;

		refreshProfile();

		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(this);

		editDisplayName.setOnClickListener(new OpenEditUserNameListener(this));
		editMobileNumber.setOnClickListener(new OpenEditPhoneListener(this));
	}

	/**
	 * Rereads the profile from AccountManager and the account id from AccountStore, pushes them
	 * into the views, then redraws the picture without refreshing the image cache.
	 */
	private void refreshProfile() {
		AccountManager.getInstance();
		userInfo = AccountManager.getUserProfile();
		String email = userInfo.email;
		String displayName = userInfo.name;
		String cashewnutid = AccountStore.getInstance().getOwnAccount().cashewId;

		primaryEmail.setText(email);
		cashewnutId.setText(cashewnutid);

		collapsingToolbar.setTitle(displayName);

		// A stored number ending in this run of ones is shown as " .. " instead of the digits.
		if (userInfo.phoneNumber.endsWith("111111111111111")) {
			mobileNumber.setText(" .. ");
		} else {
			mobileNumber.setText(userInfo.phoneNumber);
		}

		loadProfilePicture(userId, false);

	}

	/**
	 * Shows the stored profile picture, or the initials of the user name when no picture is stored.
	 */
	public final void loadProfilePicture(final String cashewId, boolean skipCache) {
		try {

			// For example, with userId "abc" the path is the profile pictures directory followed
			// by "abc.jpg".
			String imageURL = MediaUtils.getDirectory(AppConfig.profilePicsFolder) + cashewId + ".jpg";

			File profileImage = new File(imageURL);
			Bitmap thumbnailBits = null;
			if (imageURL != null && !imageURL.equals("") && profileImage.exists()) {
				Bitmap displayBitmap = BitmapFactory.decodeFile(imageURL);

				// extractThumbnail scales and center-crops to 300 by 300, so a 1200 by 900 photo
				// loses its side margins.
				thumbnailBits = ThumbnailUtils.extractThumbnail(displayBitmap, 300, 300);

				if (thumbnailBits != null) {
					applyPalette(thumbnailBits);
					collapsableUserImage.setImageBitmap(thumbnailBits);

					// The old entry is removed and a circular copy is stored under the same id.
					CashewnutApplication.removeCachedBitmap(cashewId);
					Bitmap circleBitmap = ImageLoader.getCircleBitmap(thumbnailBits);
					CashewnutApplication.cacheBitmap(String.valueOf(cashewId), circleBitmap);
					// Other screens learn of the new picture through EVENT_15, which carries the
					// profile name.
					EventBus.getInstance().post(EventBus.EVENT_15, new Object[] {userProfile.name});

				}
				// true only after a new image was written (onActivityResult), so ImageLoader also
				// updates its copy for this id.
				if (skipCache) {
					ImageLoader imageLoader = new ImageLoader();
					imageLoader.updateProfileImage(cashewId);
				}

			} else {
				// Builds at most two initials: "blue sky-river" loses the hyphen to become "blue
				// skyriver", splits into two words, and gives "BS".
				int j = 0;
				String filteredText = userProfile.name.replaceAll("[-+.^:,]", "");

				String initials = "";
				String[] wordList = filteredText.split("\\s+");
				for (String aList : wordList) {
					if (!wordList.equals("") && j < 2) {
						initials += aList.substring(0, 1).toUpperCase();
						j++;
					}
				}

				// A gray text avatar scaled to 100 by 100 stands in when no picture file exists.
				Bitmap srcBits = TextAvatar.getInstance().createBitmap(initials, Color.GRAY);

				thumbnailBits = com.torrevex.cashewnut.util.BitmapRotator.scaleBitmap(srcBits, 100, 100);
				applyPalette(thumbnailBits);
				collapsableUserImage.setImageBitmap(thumbnailBits);
			}

		} catch (Exception e) {
			// Any failure, such as a missing profile name or an undecodable file, is only logged
			// and leaves the previous image in place.
			Logger.log(TAG + e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 101 shows the returned phone number; the returned country code is read but
		// not displayed.
		if (resultCode == 101 && data != null) {

			String phonenumber = data.getStringExtra("phonenumber");
			String countrycode = data.getStringExtra("countrycode");
			mobileNumber.setText(phonenumber);
		}

		// Result code 102 takes the edited name straight into the toolbar title without rereading
		// the profile.
		if (resultCode == 102 && data != null) {
			String displayName = data.getStringExtra("username");
			collapsingToolbar.setTitle(displayName);
		}
		// Result code 100 rereads the local profile and, only when a network is available, reloads
		// it from the server.
		if (resultCode == 100) {

			AccountManager.getInstance();
			userInfo = AccountManager.getUserProfile();
			if (CashewnutApplication.isNetworkAvailable()) {
				new ProfileLoadTask().execute();
			}
		}

		// Copies the picked image over the profile picture file, shrinks it, applies its EXIF
		// rotation and rewrites it as a JPEG at quality 70.
		if (requestCode == galleryRequestCode) {

			try {
				if (data != null) {

					Uri photoUri = data.getData();
					String imageUrl = com.torrevex.cashewnut.util.BitmapRotator.getImagePath(photoUri);

					if (imageUrl != null && !imageUrl.equals("")) {

						File sourceFile = new File(imageUrl);

						String profileImagePath = MediaUtils.getDirectory(AppConfig.profilePicsFolder) + userId + ".jpg";

						File targetFile = new File(profileImagePath);

						try {

							// A failed copy is only logged; the exists check below then skips
							// processing when no target file is present.
							FileUtils.copyFile(sourceFile, targetFile);
						} catch (IOException e) {
							Logger.log(TAG + e.getMessage());
						}

						if (targetFile.exists()) {
							com.torrevex.cashewnut.util.BitmapRotator.resizeImageFile(profileImagePath);
							// Orientation is read after the resize, from the resized file, and
							// rotateBitmap turns the decoded pixels upright.
							ExifInterface exif = new ExifInterface(profileImagePath);
							int orientation =
									exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
											ExifInterface.ORIENTATION_UNDEFINED);
							Bitmap bm = BitmapFactory.decodeFile(profileImagePath);
							bm = com.torrevex.cashewnut.util.BitmapRotator.rotateBitmap(bm, orientation);
							// Opening the stream truncates the file, so the rotated bitmap fully
							// replaces its contents.
							FileOutputStream fOut = new FileOutputStream(targetFile);
							bm.compress(Bitmap.CompressFormat.JPEG, 70, fOut);

							cutCornerTriangles(bm);

							try {

								fOut.flush();
								fOut.close();
							} catch (Exception e) {
								Logger.log(TAG + e.getMessage());
							}

						}
					}

				}

			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}
			// Runs whether or not an image was processed, and with skipCache true it also
			// refreshes the cached copy.
			loadProfilePicture(userId, true);

		}

		// Same processing as the gallery branch, but applied in place to the camera's file at
		// photoPath.
		if (requestCode == cameraRequestCode) {

			try {

				if (photoPath != null && !photoPath.equals("")) {

					File targetFile = new File(photoPath);
					if (targetFile.exists()) {

						com.torrevex.cashewnut.util.BitmapRotator.resizeImageFile(photoPath);
						ExifInterface exif = new ExifInterface(targetFile.getAbsolutePath());
						int orientation =
								exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
										ExifInterface.ORIENTATION_UNDEFINED);
						Bitmap bm = BitmapFactory.decodeFile(photoPath);
						bm = com.torrevex.cashewnut.util.BitmapRotator.rotateBitmap(bm, orientation);
						FileOutputStream fOut = new FileOutputStream(targetFile);
						bm.compress(Bitmap.CompressFormat.JPEG, 70, fOut);

						cutCornerTriangles(bm);

						try {

							fOut.flush();
							fOut.close();
						} catch (Exception e) {
							Logger.log(TAG + e.getMessage());
						}
					}

				}
			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());
			}
			loadProfilePicture(userId, true);

		}

	}

	/**
	 * Palette generates its colors asynchronously and hands the result to PaletteListener.
	 */
	private void applyPalette(Bitmap bitmapImage) {
		Palette.from(bitmapImage).generate(new PaletteListener(this));
	}

	/**
	 * Returns a same-size ARGB copy with transparent cut-outs along the left 20 pixels; CLEAR mode
	 * erases whatever the paint covers instead of drawing.
	 */
	private static Bitmap cutCornerTriangles(Bitmap source) {
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(source, 0, 0, null);

		// Clears the 20 by 20 square at the top left.
		canvas.drawRect(0.f, 0.f, 20.0f, 20.0f, paint);

		Point p1 = new Point(0, 20);
		Point p2 = new Point(20, 20);
		Point p3 = new Point(0, 40);
		// No moveTo precedes the first lineTo, so this path starts at (0,0), giving the polygon
		// (0,0), (20,20), (0,40), (0,20).
		Path p1Path = new Path();

		p1Path.setFillType(Path.FillType.EVEN_ODD);
		p1Path.lineTo(p2.x, p2.y);
		p1Path.lineTo(p3.x, p3.y);
		p1Path.lineTo(p1.x, p1.y);
		p1Path.close();

		canvas.drawPath(p1Path, paint);

		// Also starts at (0,0): the polygon runs down to (0,60), across to (20,60), then to
		// (0,40).
		Point p1p = new Point(0, 40);
		Point p2p = new Point(0, 60);
		Point p3p = new Point(20, 60);
		Path p2Path = new Path();

		p2Path.setFillType(Path.FillType.EVEN_ODD);
		p2Path.lineTo(p2p.x, p2p.y);
		p2Path.lineTo(p3p.x, p3p.y);
		p2Path.lineTo(p1p.x, p1p.y);
		p2Path.close();

		canvas.drawPath(p2Path, paint);

		// Clears the remaining strip from y 60 to the bottom edge.
		canvas.drawRect(0.f, 60.0f, 20.0f, (float) source.getHeight(), paint);

		return output;
	}

	@Override
	public void onClick(View v) {
		// Only the floating button is handled; it offers take photo, choose from gallery and
		// cancel.
		switch (v.getId()) {
			case R.id.fab: {
				CharSequence[] dlgOptions =
						{getString(R.string.attach_take_photo), getString(R.string.choose_from_Gallery),
								getString(R.string.dlg_cancel)};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.choose_picture));
				// The listener receives the same option array so it can tell which entry was
				// tapped.
				builder.setItems(dlgOptions, new PhotoPickerListener(this, dlgOptions));
				builder.show();

			}
			break;

			default:
				break;
		}
	}

	/**
	 * Shows a blocking progress dialog, logs in and fetches the profile off the main thread, then
	 * acts on the reply's "status" field.
	 */
	final class ProfileLoadTask extends AsyncTask {
		final ReportActivity activity = ReportActivity.this;

		protected ProgressDialog progressDialog;

		@Override
		protected JSONObject doInBackground(Object[] params) {
			// Returns null when any step fails, which onPostExecute treats as nothing to show.
			return loadUserInfo();
		}

		@Override
		protected void onPostExecute(Object loginResponse) {
			JSONObject loginResultJson = (JSONObject) loginResponse;

			// loading failed, nothing to show
			if (loginResultJson == null) {
				progressDialog.dismiss();
				return;
			}

			try {
				Integer responseCode = (Integer) loginResultJson.get("status");
				String comments = (String) loginResultJson.get("comments");

				switch (responseCode.intValue()) {
					// Status 0 stores the fetched profile locally and redraws the screen from it.
					case 0: {
						if (loginResultJson != null && !loginResultJson.toString().trim().equals("")) {
							DeviceBeaconUtil.getInstance().saveProfile(loginResultJson);
						}

						refreshProfile();
						progressDialog.dismiss();

					}
					break;

					// Status 20003 shows the deactivation dialog with the server's comments.
					case 20003: {
						progressDialog.dismiss();
						showDeactivateDialog(appContext, comments);
					}
					break;

					// Status 50209 shows the comments in a dialog that only its OK button can
					// close.
					case 50209: {
						progressDialog.dismiss();
						String alertMessage = (String) loginResultJson.get("comments");
						android.support.v7.app.AlertDialog.Builder builder =
								new android.support.v7.app.AlertDialog.Builder(ReportActivity.this);
						builder.setTitle(getString(R.string.activate_subscription_details));
						builder.setMessage(alertMessage);
						builder.setCancelable(false);
						builder.setPositiveButton(getString(R.string.dlg_ok), new ReportDismissListener(this));
						builder.show();
					}
					break;
				}

			} catch (JSONException e1) {
				Logger.log(TAG + e1.getMessage());
			}
			// Any other status, or a reply without status or comments, ends the wait as well.
			progressDialog.dismiss();

		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			progressDialog =
					android.app.ProgressDialog.show(ReportActivity.this, "", getString(R.string.login_please_wait),
							true, false);
		}

		protected final JSONObject loadUserInfo() {
			JSONObject jsonObject = null;

			try {
				AccountManager.getInstance();
				UserProfile userInfo = AccountManager.getUserProfile();
				// Logs in again first only when both username and password are non-blank; the
				// profile is fetched either way.
				if (!userInfo.username.trim().equals("") && !userInfo.password.trim().equals("")) {
					AccountApi.getInstance();
					AccountApi.login(userInfo.username, userInfo.password);
				}
				DeviceBeaconUtil.getInstance();
				jsonObject = DeviceBeaconUtil.fetchProfile();

			} catch (Exception e) {
				Logger.log(TAG + e.getMessage());

				// Only an unknown host, which usually means no connection, also shows a toast;
				// other failures are only logged.
				if (e instanceof UnknownHostException) {
					CashewnutApplication.showCenterToast(getApplicationContext(),
							getString(R.string.no_interner_connection));
				}

				Logger.log(TAG + e.getMessage());
			}

			return jsonObject;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflates the profile menu whose edit item onOptionsItemSelected handles.
		getTimedMenuInflater().inflate(R.menu.profilemenu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back finishes with RESULT_OK and reports the key as handled; every other key goes to the
		// base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				setResult(Activity.RESULT_OK);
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
	 * Returns true for every item, including ones neither case matches.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(Activity.RESULT_OK);
				finish();

				break;
			case R.id.edit: {

				Intent in = new Intent(this, EditUserNameActivity.class);
				// Uses request code 102, the same number the name branch of onActivityResult
				// checks as a result code.
				startActivityForResult(in, 102);
				break;
			}

		}
		return true;
	}
}
