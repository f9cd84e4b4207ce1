/*
 * Extends User with a password type number, which travels as a small JSON detail string.
 * toJsonString writes only that number and parseDetails reads it back, while toJson builds the
 * full user record including the password.
 */
package com.dralavia.periodcalendar.model_compat;

import com.dralavia.periodcalendar.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCompat extends User {
	private int pwdType;
	public UserCompat(){}
	public UserCompat(int uid, String username, String email, String password,
			String question, String answer, String setting,
			String pwdType) {
		super(uid, username, email, password, question, answer, setting);
		parseDetails(pwdType);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("answer", getAnswer());
			json.put("email", getEmail());
			json.put("password", getPassword());
			json.put("question", getQuestion());
			json.put("setting", getSetting());
			json.put("uid", getUid());
			json.put("name", getUsername());
			json.put("pwdType", getPwdType());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	public int getPwdType() {
		return pwdType;
	}
	public void setPwdType(int pwdType) {
		this.pwdType = pwdType;
	}
	public String toJsonString(){
		JSONObject json = new JSONObject();
		try {
			json.put("pwdType", pwdType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	public void parseDetails(String details){
		// Null, empty and the text "null" are skipped. Malformed JSON or a missing pwdType key is
		// caught and leaves pwdType as it was, which is 0 on a new object.
		if(details!=null && !details.equals("") && !details.equals("null")){
			try {
				JSONObject json = new JSONObject(details);
				setPwdType(json.getInt("pwdType")) ;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
