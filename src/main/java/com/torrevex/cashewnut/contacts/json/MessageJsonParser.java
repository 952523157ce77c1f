/*
 * Reads an incoming contact request message into a ContactRequest and converts its timestamp text
 * to milliseconds. parseMessage takes fields from the "header" object, then copies them into the
 * record in a single block at the end. An unreadable JSON string returns null, while a missing or
 * malformed header field returns a record with no fields set.
 */
package com.torrevex.cashewnut.contacts.json;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torrevex.cashewnut.contacts.model.ContactRequest;

/**
 * JSON message parser
 * 
 */
public final class MessageJsonParser {
	
	/**
	 * @param jsonStr
	 * @return the parsed request, or null if the JSON could not be read
	 */
	public static ContactRequest parseMessage(String jsonStr) {
		
		ContactRequest record = new ContactRequest();
		
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			
			// A "header" that is not an object throws ClassCastException, which the JSONException
			// handler does not catch.
			JSONObject data = (JSONObject) jsonObj.get("header");

			try {
				String id = data.getString("id");
				String from = data.getString("from");

				// These lookups only require "to" and "folder" to exist; a missing one jumps to
				// the inner catch.
				data.getJSONArray("to");
				String type = data.getString("type");
				data.getString("folder");
				String creationTimestamp = data.getString("creation_timestamp");
				int status = data.getInt("status");
				String subject = "";
				if (data.has("subject")) {
					JSONObject subjectJson = (JSONObject) data.get("subject");
					if (subjectJson.has("content")) {
						subject = subjectJson.getString("content");
					}
				}
				String email = "";
				String phoneNumber = "";
				if (data.has("client_params")) {
					Object clienParams = data.get("client_params");
					if (clienParams instanceof JSONObject) {
						JSONObject clientParamsJson = (JSONObject) clienParams;
						if (clientParamsJson.has("email")) {
							email = clientParamsJson.getString("email");
						}
						if (clientParamsJson.has("phone_number")) {
							phoneNumber = clientParamsJson.getString("phone_number");
						}
					}
					
				}
				// "type" must be an integer string, such as "3" giving 3; other text throws
				// NumberFormatException, which the inner catch absorbs.
				int contactType = Integer.parseInt(type);
				String label = null;
				JSONArray to = new JSONArray(data.getString("to"));
				
				// keeps the last recipient
				for (int i = 0; i < to.length(); i++){
					// An empty "to" array leaves label null.
					label = to.getString(i);
				}				
				
				record.requestIdText = id;
				record.displayName = from;
				record.token = data.optString("from_name");
				record.labelType = contactType;
				record.status = status;
				record.label = label; 
				// Values are stored crosswise: phone into reference, e-mail into message and
				// subject into email. MessageJsonWriter reads the same fields back under the
				// matching keys.
				record.reference = phoneNumber;
				record.message = email;
				record.email = subject;
				record.createdAt = parseTimestamp(creationTimestamp);
				record.updatedAt = parseTimestamp(creationTimestamp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			record = null;
		}
		
		return record;
	}
	
	/**
	 * @param timestampStr
	 * @return the time in milliseconds shifted by the default time zone offset, or 0 if it could not be parsed
	 */
	public static long parseTimestamp(String timestampStr) {
		
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		
		long timestamp = 0;
		try{
			// The formatter reads the text as local time; adding the zone offset shifts the
			// instant to that wall-clock time in UTC. At UTC+2, "12:00:00" parses to 10:00 UTC,
			// and adding 7,200,000 ms gives 12:00 UTC.
			Date parse = formatter.parse(timestampStr);
			Calendar cal = Calendar.getInstance();
		    cal.setTimeInMillis(parse.getTime());
			cal.add(Calendar.MILLISECOND,
					TimeZone.getDefault().getOffset(cal.getTimeInMillis()) );
			timestamp = cal.getTime().getTime();
		}catch(Exception e){
			// Null or unparseable text gives 0.
			timestamp = 0;
		}
				
		return timestamp;
	}

}
