package com.brasato.drafti.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasato.drafti.ClientHandlerStatuses;
import com.brasato.drafti.NewGameActivity;
import com.brasato.drafti.R;

import org.json.JSONObject;

import tz.co.shulebase.util.SessionUtil;

/**
 * Displayed at the end of a game/session
 */
public class GameOverFragment extends DialogFragment {

    private JSONObject session;

    /**
     * Must be set before onCreateDialog, because it supplies both the inflater and the rematch
     * Intent's context. A dialog made again after a rotation uses its new activity.
     */
    private Activity context;

    public void setSession(JSONObject session){
        this.session=session;
        // Kept in the arguments too, so that the dialog made again after a rotation has it.
        Bundle arguments = new Bundle();
        arguments.putString("session", String.valueOf(session));
        setArguments(arguments);
    }

    public void setContext(Activity context){
        this.context=context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try{
            if (session == null) {
                session = new JSONObject(getArguments().getString("session"));
                context = getActivity();
            }
            // Get the layout inflater
            LayoutInflater inflater = context.getLayoutInflater();


            // Inflate and set the layout for the dialog
            View gameOverLayout = inflater.inflate(R.layout.game_over_dialog, new LinearLayout(context));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(gameOverLayout);

            // Requires session.state.winner with a "user" field; without it the dialog is null.
            JSONObject winner = session.getJSONObject("state").getJSONObject("winner");

            // Any id that does not match the logged-in user's id shows "You Lost!".
            boolean iWon = SessionUtil.getUser().getString("id").equals(winner.getString("user"));

            String resultText= iWon?"You Won!":"You Lost!";

            //set result text
            TextView title=(TextView) gameOverLayout.findViewById(R.id.game_over_title);
            title.setText(resultText);

            //set buttons actions
            AppCompatButton rankingsButton=(AppCompatButton)gameOverLayout.findViewById(R.id.game_over_scores_button);
            AppCompatButton rematchButton=(AppCompatButton)gameOverLayout.findViewById(R.id.game_over_rematch_button);
            rankingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            rematchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Dismisses before starting the new activity so the dialog does not linger
                        // behind it.
                        GameOverFragment.this.dismiss();
                        Intent i=new Intent(context,NewGameActivity.class);
                        i.putExtra("service","/Rematch");
                        // For session id 42 this gives {"sessionId":"42"}. The status is
                        // MATCHSEARCHING here, unlike the RESPONDING used when accepting a challenge.
                        i.putExtra("payload","{\"sessionId\":\""+session.getString("id")+"\"}");
                        i.putExtra("status",ClientHandlerStatuses.MATCHSEARCHING);
                        startActivity(i);
                    }catch(Exception ex){
                        Log.e("CONSOLE", ex.getMessage(), ex);
                    }
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }catch (Exception e){
            return null;
        }
    }
}
