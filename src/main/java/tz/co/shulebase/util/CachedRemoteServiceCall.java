/*
 * Runs a named web service call on a background thread and reports the result on the UI thread.
 * execute takes the service name, then a JSONObject request. doInBackground returns the response,
 * or null on any error. onPostExecute sends a non-null response to onSuccess and null to onError.
 */
package tz.co.shulebase.util;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

/**
 * Calls a single web service in the background and hands the response
 * to the success or error callback.
 */
public class CachedRemoteServiceCall extends AsyncTask<Object, Void, Object> {

    /**
     * The callbacks are public fields and must be set before execute; onError may stay null,
     * onSuccess should not.
     */
    public View container;
    public WebServiceResponseRunnable onError;
    public WebServiceResponseRunnable onSuccess;

    @Override
    protected Object doInBackground(Object... req) {

        JSONObject data;
        String serviceName;
        JSONObject response = null;

        try {
            // Arguments are positional; a wrong type or a missing argument throws, is logged, and
            // yields a null response.
            serviceName = (String) req[0];
            data = (JSONObject) req[1];
            response = WebServiceUtil.callSingleService(serviceName, data);
        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
        }

        return response;
    }

    @Override
    protected void onPostExecute(Object object) {

        JSONObject jsonResponse = null;

        try {

            if(object != null){
                if(object instanceof JSONObject){
                    jsonResponse = (JSONObject)object;
                }
            }

            if (object == null) {
                if (container != null) {
                }
                if (onError != null) {
                    onError.data = jsonResponse;
                    onError.run();
                }
            } else {
                // If onSuccess is null or its run throws, the catch below runs onError as well.
                onSuccess.data = jsonResponse;
                onSuccess.run();
            }

        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
            if (onError != null) {
                onError.data = jsonResponse;
                onError.run();
            }
        }
    }

}
