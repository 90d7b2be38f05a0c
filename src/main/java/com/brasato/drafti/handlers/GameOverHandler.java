package com.brasato.drafti.handlers;

import android.content.Context;
import android.util.Log;

import com.brasato.drafti.SocketPayloadHandler;

import org.json.JSONObject;

import tz.co.shulebase.util.GameSessionsUtil;

public class GameOverHandler extends SocketPayloadHandler {

    /**
     * This is optional. When it is set, its timer values are cleared once the game is over.
     */
    PlayerMoveHandler pmh;

    public GameOverHandler(Context context){
        super(context);
    }

    public GameOverHandler(Context context, PlayerMoveHandler pmh){
        super(context);
        this.pmh = pmh;
    }

    @Override
    public void execute(JSONObject obj) {
        try {
            JSONObject session = obj.getJSONObject("session");
            GameSessionsUtil.addOrReplaceSession(session);
            GameSessionsUtil.commitSessions(context);
            // The final session is saved first. The current session is then cleared and persisted,
            // so later reads find no tracked game.
            GameSessionsUtil.setCurrentSession(null);
            GameSessionsUtil.commitCurrentSession(context);
            if(pmh != null){
                pmh.clearTimerAttributes();
            }

        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }
}
