/*
 * Runs one remote service call off the main thread as an AsyncTask and hands the reply to a
 * callback when it completes. The first request passed to execute is posted via
 * WebServiceUtil.callRemoteService. onSuccess receives a non-null reply in its data field, and
 * onError receives null data.
 */
package tz.co.shulebase.util;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

public class RemoteServiceCall extends AsyncTask<JSONObject, Void, JSONObject> {
	
	public String service;
	public View container;
	public WebServiceResponseRunnable onSuccess, onError;

	public RemoteServiceCall(String service) {
		this.service = service;
	}
	

	@Override
	protected JSONObject doInBackground(JSONObject... requests) {
		JSONObject res = null;
		try {
			res = WebServiceUtil.callRemoteService(service, requests[0]);
		} catch (Exception e) {
			Log.e("CONSOLE",e.getMessage(),e);
		}
		
		return res;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		
		
		try {
			if (result == null) {
				
				if (container != null) {
				}
				if (onError != null) {
					onError.data = result;
					onError.run();
				}
			} else  {
				// A null onSuccess throws here, and the catch then passes the reply to onError
				// instead.
				onSuccess.data = result;
				onSuccess.run();
			}
		} catch (Exception e){
			Log.e("CONSOLE",e.getMessage(),e);
			if (onError != null) {
				onError.data = result;
				onError.run();
			}
		}
		
	}

}
