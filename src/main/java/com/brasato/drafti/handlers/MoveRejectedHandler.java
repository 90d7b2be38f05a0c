package com.brasato.drafti.handlers;

import android.content.Context;

import com.brasato.drafti.SocketPayloadHandler;

import org.json.JSONObject;

public class MoveRejectedHandler extends SocketPayloadHandler {

    public MoveRejectedHandler(Context context) {
        super(context);
    }

    /**
     * The payload is ignored here. The game screen drops its queued move.
     */
    @Override
    public void execute(JSONObject payload) {
    }
}
