/*
 * Looks up UI strings for one language code from an assets properties file at
 * lang/<code>.properties, loading the file afresh on each lookup. getPref builds the instance from
 * the stored "pref_language" preference.
 */
package tz.co.shulebase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.Properties;

public class Lang {
	
	private String code;
	private Context context;
	
	public Lang(String code, Context context) {
		this.context = context.getApplicationContext();
		this.code = code;
	}
	
	public static Lang en(Context context) {
		return new Lang("en", context);
	}
	
	public static Lang sw(Context context) {
		return new Lang("sw", context);
	}
	
	public String text(String key) {
		String value = "";
		
		try {
			String filePath = getPropsFile();
			
			Properties props = new Properties(); 
			InputStream in = context.getAssets().open(filePath);
			props.load(in);
			in.close();
			// getProperty yields null for a key the file lacks, while a missing or unreadable file
			// leaves the empty string.
			value  = props.getProperty(key);			
		} catch (Exception e) {
		}
		
		return value;
	}
	
	public String text(String key, Object v0) {
		String value = "";
		
		try {
			// Replaces every "{0}". A null lookup result or a null argument ends in the catch and
			// returns the empty string.
			value = text(key).replace("{0}", v0.toString());		
		} catch (Exception e) {
		}
		
		return value;
	}
	
	private String getPropsFile() {
		return "lang/"+code+".properties";
	}

	public String getTitle () {
		return "sw".equals(code) ? "Kiswahili" : "en".equals(code) ? "English" : "";
	}

	public static Lang getPref(Context context) {
		Lang lang = null;

		try {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String langCode = mPrefs.getString("pref_language", null);
			// With no stored preference the code is null and the path becomes
			// lang/null.properties.
			lang = new Lang(langCode,context);
		} catch (Exception e) {
		}

		return lang;
	}



}
