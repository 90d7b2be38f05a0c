/*
 * Main menu screen that owns the game's socket payload handlers and lets other screens reach them
 * through static methods on the single live instance. onCreate builds one handler per server
 * action path, registers each with MainActivity's socket dispatch and starts the socket thread. It
 * also drops a stored current session whose move deadline has already passed. Other screens attach
 * their own ActivityHandlers to these handlers with registerSocketPayloadHandler and detach them
 * in their own onDestroy. A once-per-second loop on the main thread keeps the resume and create
 * buttons in step with the current session and shows the running move clock on the resume button;
 * onDestroy stops that loop and unregisters everything.
 */
package com.brasato.drafti;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;

import com.facebook.login.LoginManager;
import com.brasato.drafti.handlers.ChallengeHandler;
import com.brasato.drafti.handlers.GameOverHandler;
import com.brasato.drafti.handlers.InActivityChallengeHandler;
import com.brasato.drafti.handlers.MoveRejectedHandler;
import com.brasato.drafti.handlers.NewGameHandler;
import com.brasato.drafti.handlers.NewSessionHandler;
import com.brasato.drafti.handlers.PlayerJoinHandler;
import com.brasato.drafti.handlers.PlayerMoveHandler;
import com.brasato.drafti.handlers.UpdateSessionHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tz.co.shulebase.util.DeviceIdUtil;
import tz.co.shulebase.util.GameSessionsUtil;
import tz.co.shulebase.util.RemoteServiceCall;
import tz.co.shulebase.util.SessionUtil;
import tz.co.shulebase.util.WebServiceResponseRunnable;

public class MainMenu extends AppCompatActivity {

    AppCompatButton logout;

    /**
     * Set at the very start of onCreate; every static method below reads the handler map through
     * it, so they can only find handlers after a menu has been created.
     */
    private static MainMenu instance;

    /**
     * Maps a server action path such as "/PlayerMove" to the handler that processes it; filled in
     * onCreate and walked again in onDestroy so the same objects are unregistered under the same
     * keys.
     */
    private final Map<String, SocketPayloadHandler> handlers = new HashMap<>();

    AppCompatButton resumeButton;
    AppCompatButton createSession;
    AppCompatButton inviteFriends;
    AppCompatButton sessionsButton;

    /**
     * Keeps the one-second timer loop rescheduling itself; cleared in onDestroy so the loop ends
     * after its next tick.
     */
    private boolean on = true;
    /**
     * Activity-level listener attached to this menu's "/Challenge" handler for as long as the menu
     * exists.
     */
    public final InActivityChallengeHandler challengeHandler = new InActivityChallengeHandler();

    /**
     * Attaches a screen's listener to the handler stored under path. If no menu has been created
     * yet, or no handler exists for path, the resulting exception is logged and nothing is
     * attached.
     */
    public static void registerSocketPayloadHandler(String path, SocketPayloadHandler.ActivityHandler handler) {
        try {
            SocketPayloadHandler sph = instance.handlers.get(path);
            sph.addActivityHandler(handler);
        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }

    /**
     * Mirror of registerSocketPayloadHandler; callers pass the same path and listener object they
     * registered.
     */
    public static void unregisterSocketPayloadHandler(String path, SocketPayloadHandler.ActivityHandler handler) {
        try {
            SocketPayloadHandler sph = instance.handlers.get(path);
            sph.removeActivityHandler(handler);
        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }

    public static MainMenu getInstance() {
        return instance;
    }

    /**
     * Reads the move deadline, in epoch milliseconds, from the "/PlayerMove" handler. Returns 0
     * when that lookup or cast fails, which callers then treat as an already expired clock.
     */
    public static long getDeadline() {
        try {
            PlayerMoveHandler moveHandler = (PlayerMoveHandler) instance.handlers.get("/PlayerMove");
            return moveHandler.getDeadline();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Same lookup as getDeadline, but null means no opponent time is available, and the timer loop
     * then leaves the resume button text unchanged.
     */
    public static Long getOpponentMillis() {
        try {
            PlayerMoveHandler moveHandler = (PlayerMoveHandler) instance.handlers.get("/PlayerMove");
            return moveHandler.getOpponentMillis();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Falls back to false on any failure, so the timer loop shows the opponent's time when the
     * move handler cannot be read.
     */
    public static boolean isMyTurn() {
        try {
            PlayerMoveHandler moveHandler = (PlayerMoveHandler) instance.handlers.get("/PlayerMove");
            return moveHandler.isMyTurn();
        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else so the static helpers, including the
        // registerSocketPayloadHandler call further down, can reach this instance's handler map.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        logout = (AppCompatButton) findViewById(R.id.logout_button);
        createSession = (AppCompatButton) findViewById(R.id.create_session_button);
        inviteFriends = (AppCompatButton) findViewById(R.id.challenge_friends_button);
        resumeButton = (AppCompatButton) findViewById(R.id.resume_game_button);
        sessionsButton = (AppCompatButton) findViewById(R.id.sessions_button);

        // Needs the buttons found above; shows resume when a current session is stored and create
        // otherwise.
        updateVisibleButtons();

        // pmh is also handed to GameOverHandler. The "/PlayerMove" entry is whatever
        // updateTimerAttributes returns after it seeds the timer fields from the stored session
        // and user.
        PlayerMoveHandler pmh = new PlayerMoveHandler(this);
        handlers.put("/Challenge", new ChallengeHandler(this));
        handlers.put("/PlayerMove", pmh.updateTimerAttributes(GameSessionsUtil.getCurrentSession(), SessionUtil.getUser()));
        handlers.put("/PlayerJoin", new PlayerJoinHandler(this));
        handlers.put("/StartGame", new NewGameHandler(this));
        handlers.put("/GameOver", new GameOverHandler(this, pmh));
        handlers.put("/UpdateSession", new UpdateSessionHandler(this));
        handlers.put("/MoveRejected", new MoveRejectedHandler(this));
        handlers.put("/NewSession", new NewSessionHandler(this));

        // Must come after the map is filled, because the "/Challenge" lookup would otherwise fail
        // and only be logged.
        registerSocketPayloadHandler("/Challenge", challengeHandler);
        MainActivity.getInstance().startSocketThread();

        // Example: a deadline 90000 ms after now gives millisLeft 90000 and the session is kept; a
        // deadline of 0 from a failed lookup makes millisLeft negative and the session is cleared.
        long deadline = getDeadline();
        long now = new Date().getTime();
        long millisLeft = deadline - now;

        // A current session whose clock has run out is cleared; one with time left can be resumed.
        if (millisLeft <= 0) {
            GameSessionsUtil.setCurrentSession(null);
            GameSessionsUtil.commitCurrentSession(this);

            pmh.clearTimerAttributes();
        }

        // Each handler is registered with MainActivity under its own path; onDestroy undoes this
        // with the same keys and objects.
        for (String key : handlers.keySet()) {
            SocketPayloadHandler handler = handlers.get(key);
            MainActivity.registerSocketPayloadHandler(key, handler, this);
        }
        // Started only after any expired session has been cleared, so the first tick already sees
        // the settled state.
        startTimerHandler();
        // Logout wipes the stored user and all sessions, persisting both, signs out of the
        // Facebook login, then closes this menu and returns to MainActivity.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionUtil.clearUser();
                SessionUtil.commit(MainMenu.this);
                GameSessionsUtil.clear();
                GameSessionsUtil.commitSessions(MainMenu.this);
                LoginManager.getInstance().logOut();
                MainMenu.this.finish();
                Intent intent = new Intent(MainMenu.this, MainActivity.class);
                MainMenu.this.startActivity(intent);
            }
        });

        // Opens the waiting screen, which writes "/LetsPlay/{}" to the socket and sets the tracker
        // status to the match-searching value.
        createSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(MainMenu.this, NewGameActivity.class);

                    intent.putExtra("service", "/LetsPlay");
                    intent.putExtra("payload", "{}");
                    intent.putExtra("status", ClientHandlerStatuses.MATCHSEARCHING);
                    MainMenu.this.startActivity(intent);
                } catch (Exception e) {
                    Log.e("CONSOLE", e.getMessage(), e);
                }
            }
        });

        inviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainMenu.this, ChallengeFriendsActivity.class);
                MainMenu.this.startActivity(intent);
            }
        });

        sessionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainMenu.this, SessionsActivity.class);
                MainMenu.this.startActivity(intent);
            }
        });

        // Does nothing when no current session is stored; otherwise opens the game screen with
        // that session's id.
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(MainMenu.this, InGameActivity.class);
                    JSONObject currentGame = GameSessionsUtil.getCurrentSession();
                    if (currentGame != null) {
                        intent.putExtra("sessionId", currentGame.getString("id"));
                        MainMenu.this.startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.e("CONSOLE", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Asks the GetTestSession web service for a session, sending the user's secret and this
     * device's registration token. On an "ok" status the returned session is stored and opened in
     * the game screen; any other response is only logged.
     */
    private void enterTestGame() {
        try {

            final String secret = SessionUtil.getUser().getString("secret");

            RemoteServiceCall call = new RemoteServiceCall("GetTestSession");

            call.onSuccess = new WebServiceResponseRunnable() {
                @Override
                public void run() {
                    try {
                        if ("ok".equals(data.getString("status"))) {
                            JSONObject session = data.getJSONObject("session");
                            GameSessionsUtil.addOrReplaceSession(session);
                            Intent intent = new Intent(MainMenu.this, InGameActivity.class);
                            intent.putExtra("sessionId", session.getString("id"));
                            MainMenu.this.startActivity(intent);
                        } else {
                            Log.i("CONSOLE", data.toString());
                        }
                    } catch (Exception ex) {
                        Log.i("CONSOLE", data.toString());
                    }
                }
            };

            JSONObject req = new JSONObject();
            req.put("game", "com.brasato.drafti.Drafti");
            req.put("secret", secret);
            req.put("registrationToken", DeviceIdUtil.getRegistrationToken());

            call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);

        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer loop and removes every registration made in onCreate, so socket payloads
        // no longer reach this finished activity.
        on = false;
        for (String key : handlers.keySet()) {
            SocketPayloadHandler handler = handlers.get(key);
            MainActivity.unregisterSocketPayloadHandler(key, handler, this);
        }
        unregisterSocketPayloadHandler("/Challenge", challengeHandler);
    }

    /**
     * Exactly one of resume and create is visible at a time; the timer loop calls this on every
     * tick so the choice follows session changes.
     */
    private void updateVisibleButtons() {
        JSONObject session = GameSessionsUtil.getCurrentSession();
        if (session == null) {
            resumeButton.setVisibility(View.GONE);
            createSession.setVisibility(View.VISIBLE);
        } else {
            resumeButton.setVisibility(View.VISIBLE);
            createSession.setVisibility(View.GONE);

        }
    }

    /**
     * Runs on the main thread every 1000 ms. When a session and opponent time exist, it shows our
     * remaining time while it is our turn and the opponent's time otherwise; for example, a
     * deadline 30000 ms ahead on our turn shows formatMillis(30000).
     */
    private void startTimerHandler() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject session = GameSessionsUtil.getCurrentSession();
                updateVisibleButtons();
                if (session != null) {
                    Long opponentMillis = getOpponentMillis();
                    if (opponentMillis != null) {

                        long deadline = getDeadline();
                        long now = new Date().getTime();
                        long millis = deadline - now;

                        if (isMyTurn()) {
                            resumeButton.setText(PlayerMoveHandler.formatMillis(millis));
                        } else {
                            resumeButton.setText(PlayerMoveHandler.formatMillis(opponentMillis));
                        }
                    }
                }
                if (on) {
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }
}
