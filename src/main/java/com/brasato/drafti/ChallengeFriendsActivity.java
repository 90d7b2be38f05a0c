/*
 * Shows the player's friends in a grid so one can be picked for a challenge, and lets the player
 * send a Facebook game request to invite others. On creation it draws the locally cached friend
 * list at once, then asks the server for a fresh list and redraws once that list is stored.
 * Tapping a friend opens NewGameActivity with a challenge request aimed at that friend's id. The
 * activity registers itself with MainMenu's challenge handler when created and clears it again
 * when destroyed.
 */
package com.brasato.drafti;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import org.json.JSONObject;

import tz.co.shulebase.util.DeviceIdUtil;
import tz.co.shulebase.util.GameSessionsUtil;
import tz.co.shulebase.util.RemoteServiceCall;
import tz.co.shulebase.util.SessionUtil;
import tz.co.shulebase.util.WebServiceResponseRunnable;

public class ChallengeFriendsActivity extends AppCompatActivity{


    /**
     * Routes results from the Facebook dialog back to the callback registered below;
     * onActivityResult feeds it.
     */
    CallbackManager callbackManager;
    GameRequestDialog requestDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_friends);

        final AppCompatButton inviteFriends = (AppCompatButton) findViewById(R.id.invite_friends_button);

        // Paired with resetContext in onDestroy, so the handler only holds this activity while it
        // exists.
        MainMenu.getInstance().challengeHandler.setContext(this);

        // The cached list is drawn first so the grid is filled before the network reply arrives;
        // the refresh then redraws it.
        redrawSessions();
        refreshSessions();

        callbackManager = CallbackManager.Factory.create();
        requestDialog = new GameRequestDialog(this);
        // All three callbacks are empty, so the outcome of an invite is ignored.
        requestDialog.registerCallback(callbackManager, new
                FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                    }
                    public void onCancel() { }

                    public void onError(FacebookException error) {
                    }

                });

        inviteFriends.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onClickRequestButton();
            }
        });
    }

    private void onClickRequestButton(){

        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage("Come play this level with me")

                .build();
        requestDialog.show(content);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding the game request dialog's callback would never be invoked.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts GetFriends with the stored user's secret and device registration token. A reply whose
     * status is "ok" replaces the cached friends, saves them and redraws the grid; any other reply
     * is only logged. If no user is stored, the secret lookup throws, the error is logged and no
     * request is sent.
     */
    private void refreshSessions(){
        try {
            final String secret = SessionUtil.getUser().getString("secret");

            RemoteServiceCall call = new RemoteServiceCall("GetFriends");
            call.onSuccess = new WebServiceResponseRunnable() {
                @Override
                public void run() {
                    try {
                        if ("ok".equals(data.getString("status"))) {

                            JSONObject friends = data.getJSONObject("friends");

                            GameSessionsUtil.setFriends(friends);

                            GameSessionsUtil.commitFriends(ChallengeFriendsActivity.this);

                            redrawSessions();
                        } else {
                            Log.i("CONSOLE", data.toString());
                        }
                    }catch(Exception e){
                        Log.i("CONSOLE", data.toString());
                    }
                }
            };

            JSONObject req = new JSONObject();
            req.put("game", "com.brasato.drafti.Drafti");
            req.put("registrationToken", DeviceIdUtil.getRegistrationToken());
            req.put("secret", secret);

            call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);


        }catch(Exception e){
            Log.e("CONSOLE", e.getMessage(), e);
        }
    }

    /**
     * Builds a new adapter over the cached friends on each call, so redrawing after a refresh
     * replaces the whole grid.
     */
    private void redrawSessions(){
        try{
            final JSONObject friends = GameSessionsUtil.getFriends();

            final FriendItemAdapter adapter = new FriendItemAdapter(this, friends);

            final GridView gridview = (GridView) findViewById(R.id.gridview);
            gridview.setAdapter(adapter);


            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    try{

                        Log.d("CONSOLE", "..s..s..s..s.s//click");

                        // getItem returns null when the entry cannot be read, in which case getInt
                        // below throws, the error is logged and no activity starts.
                        final JSONObject friend = adapter.getItem(position);

                        final Intent intent = new Intent(ChallengeFriendsActivity.this, NewGameActivity.class);
                        final JSONObject payload = new JSONObject();
                        payload.put("game", "com.brasato.drafti.Drafti");
                        payload.put("challenged", friend.getInt("id"));

                        // NewGameActivity receives the service path, the JSON payload as a string
                        // and the TARGETTING status, which marks this as a challenge this player
                        // starts.
                        intent.putExtra("service", "/CreateChallenge");
                        intent.putExtra("payload", payload.toString());
                        intent.putExtra("status", ClientHandlerStatuses.TARGETTING);

                        startActivity(intent);




                    }catch(Exception e){
                        Log.e("CONSOLE", e.getMessage(), e);
                    }

                }
            });
        }catch(Exception e){
            Log.e("CONSOLE", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        MainMenu.getInstance().challengeHandler.resetContext();
    }

}
