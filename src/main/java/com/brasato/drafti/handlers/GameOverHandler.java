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
    public void execute(JSONObject payload) {
        try {
            JSONObject session = payload.getJSONObject("session");
            GameSessionsUtil.addOrReplaceSession(session);
            GameSessionsUtil.commitSessions(context);
            // The final session is saved first. When it is the tracked game (or none is tracked),
            // the current session is then cleared and persisted, so later reads find no tracked game.
            JSONObject current = GameSessionsUtil.getCurrentSession();
            if (current == null || current.getString("id").equals(session.getString("id"))) {
                GameSessionsUtil.setCurrentSession(null);
                GameSessionsUtil.commitCurrentSession(context);
                if(pmh != null){
                    pmh.clearTimerAttributes();
                }
            }

        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }
}
