/*
 * Holds the logged-in user as a static JSON object, read from the default SharedPreferences under
 * "user" by load and written back by commit. A null user means logged out. setUser and clearUser
 * change memory only until commit is called.
 */
package tz.co.shulebase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class SessionUtil {
	
	private static JSONObject user;
	
	public static void load (Context mContext) {
		
		user = parseUser(mContext);
	}
	
	public static String getMobile() {
		String mobile = null;
		
		try {
			// Returns null when no user is loaded or the user has no mobile field.
			mobile = user.getString("mobile");
		} catch (Exception e) {
		}
		
		return mobile;
	}
	
	public static JSONObject getUser() {
		return user;
	}
	
	public static void setUser(JSONObject user) {
		SessionUtil.user = user;
	}
	
	public static void clearUser() {
		user = null;
	}
	
	public static boolean isLoggedIn() {
		return user != null;
	}
	
	public static boolean isVerified() {
		boolean verified = false;
		
		try {
			// Stays false when no user is loaded or the field is missing or unreadable as a
			// boolean.
			verified = user.getBoolean("verified");
		} catch (Exception e) {
		}
		
		return verified;
	}
	
	public static void commit(Context mContext) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			// Writing null removes the key, so a cleared user loads back as logged out.
			edit.putString("user", user == null ? null : user.toString());
			edit.commit(); 
		} catch (Exception e) {
		}
	}
	
	private static JSONObject parseUser(Context mContext) {
		JSONObject u = null;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
			String userJson = prefs.getString("user", null);
			// With no stored value the text is null, parsing fails and the user stays null.
			u = new JSONObject(userJson);
		} catch (Exception e) {
		}
		
		return u;
	}

}
