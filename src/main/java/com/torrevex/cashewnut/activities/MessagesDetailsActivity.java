/*
 * Shows the details of one stored message. It loads the header whose id comes in the launching
 * intent, fills the server id, sender and time rows, and hides the expiry, restriction and
 * schedule rows when their value is zero or less. When finalStatus is above 2, loadAttachment and
 * resolveAttachmentFile find the first attachment, whose type, size and preview or icon are shown.
 * For a type tag containing "GRP", the per-member records are split into read and acknowledged
 * contacts, each list shown through RecipientAdapter. All of this runs once in onCreate, and the
 * fields hold the views and lists it fills.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.activities.list.ConversationItem;
import com.torrevex.cashewnut.attachments.AttachmentTypes;
import com.torrevex.cashewnut.crypto.KeyProvider;
import com.torrevex.cashewnut.data.AttachmentStore;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.protocol.MessageFormatter;
import com.torrevex.cashewnut.util.ImageLoader;
import com.torrevex.cashewnut.util.ListViewUtils;
import com.torrevex.cashewnut.util.Logger;

import net.torrevex.aqua.life.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

public class MessagesDetailsActivity extends CashewnutActivity {
	/**
	 * Prefix put before every exception message passed to Logger.
	 */
	private static String TAG = "MessagesDetailsActivity";
	LinearLayout attachmentNameLayout;
	/**
	 * Stays 0 when the intent carries no "messageId" extra, and 0 is then passed to the store as
	 * the id.
	 */
	int messageId;
	ListView readListView, ackListView;
	private final boolean ready2 = true;
	TextView attachmentTypeView, attachmentSizeView, attachmentNameView,
			expiryTimeView, scheduleTimeView, restrictView, fromView,
			creationTimeView, lastUpdateTimeView, readByMemberView,
			ackMemberView,serverIdView;
	ImageView attachmentImage;
	/**
	 * Holds the resolved attachment's MIME type; it stays empty when no attachment is loaded.
	 */
	String attachmentType = "";
	RelativeLayout expiryLayout, scheduleLayout, restrictedLayout,
			lastUpdateTimeLayout;
	Contact currentRecipient = null;
	/**
	 * Filled in onCreate's group branch; the same list objects are handed to the two adapters, so
	 * they must be complete before setAdapter.
	 */
	ArrayList<Contact> readRecipients = new ArrayList<Contact>();
	ArrayList<Contact> ackRecipients = new ArrayList<Contact>();
	ConversationItem memberList = new ConversationItem();
	CardView ackCardView, readCardView;
	View  attachmentCardView;
	View readListDivider,ackListDivider;
	/**
	 * Binds each Contact to a list_status_iem row: the name in one text view, the cashewId in the
	 * other, and the avatar as the icon.
	 */
	public final class RecipientAdapter extends ArrayAdapter {
		private Context context;
		private final LayoutInflater inflater;
		private TextView nameView, typeView;
		private ImageView icon;
		private ArrayList<Contact> recipients = null;
	    /**
	     * One loader per adapter, used only for contacts that have no avatar yet.
	     */
	    ImageLoader imageCache = new ImageLoader();
		public RecipientAdapter(final Context context,final ArrayList<Contact> recipients) {
			super(context, R.layout.list_status_iem, recipients);
			this.context = context;
			this.recipients = recipients;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public final View getView(final int position, View view, final ViewGroup parent) {
			// Reuses the recycled row when the list passes one and inflates a new row only when it
			// is null.
			if (view == null) {
				final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				view = inflater.inflate(R.layout.list_status_iem, null);
			}
			nameView = (TextView) view.findViewById(R.id.textView3);
			typeView = (TextView) view.findViewById(R.id.textView);
			icon = (ImageView) view.findViewById(R.id.icon);
			nameView.setText(recipients.get(position).name);
			typeView.setText(recipients.get(position).cashewId);
			Contact iContact = recipients.get(position);
			// The avatar is loaded once and stored on the Contact itself, so later binds of the
			// same contact skip the loader.
			if (iContact != null && iContact.avatar == null) 
				iContact.avatar = imageCache.getAvatar(getContext(), iContact.avatarPath, iContact.name);
			icon.setImageBitmap(iContact.avatar);
			return view;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_status);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		try {
			messageId = getIntent().getIntExtra("messageId", 0);


		} catch (Exception e) {
			e.printStackTrace();
		}
		serverIdView = (TextView) findViewById(R.id.serverId);  
		readListView = (ListView) findViewById(R.id.listView1);
		ackListView = (ListView) findViewById(R.id.listView2);
		readListView.setFocusable(false);
		ackListView.setFocusable(false);
		attachmentNameLayout = (LinearLayout) findViewById(R.id.attachmentnamelayout);
		expiryLayout = (RelativeLayout) findViewById(R.id.expiryLayout);
		restrictedLayout = (RelativeLayout) findViewById(R.id.restrictedLayout);
		scheduleLayout = (RelativeLayout) findViewById(R.id.scheduleLayout);
		lastUpdateTimeLayout = (RelativeLayout) findViewById(R.id.lastUpdateTimeLayout);
		attachmentTypeView = (TextView) findViewById(R.id.attchementtype);
		attachmentSizeView = (TextView) findViewById(R.id.attachmentsize);
		attachmentNameView = (TextView) findViewById(R.id.attachmentname);
		attachmentImage = (ImageView) findViewById(R.id.imageView3);
		readListDivider = findViewById(R.id.readListDivider);
		ackListDivider = findViewById(R.id.ackListDivider);
		expiryTimeView = (TextView) findViewById(R.id.expiryTime);
		scheduleTimeView = (TextView) findViewById(R.id.scheduleTime);
		restrictView = (TextView) findViewById(R.id.restrict);
		fromView = (TextView) findViewById(R.id.from);
		creationTimeView = (TextView) findViewById(R.id.creationTime);
		lastUpdateTimeView = (TextView) findViewById(R.id.lastUpdateTime);
		readByMemberView = (TextView) findViewById(R.id.readbymember);
		ackMemberView = (TextView) findViewById(R.id.ackmember);

		ackCardView = (CardView) findViewById(R.id.ackCardView);
		readCardView = (CardView) findViewById(R.id.readCardView);
		attachmentCardView = (CardView) findViewById(R.id.attachmentCardView);
		MessageStore impl = new MessageStore();
		// When no message is found, everything below is skipped and the views keep their layout
		// defaults.
		MessageHeader core = impl.getMessage(messageId, true);

		if (core != null) {
				
			// A missing server id and the value -1 are both shown as "-".
			if (core.serverId == null || core.serverId == -1)
				serverIdView.setText("-");
			else
				serverIdView.setText(core.serverId+"");
			fromView.setText(core.sender);
		
			creationTimeView.setText(formatDate(core.timestamp));
             
			// The last-update row is shown only for messages whose type tag lacks "GRP"; otherwise
			// it keeps its layout visibility.
			if(!core.typeTag.contains("GRP"))
			{
				lastUpdateTimeLayout.setVisibility(View.VISIBLE);
				lastUpdateTimeView.setText(formatDate(core.updatedTime));
			}

			// The attachment card is only touched when finalStatus is above 2; at 2 or below it
			// keeps its layout visibility.
			if (core.finalStatus > 2) {
				attachmentCardView.setVisibility(View.VISIBLE);
				final Attachment attachment = loadAttachment(core);
				if (attachment != null && attachment.name != null
						&& !attachment.name.equals("")) {
					final String attachmentName = attachment.name;
					final String mimeType = attachment.mimeType;
					final long attachmentFileSize = attachment.size;
					final String filePath = attachment.localPath;
					final DecimalFormat df = new DecimalFormat("0.00");
					// Bytes are divided twice by 1024 and then rounded to two decimals, e.g.
					// 1572864 bytes gives 1.5, shown as "1.50 MB " with a trailing space.
					String size = attachmentFileSize / 1024.0 / 1024.0+"";
					    size = df.format(Double.parseDouble(size))+" MB ";
					attachmentTypeView.setText(mimeType);
					attachmentSizeView.setText(size);
					attachmentNameView.setText(attachmentName);
					 // The file is decoded as a bitmap first; a null result means it is not a
					 // readable image, and an icon is shown instead.
					 Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					attachmentType = attachment.mimeType;
					if (bitmap != null) {
						attachmentImage.setImageBitmap(bitmap);
					} else {
						final String extraType = attachmentType;
						final ImageView display = attachmentImage;
						if (display != null)
						{
							try{
								// The fallback icon is chosen by MIME type first (audio, image,
								// video), then by the path's ending, e.g. a path ending "xlsx"
								// gets the excel icon; any other ending gets ic_file.
								if (AttachmentTypes.isAudio(extraType))
									Picasso.with(appContext)
											.load(R.drawable.documentaudio)
											.into(display, null);
								else if (AttachmentTypes.isImage(extraType))
									Picasso.with(appContext)
											.load(R.drawable.documentpicture)
											.into(display, null);
								else if (AttachmentTypes.isVideo(extraType))
									Picasso.with(appContext)
											.load(R.drawable.documentvideo)
											.into(display, null);
								else {
		
									if (filePath.endsWith("pdf"))
										Picasso
												.with(appContext)
												.load(R.drawable.documentpdf)
												.into(display, null);
									else if (filePath.endsWith("doc")
											|| filePath.endsWith("docx"))
										Picasso
												.with(appContext)
												.load(R.drawable.documentdoc)
												.into(display, null);
									else if (filePath.endsWith("html"))
										Picasso
												.with(appContext)
												.load(R.drawable.documenthtml)
												.into(display, null);
									else if (filePath.endsWith("xls")
											|| filePath.endsWith("xlsx"))
										Picasso
												.with(appContext)
												.load(R.drawable.documentexcel)
												.into(display, null);
									else if (filePath.endsWith("ppt")
											|| filePath.endsWith("pptx"))
										Picasso
												.with(appContext)
												.load(R.drawable.documentppt)
												.into(display, null);
									else if (filePath.endsWith("txt"))
										Picasso
												.with(appContext)
												.load(R.drawable.documenttxt)
												.into(display, null);
									else
										Picasso
												.with(appContext)
												.load(R.drawable.ic_file)
												.into(display, null);
								}
							}catch(Exception e)
							{
								// A failure while picking or loading the icon is only logged, and
								// the image view keeps whatever it showed before.
								Logger.log(TAG+e.getMessage());
							}
						}
					}
				}else
				{
					// Hidden when no attachment resolves or its name is null or empty.
					attachmentCardView.setVisibility(View.GONE);
				}
			}

			if (core.expiry > 0) {
				expiryLayout.setVisibility(View.VISIBLE);
				// Shows the expiry number with the localized minutes string appended directly
				// after it.
				expiryTimeView.setText(core.expiry + getString(R.string.dialog_mins));
			} else {
				expiryLayout.setVisibility(View.GONE);
			}
			if (core.restriction > 0) {
				restrictedLayout.setVisibility(View.VISIBLE);
				restrictView.setText(getString(R.string.yes));
			} else {
				restrictedLayout.setVisibility(View.GONE);
			}
			if (core.scheduledTime > 0) {
				scheduleLayout.setVisibility(View.VISIBLE);
				scheduleTimeView.setText(formatDate(core.scheduledTime));
			} else {
				scheduleLayout.setVisibility(View.GONE);
			}

			// Builds the read and acknowledged lists from the per-member records stored for this
			// message id.
			if (core.typeTag.contains("GRP")) {
				Vector<ChatEntry> memberList = CallNotifier
						.getInstance().getMembers(messageId);
				// The acknowledged list is only filled when the message's acknowledge value is 1;
				// otherwise only read states count.
				int messageType = core.acknowledge;
				for (int i = 0; i < memberList.size(); i++) {
					ChatEntry member = memberList.elementAt(i);
					currentRecipient = ContactStore
							.getInstance().getContact(member.memberId);
					currentRecipient.cashewId = member.memberId;
					// A member counts as read when readState is 1; the added contact is the one
					// looked up by the member id.
					if (member.readState == 1) {
						if (currentRecipient != null
								&& currentRecipient.name != null
								&& !currentRecipient.name.equals(""))
							readRecipients.add(currentRecipient);
						else
							readRecipients.add(currentRecipient);
					}
					if (messageType == 1) {
						 // With acknowledgement on, a member counts as acknowledged when
						 // deliveryState is 1.
						 if (member.deliveryState == 1) {
							if (currentRecipient != null
									&& currentRecipient.name != null
									&& !currentRecipient.name.equals(""))
								ackRecipients.add(currentRecipient);
							else
								ackRecipients.add(currentRecipient);
						}
					}
				}
				// Each card is shown only when its list has at least one contact, so an empty
				// group hides both.
				if (readRecipients.size() > 0)
					readCardView.setVisibility(View.VISIBLE);
				else
					readCardView.setVisibility(View.GONE); 
				if (ackRecipients.size() > 0)
					ackCardView.setVisibility(View.VISIBLE);
				else
					ackCardView.setVisibility(View.GONE);
				readListView.setAdapter(new RecipientAdapter(this, readRecipients));
				ackListView.setAdapter(new RecipientAdapter(this, ackRecipients)); 
				 // Runs after each list has its adapter, so the items it measures are already set.
				 ListViewUtils.adjustHeight(readListView);
				 ListViewUtils.adjustHeight(ackListView);
				 
			} 
		} 
	}
 
	/**
	 * Returns the message's first attachment with a usable local path, or null. A non-empty
	 * groupId selects the key provider by the trimmed group id with no member list; otherwise the
	 * stored member list and an empty group id are used. Any exception is logged and gives null.
	 */
	public static  Attachment loadAttachment(MessageHeader core) {
		Attachment attachment = null;
		try {
			Vector<ChatEntry> memberList = CallNotifier.getInstance().getMembers(core.id);
			KeyProvider keyProvider = null;
			if(core.groupId!=null && !core.groupId.equals("") )
				keyProvider = MessageFormatter.getKeyProvider(core.recipientList,core.sender,null, core.groupId.trim());
			else
				keyProvider = MessageFormatter.getKeyProvider(core.recipientList,core.sender,memberList, "");
			attachment = resolveAttachmentFile(core, keyProvider);	
			} catch (Exception e) {
			Logger.log(TAG+e.getMessage());
		}
		return attachment;
	}

	/**
	 * Only the first attachment id is used, and no ids gives null. The stored file is reused when
	 * the message status is above 1, the path is not blank, and the file exists with exactly the
	 * recorded size. E.g. a recorded size of 2048 bytes against a 1024-byte file falls through to
	 * AttachmentStore.resolveFile, and a null result from it makes the whole method return null.
	 */
	private static Attachment resolveAttachmentFile(MessageHeader core,KeyProvider kp) {
			Attachment value = null;
			AttachmentStore  att = new AttachmentStore();
			Vector attachments = att.getAttachmentIds(core.id);
			if (attachments.size() > 0) {
				value = att.getAttachment((Integer) attachments.elementAt(0));
				String name = value.name;
				long size = value.size;
				int keyversion = value.keyVersion;
				String pathName = value.localPath;
				try{
				// reuse the stored file when it is complete
				if (core.status > 1 && pathName != null
						&& !pathName.trim().equalsIgnoreCase("")) {
					File f = new File(pathName);
					if (f.exists()) {
						if (f.length() == size) {
							value.localPath = pathName;
							return value;
						}
					}
				}
				}catch(Exception e){
					Logger.log(TAG+e.getMessage());
				}  
				// The second argument is the message id followed by "_0", e.g. 42 gives "42_0";
				// the last one is true only when restriction is 3.
				String computedFile = AttachmentStore.resolveFile(name, core.id + "_0", kp,
						keyversion, core.restriction == 3);

				if (computedFile != null) {
					value.localPath = computedFile;
				} else {
					value = null;
				} 
			}
			return value;
	}
	/**
	 * Formats epoch milliseconds as day, short month, year and 12-hour time with an AM/PM marker,
	 * using the default locale and time zone; a new formatter is built on every call.
	 */
	public static  String formatDate(long milis)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm a"); 
		return formatter.format(milis);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);
		// Only the home item is handled, and true is returned for every item after the superclass
		// has seen it.
		switch (item.getItemId()) {
		// Home sets RESULT_OK before finishing, so the calling screen receives an OK result.
		case android.R.id.home:
			// app icon in action bar clicked; go home
			setResult(RESULT_OK);
			finish();
		}
		return true;
	}

}
