/*
 * Uploads each queued message's file and then publishes the message with the server's file name
 * appended to its body. run works through the inherited messageQueue from its head. uploadFile
 * posts the file under the message's requestId and reads "uploaded_file_name" from the JSON reply.
 * A message whose upload gives null is removed without being published.
 */
package com.torrevex.cashewnut.connection.amqp;

import java.io.File;

import com.torrevex.cashewnut.attachment.AttachmentFormat;
import com.torrevex.cashewnut.connection.OutgoingMessage;
import com.torrevex.cashewnut.util.Logger;

import org.json.JSONObject;

final class AttachmentUploader extends MessageQueue implements Runnable{
	
	private static String TAG = "ClientAttachmentWriter";
	Thread worker;
	String attachmentKey;
	public AttachmentUploader(String attachmentKey){
		this.attachmentKey = attachmentKey;
	}
	
	/**
	 * Static synchronized locks the class, so at most one upload runs at a time across all
	 * uploaders; null covers a missing path or file, an empty reply, a missing key or any
	 * exception.
	 */
	private static synchronized String uploadFile(String path, String fileName){
		try{
			if(path != null && !path.equals("") && (new File(path)).exists()){
				FileUploader uploader = new FileUploader();
				String posted = uploader.upload(path,fileName);
				if(posted != null && !posted.toString().equals("")){
					JSONObject reply = new JSONObject(posted);
					if(reply.has("uploaded_file_name")){
						posted = (String)reply.get("uploaded_file_name");
						return posted;
					}
				}
			}
		}catch (Exception ex) {
			Logger.log(TAG + ex.getMessage());
		}
		return null;
	}
	@Override
	public final void run(){
		try{
			while (messageQueue.size() > 0) {
				OutgoingMessage msg = messageQueue.elementAt(0);
				String attachment_id = uploadFile(msg.filePath, msg.requestId);
				if(attachment_id != null){
					msg.body += attachment_id + AttachmentFormat.suffix();
					AmqpManager manager = AmqpManager.getInstance();
					manager.publish(msg);
				}
					
				// Removal follows the publish, and the size check skips it if the queue has been
				// emptied meanwhile.
				if(messageQueue.size() > 0) 
					messageQueue.removeElementAt(0);
			}
		}catch (Exception ex) {
			Logger.log(TAG + ex.getMessage());
		}
	}
}
