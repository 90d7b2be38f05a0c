/*
 * Passes values between parts of the app through a static name-to-value map in which each read
 * removes the entry, so a value is delivered once.
 */
package tz.co.shulebase.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TransParam {
	
	private static final Map map = new HashMap();
	
	public static void set(String name, Object value) {
		
		try {
			map.put(name, value);
		} catch (Exception e) {
		}
	}

	public static JSONObject getJSONAndClear(String name) {
		JSONObject object = null;
		
		try {
			Object o = map.get(name);
			map.remove(name);
			// A value of another type throws ClassCastException after removal, so the entry is
			// lost and null is returned.
			object = (JSONObject) o;
		} catch (Exception e) {
		}
		
		return object;
	}

	public static Object getAndClear(String name) {
		Object object = null;

		try {
			object = map.get(name);
			map.remove(name);
		} catch (Exception e) {
		}

		return object;
	}

	public static Boolean getBooleanAndClear(String name) {
		Boolean b = null;
		
		try {
			Object o = map.get(name);
			map.remove(name);
			// Only "true", in any case, gives TRUE. A missing entry gives null.
			b = Boolean.valueOf(o.toString());
		} catch (Exception e) {
		}
		
		return b;
	}

	public static String getStringAndClear(String name) {
		String s = null;

		try {
			// A missing entry throws before remove and null is returned.
			s = map.get(name).toString();
			map.remove(name);
		} catch (Exception e) {
		}

		return s;
	}

}
