/*
 * Callback for RemoteServiceCall: the reply is placed in data just before run is called, so run
 * reads it from there.
 */
package tz.co.shulebase.util;

import org.json.JSONObject;

public abstract class WebServiceResponseRunnable implements Runnable {
	
	public JSONObject data;
}
