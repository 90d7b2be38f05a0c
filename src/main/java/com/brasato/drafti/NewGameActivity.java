/*
 * Waiting screen shown while a new game is requested. It hooks a listener onto the menu's
 * "/StartGame" handler, then writes the service and payload passed in the intent as one
 * "service/payload" socket line with the given tracker status. When the server announces the game,
 * the listener stores the session, switches the tracker to PLAYING and opens the game screen;
 * onDestroy detaches the listener.
 */
package com.brasato.drafti;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.json.JSONObject;

import tz.co.shulebase.util.GameSessionsUtil;

public class NewGameActivity extends AppCompatActivity {

    SocketPayloadHandler.ActivityHandler newGameHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_game);

        // Registered before the request line is written, so a quick "/StartGame" reply still finds
        // a listener.
        newGameHandler = new NewGameHandler();
        MainMenu.registerSocketPayloadHandler("/StartGame", newGameHandler);

        Intent intent = getIntent();
        String service = intent.getStringExtra("service");
        String payload = intent.getStringExtra("payload");
        String status = intent.getStringExtra("status");
        OnlineTracker tracker = MainActivity.getTracker();
        tracker.writeLn(service + "/" + payload, status);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainMenu.unregisterSocketPayloadHandler("/StartGame", newGameHandler);
    }

    private class NewGameHandler extends SocketPayloadHandler.ActivityHandler {

        @Override
        public void executeSocketPayload(JSONObject payload) {
            try {
                // Finishing first takes this screen off the back stack; its onDestroy then
                // detaches this listener.
                NewGameActivity.this.finish();
                JSONObject session = payload.getJSONObject("session");
                GameSessionsUtil.addOrReplaceSession(session);
                GameSessionsUtil.commitSessions(NewGameActivity.this);
                MainActivity.getTracker().setStatus(ClientHandlerStatuses.PLAYING);
                Intent intent = new Intent(NewGameActivity.this, InGameActivity.class);
                intent.putExtra("sessionId", session.getString("id"));
                NewGameActivity.this.startActivity(intent);
            } catch (Exception ex) {
                Log.e("CONSOLE", ex.getMessage(), ex);
            }
        }
    }
}
