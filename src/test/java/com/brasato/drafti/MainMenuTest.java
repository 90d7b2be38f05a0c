/*
 * Robolectric tests of the main menu against the test game server. They cover its socket login,
 * heartbeat replies and reconnects after silence or a dropped connection. They also cover the
 * switch from the create button to a resume button with a countdown once a session becomes
 * current, and keeping a stored game current when a different game ends. Last, they cover log out,
 * which clears the user, the sessions and the Facebook token before returning to the launch
 * screen.
 */
package com.brasato.drafti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;

import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;
import standin.Host;
import tz.co.shulebase.util.DeviceIdUtil;
import tz.co.shulebase.util.GameSessionsUtil;
import tz.co.shulebase.util.SessionUtil;

/** Jobs 4, 5 and 9: the main menu and its socket, log out, resume. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @After
    public void closeTheApp() {
        Host.closeAll();
    }


    private final GameServer server = GameServer.get();

    @Test
    public void connectsAnswersHeartbeatsAndReconnectsAfterSilenceOrAClosedConnection() throws Exception {
        Players.mainMenu("Asha");
        int me = Players.myId();
        // The first line the server got from this player is the Login, carrying the device UUID as
        // key and the user's secret.
        JSONObject login = new JSONObject(server.linesFrom(me).get(0).substring("/Login/".length()));
        assertEquals(DeviceIdUtil.getUuid(), login.getString("key"));
        assertEquals(SessionUtil.getUser().getString("secret"), login.getString("secret"));

        // After a heartbeat from the server, the player's status there is expected to settle on
        // idle.
        server.push(me, "heartbeat");
        assertTrue(Host.waitFor(() -> ClientHandlerStatuses.IDLE.equals(server.status(me)), 5000));

        // The stand-in's heartbeat would end the silence, so it is made again until the tracker
        // is replaced.
        OnlineTracker silent = MainActivity.getTracker();
        assertTrue(Host.waitFor(() -> {
            silent.lastSeen = new Date(0);
            // A second Login line shows the menu logged in again after the silence.
            return server.linesFrom(me).stream().filter(l -> l.startsWith("/Login/")).count() == 2;
        }, 10000));

        // Closing the connection from the server side must bring a third Login within five
        // seconds.
        server.disconnect(me);
        assertTrue(Host.waitFor(() -> server.linesFrom(me).stream().filter(l -> l.startsWith("/Login/")).count() == 3, 5000));
    }

    @Test
    public void showsCreateThenResumeWithTheClockForTheCurrentSession() throws Exception {
        MainMenu menu = Players.mainMenu("Asha");
        Button resume = menu.findViewById(R.id.resume_game_button);
        assertEquals(View.GONE, resume.getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.create_session_button).getVisibility());

        Players.Opponent opponent = new Players.Opponent("Baraka");
        // A session started on the server and delivered by a PlayerMove with notation "none" is
        // enough to make it current.
        JSONObject session = server.startSession(Players.myId(), opponent.id());
        server.push(Players.myId(), "/PlayerMove/" + new JSONObject().put("session", session)
                .put("move", new JSONObject().put("notation", "none")));
        Host.waitFor(() -> GameSessionsUtil.getCurrentSession() != null, 5000);
        // A second of idle lets the countdown tick before the button text is read.
        Host.idle(1000);

        assertEquals(View.VISIBLE, resume.getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.create_session_button).getVisibility());
        // The resume button shows the session clock as mm:ss counting down from 10:00, so after
        // about a second it reads 10:00 or 09:5x; the text is also the failure message.
        assertTrue(resume.getText().toString(), resume.getText().toString().matches("09:5\\d|10:00"));

        resume.performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(InGameActivity.class.getName(), started.getComponent().getClassName());
        // Resume opens the board with the session id as a string extra.
        assertEquals(session.getString("id"), started.getStringExtra("sessionId"));
    }

    @Test
    public void aGameWithTimeLeftStaysCurrentAtLaunchAndWhenAnotherGameEnds() throws Exception {
        // A game between two other players is stored as current before the menu opens, and it
        // stays current once the menu loads.
        JSONObject session = server.startSession(new Players.Opponent("Baraka").id(), new Players.Opponent("Chausiku").id());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("currentSession", session.toString()).commit();
        MainMenu menu = Players.mainMenu("Asha");
        Host.idle(0);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.resume_game_button).getVisibility());

        // A GameOver for a different session id, 999, arrives; once it is stored, the current
        // session is still the first one.
        server.push(Players.myId(), "/GameOver/" + new JSONObject().put("session", new JSONObject().put("id", "999")));
        assertTrue(Host.waitFor(() -> GameSessionsUtil.getGameSession("999") != null, 5000));
        assertEquals(session.getString("id"), GameSessionsUtil.getCurrentSession().getString("id"));
    }

    @Test
    public void logOutClearsTheUserAndSessionsAndReturnsToTheLaunchScreen() throws Exception {
        MainMenu menu = Players.mainMenu("Asha");

        menu.findViewById(R.id.logout_button).performClick();

        assertNull(SessionUtil.getUser());
        assertNull(PreferenceManager.getDefaultSharedPreferences(menu).getString("user", null));
        // The sessions list is empty: its keySet array has length zero.
        assertEquals(0, GameSessionsUtil.getSessions().getJSONArray("keySet").length());
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(menu.isFinishing());
        // The screen the menu started is the launch screen, showing its login button again.
        MainActivity launch = (MainActivity) Host.start(shadowOf(menu).getNextStartedActivity());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.login_button).getVisibility());
    }
}
