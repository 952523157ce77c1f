/*
 * Singleton that creates the reply handlers and senders, then builds and sends contacts, group
 * operations and messages. Each send takes an id from MessageEventHub.nextId, records it in the
 * handler's or sender's pending map, and dispatches the payload. buildMessage assembles a
 * FullMessage whose finalStatus is 2 plus the number of attachments. MessageSender.processMessage
 * counts status up to that value. The static handler fields exist only after getInstance has run
 * once.
 */
package com.torrevex.cashewnut.messaging;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.ResendMessageStore;
import com.torrevex.cashewnut.attachments.AttachmentTypes;
import com.torrevex.cashewnut.contacts.ContactAckHandler;
import com.torrevex.cashewnut.contacts.json.MessageJsonWriter;
import com.torrevex.cashewnut.contacts.model.ContactRequest;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.model.MessageDetails;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.model.OutgoingRequest;
import com.torrevex.cashewnut.protocol.GroupMessageBuilder;
import com.torrevex.cashewnut.util.CallLogBuilder;
import com.torrevex.cashewnut.util.MediaUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.torrevex.aqua.life.R;

/**
 * Sends Outgoing Messages to their Respective Processors
 * 
 */
public final class OutboundManager
{

	public static OutboundManager instance = null;
	/**
	 * Static fields are set by the private constructor, so they stay null until getInstance is
	 * first called. getHeaderHandler returns null before that.
	 */
	private static OutgoingMessageHandler headerHandler = null;
	private static ContactSender contactSender = null;
	private static GroupSender groupSender = null;
	private static FileSender fileSender = null;
	private static ContactAckHandler contactAckHandler = null;

	/**
	 * Constructor : Private
	 */
	private OutboundManager()
	{
		// Create the reply handlers and senders
		headerHandler = new OutgoingMessageHandler();
		contactSender = new ContactSender();
		groupSender = new GroupSender();
		fileSender = new FileSender();
		contactAckHandler = new ContactAckHandler();
	}

	/**
	 * 
	 * @return OutboundManager
	 */
	public static OutboundManager getInstance()
	{
		if (instance == null)
		{
			instance = new OutboundManager();
		}
		return instance;
	}

	public static OutgoingMessageHandler getHeaderHandler()
	{
		return headerHandler;
	}

	/**
	 * The messages sent and not yet confirmed, by client id.
	 */
	public final ResendMessageStore getMessageStore()
	{
		// Delegates to the ResendMessageStore singleton, so every OutboundManager shares the same
		// store.
		return ResendMessageStore.getInstance();
	}

	/**
	 * Sends the contact to the server when the network is connected.
	 * 
	 * @param contact
	 * @param messageId
	 */
	public final synchronized void saveContact(ContactRequest contact, int messageId)
	{
		ContactAckHandler contactHandler = contactAckHandler;

		// When not connected, nothing is registered or sent and the call returns quietly.
		if (CashewnutApplication.checkNetworkConnected())
		{
			try
			{
				// Generate RID code
				MessageEventHub eventHub = MessageEventHub.getInstance();
				String rid = "contact-" + MessageEventHub.nextId();

				// Convert to JSON
				MessageJsonWriter writer = new MessageJsonWriter();
				String data = writer.toJson(contact);
				System.out.println("data=" + data);

				// Update Message
				contactHandler.pendingIds.put(rid, messageId);

				// Send To Server
				MessageEventHub.getInstance();
				// Contacts are dispatched as type 0, the plain message path.
				MessageEventHub.dispatchMessage(data, rid, 0, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds the request for the group operation and sends it.
	 * 
	 * @param groupInfo
	 */
	public final synchronized void sendGroup(GroupInfo groupInfo)
	{
		// Generate RID code
		FileSender sender = fileSender;
		MessageEventHub eventHub = MessageEventHub.getInstance();
		String rdata = "";
		// Ids prefixed "group-" let fileSender.pending find this GroupInfo when the reply arrives.
		String rid = "group-" + eventHub.nextId();

		// Select Group Builder
		switch (groupInfo.action)
		{
		// Actions 0 to 11 each pick one builder. Any other action, or a builder exception, leaves
		// rdata as the empty string, which is still registered and dispatched.
		case 0:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				rdata = groupMsd.buildUpdate(groupInfo, rid);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 1:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				// Only action 1 builds from groupInfo.data and does not embed the id.
				rdata = groupMsd.buildDirect(groupInfo.data);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 2:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				rdata = groupMsd.buildCreate(groupInfo, rid);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 3:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				rdata = groupMsd.buildRename(groupInfo, rid);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 4:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				rdata = groupMsd.buildTopic(groupInfo, rid);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 5:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				rdata = groupMsd.buildJoin(groupInfo, rid);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 6:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				// Actions 6 and 7 share buildMute with flag true and false, and 8 and 9 share
				// buildMember with false and true.
				rdata = groupMsd.buildMute(groupInfo, rid, true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 7:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				rdata = groupMsd.buildMute(groupInfo, rid, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 8:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				rdata = groupMsd.buildMember(groupInfo, rid, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 9:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				rdata = groupMsd.buildMember(groupInfo, rid, true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 10:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				rdata = groupMsd.buildLeave(groupInfo, rid);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 11:
			try
			{
				GroupMessageBuilder groupMsd = new GroupMessageBuilder();
				rdata = groupMsd.buildAvatar(groupInfo, rid);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}

		System.out.println("Sending Data: " + rdata);

		// Send Data
		sender.pending.put(rid, groupInfo);
		MessageEventHub.getInstance();
		// Registered in fileSender.pending before dispatch, then sent as type 2.
		MessageEventHub.dispatchMessage(rdata, rid, 2, null);
	}

	/**
	 * 
	 * @param message
	 */
	public final synchronized void sendMessage(FullMessage message)
	{
		// synchronized only orders entry. After insertion, sendMessage hands the work to its own
		// thread, so the lock is released before sending ends.
		MessageSender sender = new MessageSender();
		sender.sendMessage(message);
	}

	/**
	 * 
	 * @param strNickName
	 * @param strLabel
	 * @param strEmail
	 * @param strTelephone
	 * @param isBase64
	 * @return
	 */
	public static ContactRequest buildContact(String strNickName, String strLabel, String strEmail, String strTelephone, boolean isBase64)
	{
		// The email field holds the account name plus a comment text, the telephone goes into
		// token, and strEmail goes to reference when isBase64 is set or to message otherwise.
		ContactRequest request = new ContactRequest();

		// init runs first so getAccount returns the current account.
		AccountManager.init();
		String strLID = AccountManager.getAccount().username;

		String strComment = strLID + " " + CashewnutApplication.application.getString(R.string.contact_comment);
		request.count = ContactRequest.statusPending;
		request.email = strComment;
		request.status = ContactRequest.statusNone;
		request.labelType = ContactRequest.defaultLimit;
		request.displayName = strNickName;
		request.label = strLabel;
		request.createdAt = System.currentTimeMillis();
		request.updatedAt = System.currentTimeMillis();
		request.token = strTelephone;

		if (isBase64)
			request.reference = strEmail;
		else
			request.message = strEmail;

		return request;

	}

	/**
	 * Returns the part between angle brackets, or the address unchanged when it has none.
	 * 
	 * @param address
	 * @return
	 */
	public static String extractAngleAddress(String address)
	{
		try
		{
			if (address.indexOf("<") != -1)
			{
				address = address.substring(address.indexOf("<") + 1, address.indexOf(">"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			address = "";
		}
		return address;
	}

	/**
	 * 
	 * @param recipients
	 * @return
	 */
	public static Vector<String> splitRecipients(String recipients)
	{
		// Input with no comma gives a one-element vector of the trimmed text. Otherwise one
		// trailing and one leading comma are dropped, so ",a,b," is split from "a,b".
		Vector<String> recipientsVector = null;
		try
		{
			recipients = recipients.trim();

			int intIndex = recipients.indexOf(",");

			if (intIndex == -1)
			{
				recipientsVector = new Vector<String>();
				recipientsVector.add(recipients);
				return recipientsVector;
			}

			String converterResult = recipients;
			if (recipients.endsWith(","))
			{
				converterResult = recipients.substring(0, recipients.length() - 1);
			}
			if (converterResult.startsWith(","))
				converterResult = converterResult.substring(1, converterResult.length());

			recipients = converterResult;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		recipientsVector = MediaUtils.splitToVector(recipients, ",");

		return recipientsVector;
	}

	/**
	 * 
	 * @param sender
	 * @param strReceiver
	 * @param subject
	 * @param strMessage
	 * @param attachments
	 * @param request
	 * @return
	 */
	public static FullMessage buildMessage(String sender, String strReceiver, String subject, String strMessage, HashMap<String, String> attachments, OutgoingRequest request)
	{
		// Starts at 2 for the header and group steps, and each attachment adds one. Two
		// attachments give finalStatus 4.
		int statusCount = 2;

		FullMessage message = new FullMessage();

		MessageHeader header = message.header;
		header.serverId = -1;
		header.state = FullMessage.STATE_NEW;
		header.kind = FullMessage.KIND_MESSAGE;
		header.status = FullMessage.STATUS_QUEUED;
		header.setTimestamp(System.currentTimeMillis());
		header.timestamp = System.currentTimeMillis();
		// parseInt throws NumberFormatException on a non-numeric request field, and the exception
		// reaches the caller.
		header.action = Integer.parseInt(request.priority);
		header.retryLimit = Integer.parseInt(request.retryLimit);
		header.retryDelay = Integer.parseInt(request.retryDelay);
		header.expiryTime = Integer.parseInt(request.expiryTime);
		header.scheduledTime = request.scheduledTime;
		header.sender = sender;
		header.subject = subject;
		header.chatType = 2;

		MessageDetails details = message.details;
		// Empty text is replaced by three spaces.
		if (!strMessage.equals(""))
			details.text = strMessage;
		else
			details.text = "   ";

		// Group addresses use protocol V2, all others V1
		if (strReceiver.startsWith("grp_") || strReceiver.startsWith("GRP_"))
		{
			header.protocolVersion = "V2";
			header.recipientList = strReceiver;

			header.groupId = strReceiver;
			header.typeTag = "GRP";
		}
		else
		{
			header.protocolVersion = "V1";
			// Each part has its angle address extracted, and parts that come out empty are
			// skipped.
			Vector<String> recipientArray = splitRecipients(strReceiver);

			for (int x = 0; x < recipientArray.size(); x++)
			{
				String recipientElement = recipientArray.elementAt(x);
				String strAddress = extractAngleAddress(recipientElement);

				if (strAddress != null)
				{
					if (!strAddress.equals(""))
					{
						ChatEntry recipientObj = new ChatEntry(message);
						recipientObj.memberId = strAddress;
						recipientObj.kind = FullMessage.KIND_ADDRESS;
						recipientObj.role = FullMessage.ROLE_RECIPIENT;

						message.recipients.addElement(recipientObj);
					}
				}

			}
			// Built from the raw split parts, not from the extracted addresses.
			header.recipientList = CallLogBuilder.build(sender, recipientArray);
		}

		// Work on Attachments
		if (attachments.size() > 0)
		{

			for (Map.Entry<String, String> entry : attachments.entrySet())
			{
				String strKey = entry.getKey();
				String strValue = entry.getValue();

				long fileLength = 0;
				int paddingValue = 0;
				if (strValue.toString().startsWith("file://"))
				{
					// The prefix is dropped, so the block below and the upload read the file
					// itself; that block recomputes size and padding and replaces this result.
					strValue = strValue.substring(7);
					File file = new File(strValue);
					paddingValue = (int) (16 - (file.length() % 16));

					if (paddingValue == 16)
						paddingValue = 0;
				}

				String strMime = "";

				try
				{
					// java.io.File reports length 0 for a missing file, which gives padding 0.
					File fileReference = new File(strValue);
					fileLength = fileReference.length();
					// Bytes needed to reach the next multiple of 16. For example, 100 bytes give
					// 100 % 16 = 4, so padding 12, while 96 bytes give 16, which is reset to 0.
					paddingValue = (int) (16 - (fileLength % 16));

					if (paddingValue == 16)
						paddingValue = 0;

					strMime = AttachmentTypes.getMimeType(strValue);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				Attachment attachmentObj = new Attachment(message);
				attachmentObj.name = strKey;
				attachmentObj.value = strValue;
				attachmentObj.path = strValue;
				attachmentObj.localPath = strValue;
				attachmentObj.size = fileLength;
				attachmentObj.padding = paddingValue;
				attachmentObj.mimeType = strMime;

				message.attachments.addElement(attachmentObj);

				// Each attachment raises finalStatus by one, whether or not its file was read.
				statusCount++;
			}
		}

		header.finalStatus = statusCount;

		return message;

	}

}
