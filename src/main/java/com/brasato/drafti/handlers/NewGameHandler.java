/*
 * Socket payload handler for new games, built on the given context; its execute step takes no
 * action on the payload.
 */
package com.brasato.drafti.handlers;

import android.content.Context;

import com.brasato.drafti.SocketPayloadHandler;

import org.json.JSONObject;

public class NewGameHandler extends SocketPayloadHandler {

    public NewGameHandler(Context context) {
        super(context);
    }

    @Override
    public void execute(JSONObject payload) {

    }

}
