package com.brasato.drafti.handlers;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.brasato.drafti.MainMenu;
import com.brasato.drafti.SocketPayloadHandler;
import com.brasato.drafti.fragments.AcceptChallengeFragment;

import org.json.JSONObject;

public class InActivityChallengeHandler extends SocketPayloadHandler.ActivityHandler {

    private FragmentActivity context;

    public void setContext(FragmentActivity context){
        this.context = context;
    }

    public void resetContext(){
        this.context = MainMenu.getInstance();
    }

    @Override
    public void executeSocketPayload(JSONObject object) {
        try {
            AcceptChallengeFragment fragment = new AcceptChallengeFragment();
            // If no activity was set, this falls back to the main menu instance. If that is null
            // too, the show call throws, the catch logs it, and no dialog appears.
            if(this.context == null){
                this.resetContext();
            }
            fragment.setContext(this.context);
            fragment.setChallenge(object.getJSONObject("challenge"));
            fragment.show(this.context.getSupportFragmentManager(), "t");
        }
        catch(Exception ex){
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }
}
