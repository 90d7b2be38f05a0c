package com.brasato.drafti.handlers;

import android.content.Context;
import android.util.Log;

import com.brasato.drafti.SocketPayloadHandler;

import org.json.JSONObject;

import tz.co.shulebase.util.GameSessionsUtil;

public class PlayerJoinHandler extends SocketPayloadHandler {

    public PlayerJoinHandler(Context context){
        super(context);
    }

    @Override
    public void execute(JSONObject payload) {
        try {
            JSONObject session = payload.getJSONObject("session");
            // A session replaces the stored copy only when it is newer. Any parse or storage error
            // is logged.
            if(GameSessionsUtil.isSessionNewer(session)){
                GameSessionsUtil.addOrReplaceSession(session);
                GameSessionsUtil.commitSessions(context);
            }
        }
        catch(Exception ex){
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }
}
