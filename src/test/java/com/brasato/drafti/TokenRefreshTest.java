/*
 * Checks that MyFirebaseInstanceIDService.onTokenRefresh stores the current token in the default
 * shared preferences. It also checks that the service calls RegisterDevice with the new token, the
 * old one and OS "ANDROID". The old token is set before the service runs, and requests are counted
 * first because the server keeps them for the whole process.
 */
package com.brasato.drafti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;
import standin.Host;
import tz.co.shulebase.util.DeviceIdUtil;

/** Job 3: a refreshed push token is stored and sent to RegisterDevice with the old one. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    @After
    public void closeTheApp() {
        Host.closeAll();
    }


    @Test
    public void theNewTokenIsStoredAndRegisteredWithTheOldOne() throws Exception {
        GameServer server = GameServer.get();
        Host.startFacebook();
        Host.launch(MainActivity.class, null);
        // Sets the token the refresh must report as oldRegistrationToken.
        DeviceIdUtil.setRegistrationToken("old-token");
        int before = server.requests("RegisterDevice").size();

        // Robolectric builds the service and runs its onCreate, and the test then calls
        // onTokenRefresh itself.
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        service.onTokenRefresh();

        // FirebaseInstanceId keeps one token per process, so this is the same value the service
        // read.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(service).getString("registrationToken", null));
        assertTrue(Host.waitFor(() -> server.requests("RegisterDevice").size() > before, 5000));
        List<JSONObject> requests = server.requests("RegisterDevice");
        // The newest RegisterDevice request is the one the refresh sent.
        JSONObject request = requests.get(requests.size() - 1);
        assertEquals(token, request.getString("registrationToken"));
        assertEquals("old-token", request.getString("oldRegistrationToken"));
        assertEquals("ANDROID", request.getString("OS"));
    }
}
