package com.brasato.drafti.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.brasato.drafti.ClientHandlerStatuses;
import com.brasato.drafti.MainActivity;
import com.brasato.drafti.NewGameActivity;
import com.brasato.drafti.R;

import org.json.JSONObject;

/**
 * Asks whether to accept a challenge. setChallenge and setContext must be called before the dialog
 * is shown; a dialog made again after a rotation takes them from the arguments and its activity. A
 * null challenge or a missing "challengerName" makes onCreateDialog return null.
 */
public class AcceptChallengeFragment extends DialogFragment {

    private JSONObject challenge;

    /**
     * Used only to build the accept Intent. The builder uses getActivity() instead.
     */
    private Context context;

    public void setChallenge(JSONObject challenge){
        this.challenge=challenge;
        // Kept in the arguments too, so that the dialog made again after a rotation has it.
        Bundle arguments = new Bundle();
        arguments.putString("challenge", String.valueOf(challenge));
        setArguments(arguments);
    }

    public void setContext(Context context){
        this.context=context;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try{
            if (challenge == null) {
                challenge = new JSONObject(getArguments().getString("challenge"));
                context = getActivity();
            }
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(challenge.getString("challengerName") + " wants to play")
                    .setView(R.layout.accept_challenge_dialog)
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try{
                                // Accepting does not send the request here. It hands off to
                                // NewGameActivity with service "/AcceptChallenge", payload
                                // {"challengeId": id} and status RESPONDING.
                                Intent i=new Intent(context, NewGameActivity.class);
                                JSONObject payload=new JSONObject();
                                payload.put("challengeId",challenge.getString("id"));
                                i.putExtra("service","/AcceptChallenge");
                                i.putExtra("payload",payload.toString());
                                i.putExtra("status",ClientHandlerStatuses.RESPONDING);
                                startActivity(i);
                            }catch (Exception e){
                                Log.e("CONSOLE", e.getMessage(), e);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try{
                                JSONObject payload = new JSONObject();
                                // Rejecting sends /RejectChallenge directly through the tracker
                                // with IDLE. Failures are only logged.
                                payload.put("challengeId", challenge.getString("id"));
                                MainActivity.getTracker().send(payload, "/RejectChallenge", ClientHandlerStatuses.IDLE);
                            }catch(Exception e){
                                Log.e("CONSOLE", e.getMessage(), e);
                            }
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }catch (Exception e){
            // Any failure while building the dialog yields null instead of a dialog.
            return null;
        }
    }
}
