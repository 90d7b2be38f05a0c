/*
 * Runs one subclass-defined action for each socket payload and then hands the payload to every
 * registered ActivityHandler. executeSocketPayload calls execute synchronously on the caller's
 * thread, then posts a Runnable to each handler, so each handler's own executeSocketPayload runs
 * later on that handler's Looper thread. Handlers are held in a plain list, and a
 * BroadcastReceiver can be kept alongside for whoever registers it.
 */
package com.brasato.drafti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class SocketPayloadHandler {


    private BroadcastReceiver receiver;

    /**
     * A plain list, so a handler added twice gets each payload twice, and removeActivityHandler
     * drops only one occurrence.
     */
    private final List<ActivityHandler> activityHandlers = new ArrayList<>();

    protected final Context context;

    public SocketPayloadHandler(Context context) {
        this.context = context;
    }

    public void setReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }



    /**
     * If execute throws, the exception leaves this method before any handler is notified.
     */
    public final void executeSocketPayload(final JSONObject payload){
        execute(payload);
        for(final ActivityHandler handler:activityHandlers){
            // post only queues the call, so this loop returns before any handler has run.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.executeSocketPayload(payload);
                }
            });
        }
    }

    protected abstract void execute(JSONObject payload);

    public void addActivityHandler(ActivityHandler handler){
        activityHandlers.add(handler);
    }

    public void removeActivityHandler(ActivityHandler handler){
        activityHandlers.remove(handler);
    }

    /**
     * Extends Handler so that post runs work on the Looper the handler was created on.
     */
    public static abstract class ActivityHandler extends Handler{

        public abstract void executeSocketPayload(JSONObject payload);

    }
}
