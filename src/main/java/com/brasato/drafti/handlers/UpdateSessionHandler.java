/*
 * Applies a session update from the socket. The stored session list takes the payload only when it
 * is newer than the stored copy, and the current-session update runs after it either way. Errors
 * are logged.
 */
package com.brasato.drafti.handlers;

import android.content.Context;
import android.util.Log;

import com.brasato.drafti.SocketPayloadHandler;

import org.json.JSONObject;

import tz.co.shulebase.util.GameSessionsUtil;

public class UpdateSessionHandler extends SocketPayloadHandler {

    public UpdateSessionHandler(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject payload) {
        try {
            JSONObject session = payload.getJSONObject("session");
            // Even when this check fails, the payload session is still passed to the
            // current-session update below.
            if(GameSessionsUtil.isSessionNewer(session)){
                GameSessionsUtil.addOrReplaceSession(session);
                GameSessionsUtil.commitSessions(context);
            }
            /**
             * update current session if same is tracked
             * or if current session is empty
             */
            GameSessionsUtil.updateAndCommitIfCurrentOrNoCurrent(session, context);

        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }
}
