/*
 * Turns codes into display text. Message and error codes come back unchanged, and three known feed
 * host names map to news source names; any other value, null included, is returned as given.
 */
package tz.co.shulebase.util;

import android.util.Log;

public class Msg {
	
	public static String getMessage (String messageCode) {
		return messageCode;
	}
	
	public static String getErrorMessage (String errorCode) {
		return errorCode;
	}

	public static String getNewsSourceName(String src) {

		try {
			if ("rss.cnn.com".equals(src)) {
				src = "CNN News";
			} else if ("rss.nytimes.com".equals(src)) {
				src = "The New York Times";
			} else if ("feeds.bbci.co.uk".equals(src)) {
				src = "BBC News";
 			}

		} catch (Exception e){
			Log.e("CONSOLE",e.getMessage(),e);
		}

		return src;
	}
}
