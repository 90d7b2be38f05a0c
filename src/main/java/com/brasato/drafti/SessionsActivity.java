/*
 * Shows the user's game sessions as a list and keeps that list current. onCreate first draws
 * whatever sessions GameSessionsUtil already holds, then asks the "GetSessions" remote service for
 * fresh ones; an "ok" reply is stored, committed and drawn again. Handlers for "/PlayerJoin" and
 * "/NewSession" socket payloads are registered through MainMenu in onCreate and unregistered in
 * onDestroy. A join only redraws from stored data, while a new session starts another remote
 * fetch. Tapping a row opens InGameActivity at once for the session's creator, and for anyone else
 * only after a "JoinSession" call answers "ok".
 */
package com.brasato.drafti;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import tz.co.shulebase.util.DeviceIdUtil;
import tz.co.shulebase.util.GameSessionsUtil;
import tz.co.shulebase.util.RemoteServiceCall;
import tz.co.shulebase.util.SessionUtil;
import tz.co.shulebase.util.WebServiceResponseRunnable;

public class SessionsActivity extends AppCompatActivity {


    /**
     * Kept as a field so onDestroy can unregister the very instance that was registered.
     */
    SocketPayloadHandler.ActivityHandler playerJoinHandler;

    SocketPayloadHandler.ActivityHandler newSessionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sessions);
        try {
            // Stored sessions appear at once; refreshSessions runs asynchronously and redraws
            // again when its reply arrives.
            redrawSessions();
            refreshSessions();

            // The no-argument Handler constructor binds to the current thread's Looper, so
            // handlers made here in onCreate run posted payload work on the UI thread, where
            // redrawSessions touches views.
            playerJoinHandler = new PlayerJoinHandler();


            newSessionHandler = new NewSessionHandler();

            // Registration is keyed by socket path; onDestroy must pass the same path and instance
            // to unregister.
            MainMenu.registerSocketPayloadHandler("/PlayerJoin",playerJoinHandler);


            MainMenu.registerSocketPayloadHandler("/NewSession",newSessionHandler);


        }catch(Exception e){
            Log.e("CONSOLE", e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops payloads from reaching the views of a destroyed activity.
        MainMenu.unregisterSocketPayloadHandler("/PlayerJoin",playerJoinHandler);
        MainMenu.unregisterSocketPayloadHandler("/NewSession",newSessionHandler);
    }

    public void gotoGameActivity(String sessionId){
        Intent intent=new Intent(this, InGameActivity.class);
        intent.putExtra("sessionId",sessionId);
        startActivity(intent);
    }

    private void refreshSessions(){
        try{
            // If the user has no "secret", getString throws before any request is built and the
            // catch below only logs it.
            String secret = SessionUtil.getUser().getString("secret");

            RemoteServiceCall call=new RemoteServiceCall("GetSessions");
            call.onSuccess=new WebServiceResponseRunnable(){
                @Override
                public void run() {
                    try{
                        // Only a reply whose "status" is "ok" replaces the stored sessions; any
                        // other reply, including one without "status", is just logged.
                        if ("ok".equals(data.getString("status"))) {
                            JSONObject sessions = data.getJSONObject("sessions");
                            // Stored before redrawing because redrawSessions reads sessions back
                            // from GameSessionsUtil.getSessions, not from this reply.
                            GameSessionsUtil.setSessions(sessions);
                            GameSessionsUtil.commitSessions(SessionsActivity.this);

                            redrawSessions();
                        } else {
                            Log.i("CONSOLE", data.toString());
                        }
                    }catch (Exception e){
                        Log.i("CONSOLE",data.toString());
                    }
                }
            };
            // The request carries the game identifier, this device's registration token and the
            // user's secret.
            JSONObject postData=new JSONObject();
            postData.put("game","com.brasato.drafti.Drafti");
            postData.put("registrationToken",DeviceIdUtil.getRegistrationToken());
            postData.put("secret",secret);
            // THREAD_POOL_EXECUTOR lets this call run alongside other AsyncTasks instead of
            // waiting on the default serial executor.
            call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,postData);
        }catch (Exception e){
            Log.e("CONSOLE", e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the list from stored sessions shaped as {"map": {key: session}, "keySet": [key,
     * ...]}; the keySet array fixes the row order.
     */
    private void redrawSessions(){
        try{
            final JSONObject user=SessionUtil.getUser();
            LinearLayout sessionsList = (LinearLayout) findViewById(R.id.sessions_list);
            final JSONObject sessions = GameSessionsUtil.getSessions();
            // Cleared before the null check, so having no stored sessions shows an empty list
            // rather than old rows.
            sessionsList.removeAllViews();

            if(sessions==null){
                return;
            }

            JSONObject map = sessions.getJSONObject("map");
            JSONArray keySet = sessions.getJSONArray("keySet");

            for (int i = 0, size = keySet.length(); i < size; i++) {
                // Each row has its own try, so a session missing "state", "players" or "id" is
                // left out while the others still show.
                try{
                    String key = keySet.getString(i);
                    final JSONObject session=map.getJSONObject(key);
                    JSONObject state=session.getJSONObject("state");
                    //session item
                    LayoutInflater inflater = LayoutInflater.from(this);
                    LinearLayout sessionItem = (LinearLayout)inflater.inflate(R.layout.element_session_list_item,null);
                    TextView label=(TextView)sessionItem.findViewById(R.id.text);
                    TextView subLabel=(TextView)sessionItem.findViewById(R.id.subtext);

                    try{
                        // The turn indicator shows when the next player's "fbId" matches the
                        // user's; if either is missing, the exception is swallowed and the
                        // indicator keeps its layout default.
                        JSONObject nextPlayer=state.getJSONObject("nextPlayer");
                        if(nextPlayer.getString("fbId").equals(user.getString("fbId"))){
                            sessionItem.findViewById(R.id.sessions_list_turn_indicator).setVisibility(View.VISIBLE);
                        }else{
                            sessionItem.findViewById(R.id.sessions_list_turn_indicator).setVisibility(View.INVISIBLE);
                        }
                    }catch (Exception ex){}

                    JSONObject players = session.getJSONObject("players");
                    Iterator<String> it = players.keys();
                    StringBuilder subText=new StringBuilder();
                    while (it.hasNext()) {
                        String playerKey = it.next();
                        JSONObject player = players.getJSONObject(playerKey);
                        subText.append(" V ");
                        subText.append(player.getString("name"));
                        //mark the session creator
                        if(player.has("user")&&(player.getString("user").equals(session.getString("creator")))){
                            subText.append(" (Creator)");
                        }
                    }
                    label.setText("GameSession:"+session.getString("id"));
                    // replaceFirst takes a regex, but " V " has no special characters, so only the
                    // leading separator is removed; with no players the text is empty.
                    subLabel.setText(subText.toString().replaceFirst(" V ",""));



                    sessionItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                // The creator is matched by user "id" here, while the turn
                                // indicator matches by "fbId".
                                if(user.getString("id").equals(session.getString("creator"))){
                                    gotoGameActivity(session.getString("id"));
                                }else{
                                    RemoteServiceCall call=new RemoteServiceCall("JoinSession");
                                    call.onSuccess=new WebServiceResponseRunnable(){
                                        @Override
                                        public void run() {
                                            try{
                                                if ("ok".equals(data.getString("status"))) {
                                                    gotoGameActivity(session.getString("id"));
                                                } else {
                                                    Log.i("CONSOLE", data.toString());
                                                }
                                            }catch (Exception e){
                                                Log.i("CONSOLE",data.toString());
                                            }
                                        }
                                    };
                                    // The join request carries the session id, the user's secret
                                    // and the registration token.
                                    JSONObject postData=new JSONObject();
                                    postData.put("sessionId",session.getString("id"));
                                    postData.put("secret",user.getString("secret"));
                                    postData.put("registrationToken",DeviceIdUtil.getRegistrationToken());
                                    call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,postData);
                                }
                            }catch (Exception e){
                                Log.e("CONSOLE", e.getMessage(), e);
                            }
                        }
                    });

                    sessionsList.addView(sessionItem);
                }catch(Exception e){

                }
            }
        }catch (Exception e){
            Log.e("CONSOLE",e.getMessage(),e);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen redraws from stored sessions, without fetching from the
        // server.
        redrawSessions();
    }

    private class PlayerMoveHandler extends SocketPayloadHandler.ActivityHandler{

        @Override
        public void executeSocketPayload(JSONObject socketPayload) {
            try{
                // Redraws from stored sessions whenever its payload is delivered.
                redrawSessions();
            }catch (Exception e){
                Log.e("CONSOLE",e.getMessage(),e);
            }
        }
    }

    private class PlayerJoinHandler extends SocketPayloadHandler.ActivityHandler{

        @Override
        public void executeSocketPayload(JSONObject socketPayload) {
            try{
                // A join only redraws from stored data; it does not refetch.
                redrawSessions();
            }catch (Exception e){
                Log.e("CONSOLE",e.getMessage(),e);
            }
        }
    }

    /**
     * Refreshes the session list when a new session payload arrives
     *
     */
    private class NewSessionHandler extends SocketPayloadHandler.ActivityHandler{

        @Override
        public void executeSocketPayload(JSONObject payload) {
            try{
                // The payload needs an integer "id" and a string "creator"; if either is missing,
                // the exception is swallowed and refreshSessions is not reached.
                Integer id = payload.getInt("id");
                String creator = payload.getString("creator");
                JSONObject loggedInUser = SessionUtil.getUser();
                // Fetches from the server so that the new session can be added to the stored data
                // and shown.
                refreshSessions();
			}catch(Exception e){}
        }
    }
}
