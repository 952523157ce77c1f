/*
 * Serializes a ContactRequest into the outgoing message string
 * {"cmd":"2","data":{"header":{...}}}. The field mapping mirrors MessageJsonParser: message goes
 * out as client e-mail, reference as phone number, and label as the only recipient.
 */
package com.torrevex.cashewnut.contacts.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torrevex.cashewnut.contacts.model.ContactRequest;

/**
 * JSON message writer
 * 
 */
public final class MessageJsonWriter {
	
	/* Message Header Params */
	private static String 
	EMPTY = "", KEY_ID = "id", KEY_FROM = "from", KEY_TO = "to",
	KEY_TYPE = "type", 
	KEY_STATUS = "status",
	KEY_CMD = "cmd",KEY_COMMENTS = "comments", 
	KEY_CONTROL_PARAMETERS = "control_parameters",
	KEY_CLIENT_PARAMS = "client_params", 
	KEY_PHONE_NUMBER = "phone_number",
	KEY_EMAIL = "email",
	KEY_M_TOKEN_V = "m_token_v";

	/**
	 * @param contactRequest
	 * @return the request as a JSON string
	 */
	public static String toJson(ContactRequest contactRequest) {
		
		JSONObject msgJson = new JSONObject();
		JSONObject msgJsonHeader = new JSONObject();
		JSONObject msgJsonData = new JSONObject();
		JSONObject msgJsonCtrlParams = new JSONObject();
		JSONArray toJsonArray = new JSONArray();

		try {
			// Status sits inside control_parameters rather than directly in the header.
			msgJsonCtrlParams.put(KEY_STATUS, contactRequest.status);
						
			// The recipient list always holds exactly one entry, the label.
			toJsonArray.put(contactRequest.label);
			
			JSONObject clientparams = new JSONObject();
			clientparams.put(KEY_EMAIL, contactRequest.message);
			clientparams.put(KEY_PHONE_NUMBER, contactRequest.reference);
			
			msgJsonHeader.put(KEY_CLIENT_PARAMS, clientparams);
			
			msgJsonHeader.put(KEY_ID, "new");//Id is new
			msgJsonHeader.put(KEY_FROM, contactRequest.displayName);
			msgJsonHeader.put(KEY_TO, toJsonArray);
			msgJsonHeader.put(KEY_TYPE, contactRequest.labelType);
			
			msgJsonHeader.put(KEY_CONTROL_PARAMETERS, msgJsonCtrlParams);
			// The record's email field is sent as "comments".
			msgJsonHeader.put(KEY_COMMENTS, contactRequest.email);
			
			msgJsonData.put("header", msgJsonHeader); 
			
			msgJson.put(KEY_CMD,"2");
			msgJson.put("data", msgJsonData);
			
		} catch (JSONException e) {
			// On a JSONException the partly filled object is still serialized and returned.
			e.printStackTrace();
		}
		
		System.out.println("The json object is :"+msgJson.toString());
		
		return msgJson.toString();
	}
}
