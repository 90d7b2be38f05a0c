/*
 * Socket payload handler for challenges, built on the given context; its execute step takes no
 * action on the payload.
 */
package com.brasato.drafti.handlers;

import android.content.Context;

import com.brasato.drafti.SocketPayloadHandler;

import org.json.JSONObject;

public class ChallengeHandler extends SocketPayloadHandler {

    public ChallengeHandler(Context context){
        super(context);
    }

    @Override
    public void execute(JSONObject payload) {
    }
}
