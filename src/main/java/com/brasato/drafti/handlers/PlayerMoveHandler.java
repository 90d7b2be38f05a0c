/*
 * Handles a move payload from the socket and keeps the timer state that follows from it. A stored
 * move with the same notation clears and persists the whole local move stack. The session is then
 * stored if newer, applied to the tracked current session, and read back so the turn flag,
 * deadline and opponent time come from the stored copy. The three timer fields live on the
 * instance between payloads and are read through getters. clearTimerAttributes resets only the
 * deadline and opponent time, leaving myTurn as it was. formatMillis renders a duration as minutes
 * and seconds.
 */
package com.brasato.drafti.handlers;

import android.content.Context;
import android.util.Log;

import com.brasato.drafti.SocketPayloadHandler;

import java.util.Date;

import org.json.JSONObject;

import tz.co.shulebase.util.GameSessionsUtil;
import tz.co.shulebase.util.SessionUtil;

public class PlayerMoveHandler extends SocketPayloadHandler {

    /**
     * Absolute device-clock time, in epoch milliseconds, when the ticking clock runs out; 0 before
     * any update and after clearTimerAttributes.
     */
    private long deadline;
    /**
     * Null until a session with timer data has been processed, and again after
     * clearTimerAttributes.
     */
    private Long opponentMillis = null;
    private boolean myTurn;

    public PlayerMoveHandler(Context context) {
        super(context);
    }

    public long getDeadline(){
        return this.deadline;
    }

    public Long getOpponentMillis(){
        return this.opponentMillis;
    }

    public boolean isMyTurn(){
        return this.myTurn;
    }

    @Override
    public void execute(JSONObject payload) {
        try{
            JSONObject session = payload.getJSONObject("session");
            JSONObject move = payload.getJSONObject("move");
            // Only the presence of a matching notation matters: one match drops every queued move,
            // not just that one.
            JSONObject oldMove = GameSessionsUtil.getMove(move.getString("notation"));
            if (oldMove != null) {
                /**
                 * delete local stack of unsent moves
                 */
                GameSessionsUtil.clearMoves();
                GameSessionsUtil.commitMoveStack(context);
            }

            if(GameSessionsUtil.isSessionNewer(session)){
                /**
                 * replace session if new
                 */
                GameSessionsUtil.addOrReplaceSession(session);
                GameSessionsUtil.commitSessions(context);
            }

            /**
             * update current session if same is tracked
             */
            GameSessionsUtil.updateAndCommitIfCurrentOrNoCurrent(session, context);

            // The stored session is re-read because the payload may have been rejected as older,
            // and timers must follow the kept copy; a missing stored session throws and is logged.
            session = GameSessionsUtil.getGameSession(session.getString("id"));
            JSONObject state = session.getJSONObject("state");
            JSONObject user = SessionUtil.getUser();
            updateTimerAttributes(session, user);

        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }

    public void clearTimerAttributes(){
        this.opponentMillis = null;
        this.deadline = 0;
    }

    /**
     * Fields are set in order (turn flag, opponent time, deadline), so a missing key leaves the
     * later fields at their previous values. The return in finally always yields this for chaining
     * and discards any exception thrown outside the inner catch.
     */
    public PlayerMoveHandler updateTimerAttributes(JSONObject session, JSONObject user){
        try
        {
            JSONObject state;
            try {
                state = session.getJSONObject("state");

                // Any missing nextPlayer or fbId key throws here before any field changes.
                if(
                        state.getJSONObject("nextPlayer")
                                .getString("fbId")
                                .equals(user.getString("fbId"))
                ){
                    this.myTurn = true;
                }
                else{
                    this.myTurn = false;
                }

                long nowTime = new Date().getTime();

                long deadlinePrintTime = state.getLong("deadlinePrintTime");
                long latency = (nowTime - deadlinePrintTime);

                this.opponentMillis = state.getLong("opponentMillis");

                long tickingMillis = state.getLong("tickingMillis");
                // The current time cancels out, so this equals deadlinePrintTime + tickingMillis.
                // Example: deadlinePrintTime 1,000,000, tickingMillis 30,000, now 1,002,000 gives
                // latency 2,000 and deadline 1,030,000.
                this.deadline = (tickingMillis + nowTime) - latency;

            }
            catch (Exception ex){
                Log.e("CONSOLE", ex.getMessage(), ex);
            }
        }
        finally{
            return this;
        }
    }

    /**
     * Hours are divided out and dropped, so only the remainder within the hour is shown. Example:
     * 3,725,000 ms gives 1 hour, then 125,000 ms, which is 2 minutes and 5 seconds, so "02:05".
     */
    public static String formatMillis(long millis){
        long secondsInMillis = 1000L;
        long minutesInMillis = 60L * secondsInMillis;
        long hoursInMillis = 60L * minutesInMillis;
        long elapsedHours = millis / hoursInMillis;
        millis = millis % hoursInMillis;

        long elapsedMinutes = millis / minutesInMillis;
        millis = millis % minutesInMillis;

        long elapsedSeconds = millis / secondsInMillis;

        // Build the formatted String
        return String.format(
                "%02d:%02d",
                elapsedMinutes,
                elapsedSeconds
        );
    }
}
