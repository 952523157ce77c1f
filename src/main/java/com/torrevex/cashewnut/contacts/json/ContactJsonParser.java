/*
 * Converts contact lookup JSON into maps of ContactRecord and builds the JSON that lists contacts
 * to look up. Both parse methods read an object whose keys (e-mail addresses or phone numbers)
 * each map to an inner object of cashew name to cashew id pairs, and return records keyed by
 * cashew name. parsePhoneContacts skips names already present in a map passed to it, so the e-mail
 * result is meant to be built first and handed in. buildContactsJson goes the other way, sending
 * only map keys under "phone" and "email".
 */
package com.torrevex.cashewnut.contacts.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torrevex.cashewnut.contacts.model.ContactRecord;

/**
 * JSON contact parser
 * 
 */
public final class ContactJsonParser {
	
	/**
	 * @param messageDataJson
	 * @return contacts keyed by cashew name, or null if "email" is not an object
	 */
	public static HashMap<String, ContactRecord> parseEmailContacts(JSONObject messageDataJson) {
		
		// The map starts non-null, so input without an "email" key returns an empty map; only a
		// non-object "email" value returns null.
		HashMap<String, ContactRecord> contactsMap = new HashMap<String, ContactRecord>();
		
		try {
			if (messageDataJson.has("email")) {
				Object emailJson = messageDataJson.get("email");
				JSONObject emailsObject = null;
				if (emailJson instanceof JSONObject) {
					emailsObject = (JSONObject) emailJson;
				}
				
				if (null != emailsObject) {
					Iterator<?> emailKeys = emailsObject.keys();
					while (emailKeys.hasNext()) {
						String email = (String) emailKeys.next();						
						// Each value must itself be an object; any other type throws
						// ClassCastException, which the JSONException handler below does not
						// catch.
						JSONObject cashewNameList = (JSONObject) emailsObject.get(email);
						Iterator<?> cashewNames = cashewNameList.keys();
						while (cashewNames.hasNext()) {
							String cashewName = (String) cashewNames.next();
							String cashewId = (String) cashewNameList.get(cashewName);
							System.out.println(email + " : " + cashewName + " : " + cashewId);
							
							ContactRecord cDetails = new ContactRecord();
							// The inner key goes into cashewId and the inner value into
							// displayName, in that crossed order.
							cDetails.cashewId = cashewName;
							cDetails.email = email;
							cDetails.displayName = cashewId;
							
							// The first record for a name wins, and names of four characters or
							// fewer are dropped: "abcd" is skipped, "abcde" is kept.
							if (!contactsMap.containsKey(cashewName) && cashewName.length() > 4) {
								contactsMap.put(cashewName, cDetails);
							}
						}
					}
				} else {
					contactsMap = null;
				}
			}
			
		} catch (JSONException e) {
			// On a JSONException the entries gathered so far are still returned.
			e.printStackTrace();
		}
		
		return contactsMap;
	}
	
	/**
	 * @param messageDataJson
	 * @param emailMap contacts already found by e-mail, which are skipped
	 * @return contacts keyed by cashew name, or null if "phone" is not an object
	 */
	public static HashMap<String, ContactRecord> parsePhoneContacts(
			JSONObject messageDataJson,Map<String,ContactRecord> emailMap) {
		
		// As with e-mail, a missing "phone" key yields an empty map and a non-object value yields
		// null.
		HashMap<String, ContactRecord> contactsMap = new HashMap<String, ContactRecord>();
		
		try {
			if (messageDataJson.has("phone")) {
				Object phoneJson = messageDataJson.get("phone");
				JSONObject phonesObject = null;
				if (phoneJson instanceof JSONObject) {
					phonesObject = (JSONObject) phoneJson;
				}
				
				if (null != phonesObject) {
					Iterator<?> phones = phonesObject.keys();
					while (phones.hasNext()) {
						String phone = (String) phones.next();						
						JSONObject cashewNameList = (JSONObject) phonesObject.get(phone);
						Iterator<?> cashewNames = cashewNameList.keys();
						while (cashewNames.hasNext()) {
							String cashewName = (String) cashewNames.next();
							String cashewId = (String) cashewNameList.get(cashewName);
							System.out.println(phone + " : " + cashewName + " : " + cashewId);
							
							ContactRecord cDetails = new ContactRecord();
							cDetails.cashewId = cashewName;
							// Phone records fill phone rather than email, so callers can tell the
							// two sources apart.
							cDetails.phone = phone;
							cDetails.displayName = cashewId;
							
							// A name is kept only once, only if longer than four characters, and
							// only if the e-mail map is null or lacks it; a name found under both
							// sources stays only in the e-mail result.
							if (!contactsMap.containsKey(cashewName)) {
								if (cashewName.length() > 4 &&
										(null == emailMap || !emailMap.containsKey(cashewName))) {
									contactsMap.put(cashewName, cDetails);
								}								
							}
						}
					}
				} else {
					contactsMap = null;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return contactsMap;
	}


	/**
	 * @param phoneContactsMap
	 * @param emailContactsMap
	 * @return an object with the keys of both maps under "phone" and "email"
	 */
	public static JSONObject buildContactsJson(HashMap<String, String> phoneContactsMap, 
			HashMap<String, String> emailContactsMap) {
		
		// Both keys are always written, so a null input map becomes an empty array rather than a
		// missing key.
		JSONObject messageDataJson = new JSONObject();
		
		JSONArray phoneNumbersArray = new JSONArray();
		JSONArray emailNumbersArray = new JSONArray();
		
		try {
			if (null != phoneContactsMap) {
				for (Map.Entry<String, String> entry : phoneContactsMap.entrySet()) {
		            String key = entry.getKey();
		            // Only keys are sent; the map values are ignored.
		            phoneNumbersArray.put(key);
				}
			}
			
	        if (null != emailContactsMap) {
				for (Map.Entry<String, String> entry : emailContactsMap.entrySet()) {
			        String key = entry.getKey();
			        emailNumbersArray.put(key);
				}
	        }
	        
	        messageDataJson.put("phone", phoneNumbersArray);
	        messageDataJson.put("email", emailNumbersArray);
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return messageDataJson;
	}

}
