/*
 * Responds to a new Firebase instance ID token by saving it on the device and reporting both the
 * new and the previous token to the RegisterDevice web service. The previous token is read before
 * the new one is stored and committed, so the request can tell the server which registration it
 * replaces.
 */
package com.brasato.drafti;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONObject;

import tz.co.shulebase.util.DeviceIdUtil;
import tz.co.shulebase.util.RemoteServiceCall;
import tz.co.shulebase.util.WebServiceResponseRunnable;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("CONSOLE", "Refreshed token");

        // Must be read before setRegistrationToken below, which would otherwise overwrite it.
        String oldRegistrationToken = DeviceIdUtil.getRegistrationToken();

        DeviceIdUtil.setRegistrationToken(refreshedToken);
        DeviceIdUtil.commit(this);

        sendRegistrationToServer(refreshedToken, oldRegistrationToken);
    }

    /**
     * Fire-and-forget: the response is only logged whatever its status, and any failure while
     * building or starting the request is swallowed. The OS field tells the server which push
     * platform the token belongs to.
     */
    private void sendRegistrationToServer(String registrationToken, String oldRegistrationToken) {
        try {
            Log.i("CONSOLE", "Sending Registration Token");

            RemoteServiceCall call = new RemoteServiceCall("RegisterDevice");

            call.onSuccess = new WebServiceResponseRunnable() {
                @Override
                public void run() {
                    try {
                        if ("ok".equals(data.getString("status"))) {
                            Log.i("CONSOLE", data.toString());
                        } else {
                            Log.i("CONSOLE", data.toString());
                        }
                    } catch (Exception ex) {
                        Log.i("CONSOLE", data.toString());
                    }
                }
            };

            JSONObject req = new JSONObject();
            req.put("OS", "ANDROID");
            req.put("registrationToken", registrationToken);
            req.put("oldRegistrationToken", oldRegistrationToken);
            call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
        } catch (Exception e) {
            // ignored
        }
    }
}
