/*
 * Entry activity that sets up the Facebook SDK, restores the saved session, game sessions and
 * device id, and then decides how to proceed. A stored user goes straight to MainMenu. A cached
 * Facebook profile and token are sent to the server's Login service. Otherwise the Facebook login
 * button is wired up. The class also holds the socket tracker as static state, along with a
 * watchdog thread that restarts it. It also keeps a static registry of payload handlers keyed by
 * path, each fed by local broadcasts whose action is SOCKET_PAYLOAD_RECEIVED followed by the path.
 */
package com.brasato.drafti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tz.co.shulebase.util.DataManager;
import tz.co.shulebase.util.DeviceIdUtil;
import tz.co.shulebase.util.GameSessionsUtil;
import tz.co.shulebase.util.RemoteServiceCall;
import tz.co.shulebase.util.SessionUtil;
import tz.co.shulebase.util.WebServiceResponseRunnable;

public class MainActivity extends AppCompatActivity {


    /**
     * Set to the most recently created activity; getInstance returns null before the first
     * onCreate.
     */
    private static MainActivity instance;
    CallbackManager callbackManager;

    public static MainActivity getInstance(){
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        // The SDK is initialized before onDeviceReady reads the cached Profile and AccessToken.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        DataManager.setContext(getApplicationContext());

        SessionUtil.load(MainActivity.this);

        GameSessionsUtil.load(MainActivity.this);

        DeviceIdUtil.load(this);

        // Runs after the loads above so that isLoggedIn sees the stored session.
        onDeviceReady();

    }



    private void onDeviceReady(){

        boolean loggedIn = isLoggedIn();

        if(loggedIn){
            enterApp();
        }else{

            Profile prof = Profile.getCurrentProfile();

            AccessToken token = AccessToken.getCurrentAccessToken();

            // Both a cached profile and a token are needed to log in silently; otherwise the
            // player must press the login button.
            if(prof != null && token != null){
                callLoginService(token);
            }else {
                // The callback manager is created only in this branch, and onActivityResult relies
                // on it to deliver the login result.
                callbackManager = CallbackManager.Factory.create();
                final LoginButton loginButton = (LoginButton) findViewById(R.id.fb_login_button);
                loginButton.setText("Cheza na Washikaji");
                loginButton.setReadPermissions(Arrays.asList("user_friends"));

                // Callback registration
                loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        try {
                            callLoginService(loginResult.getAccessToken());
                        }catch(Exception e){
                            Log.e("CONSOLE", e.getMessage(), e);
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.i("CONSOLE", "CANCELLED");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e("CONSOLE", exception.getMessage(), exception);
                    }
                });

                final AppCompatButton login = (AppCompatButton) findViewById(R.id.login_button);

                login.setVisibility(View.VISIBLE);

                login.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The app's own button starts the Facebook LoginButton's login flow, so
                        // both paths lead to the same callback.
                        loginButton.performClick();
                    }
                });
            }


        }

    }


    /**
     * Sends the Facebook user id, access token and device registration token to the Login service.
     * On an "ok" reply the returned user is stored and saved, so later launches take the
     * isLoggedIn path; then the app moves on to MainMenu. Any other reply is only logged, and the
     * player stays on this screen.
     */
    private void callLoginService(AccessToken at){
        try {
            RemoteServiceCall call = new RemoteServiceCall("Login");
            call.onSuccess = new WebServiceResponseRunnable() {
                @Override
                public void run() {
                    try {
                        if ("ok".equals(data.getString("status"))) {

                            SessionUtil.setUser(data.getJSONObject("user"));
                            SessionUtil.commit(MainActivity.this);

                            enterApp();
                        } else {
                            Log.i("CONSOLE", data.toString());
                        }
                    }catch(Exception e){
                        // the response holds the user's secret, so it is not logged here
                        Log.e("CONSOLE", e.getMessage(), e);
                    }
                }
            };

            JSONObject req = new JSONObject();
            req.put("game", "com.brasato.drafti.Drafti");
            req.put("fbId", at.getUserId());
            req.put("fbToken", at.getToken());
            req.put("registrationToken", DeviceIdUtil.getRegistrationToken());

            call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);


        }catch(Exception e){

            Log.e("CONSOLE", e.getMessage(), e);
        }
    }

    /**
     * Only checks that a user object is stored locally; the server is not asked whether the
     * session is still valid.
     */
    public boolean isLoggedIn(){

        JSONObject user = SessionUtil.getUser();


        return user != null;
    }


    private void enterApp(){

        Intent intent = new Intent(this, MainMenu.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back from MainMenu does
        // not return to login.
        finish();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Logs the Base64 SHA digest of each certificate the package is signed with, one line per
     * signature; lookup failures are ignored.
     */
    public void printSignatures(){
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.brasato.drafti",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    private static OnlineTracker tracker;

    /**
     * Returns null until startSocketThread has run, and after each restart it returns the newest
     * tracker.
     */
    public static OnlineTracker getTracker(){
        return tracker;
    }

    public void startSocketThread() {
        // The host and port are read from system properties, and built-in defaults are used when
        // these are unset.
        final String serverHostname = System.getProperty("drafti.socket.host", "203.0.113.10");

        tracker = new OnlineTracker(Integer.getInteger("drafti.socket.port", 42224), serverHostname, this);

        if(tracker.status == null){
            tracker.status = ClientHandlerStatuses.IDLE;
        }

        tracker.start();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try{
                    // Watchdog that checks once a second whether the tracker has been seen in the
                    // last 15 seconds. For example, a lastSeen time 20 seconds ago is before the
                    // cutoff of 15 seconds ago, so closeAll is called.
                    while(tracker.isAlive) {
                        Thread.sleep(1000);
                        Calendar cal = new GregorianCalendar();
                        Date now = new Date();
                        cal.setTime(now);
                        cal.add(Calendar.SECOND, -15);

                        if (tracker.lastSeen.before(cal.getTime())) {
                            Log.i("CONSOLE", "CLOSING TRACKER::::::::::::::::::::::::::::");
                            tracker.closeAll();
                        }
                    }

                    Log.i("CONSOLE", "RESTARTING SOCKET THREAD::::::::::::::::::::::::::::");

                    // Once the tracker is no longer alive the loop ends and a new tracker and
                    // watchdog are created, so the connection keeps restarting for as long as the
                    // process runs.
                    startSocketThread();
                }catch(Exception e){
                    Log.e("CONSOLE", e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Maps each path to the handlers registered for it; the order within a list is the order of
     * registration.
     */
    private static final Map<String, List<SocketPayloadHandler>> HANDLERS = new HashMap();



    public static final String SOCKET_PAYLOAD_RECEIVED = "SOCKET_PAYLOAD_RECEIVED";

    /**
     * Synchronized on the class, so payloads for all paths are handled one at a time. A payload
     * that is not valid JSON, or a handler that throws, is logged and dropped.
     */
    private static synchronized void handleSocketPayload(String path, String rawPayload, SocketPayloadHandler handler){

        try{
            JSONObject payload = new JSONObject(rawPayload);
            handler.executeSocketPayload(payload);
        }catch(Exception e){
            Log.e("CONSOLE", e.getMessage(), e);
        }
    }


    /**
     * Does nothing if the handler was never registered for this path. Otherwise it also
     * unregisters the receiver the handler stored, which stops broadcasts from reaching it.
     */
    public static void unregisterSocketPayloadHandler(String path, SocketPayloadHandler handler, Context context){
        List<SocketPayloadHandler> handlers = HANDLERS.get(path);
        if(handlers != null){
            if(handlers.contains(handler)){
                handlers.remove(handler);

                LocalBroadcastManager.getInstance(context).unregisterReceiver(handler.getReceiver());

            }
        }
    }

    /**
     * Each call creates its own receiver for the action SOCKET_PAYLOAD_RECEIVED plus the path, so
     * path "/X" listens for "SOCKET_PAYLOAD_RECEIVED/X". The "payload" string extra of each
     * matching broadcast is parsed and passed to the handler.
     */
    public static void registerSocketPayloadHandler(final String path, final SocketPayloadHandler handler, Context context){

        List<SocketPayloadHandler> handlers = HANDLERS.get(path);

        if(handlers == null){
            handlers = new ArrayList<SocketPayloadHandler>();
            HANDLERS.put(path, handlers);
        }

        handlers.add(handler);

        IntentFilter receivefilter = new IntentFilter();
        receivefilter.addAction(SOCKET_PAYLOAD_RECEIVED + path);

        BroadcastReceiver messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String payload = intent.getStringExtra("payload");

                handleSocketPayload(path, payload, handler);
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, receivefilter);

        // The handler keeps its receiver so that unregisterSocketPayloadHandler can find it later.
        handler.setReceiver(messageReceiver);
    }


    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();


    /**
     * Unregisters every receiver held in the receivers list from the local broadcast manager;
     * onDestroy calls this.
     */
    public void unRegisterReceivers(){

        for(BroadcastReceiver receiver : receivers){

            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        }
    }

    @Override
    protected void onDestroy(){

        super.onDestroy();

        unRegisterReceivers();
    }


}
