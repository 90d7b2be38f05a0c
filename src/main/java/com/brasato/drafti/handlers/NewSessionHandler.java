package com.brasato.drafti.handlers;

import android.content.Context;

import com.brasato.drafti.SocketPayloadHandler;

import org.json.JSONObject;

public class NewSessionHandler extends SocketPayloadHandler {

    public NewSessionHandler(Context context) {
        super(context);
    }

    /**
     * The payload is ignored here. The sessions screen refreshes its list.
     */
    @Override
    public void execute(JSONObject payload) {
    }
}
