package com.brasato.drafti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;
import standin.Host;
import tz.co.shulebase.util.GameSessionsUtil;
import tz.co.shulebase.util.SessionUtil;

/** Job 17: the sessions list, its refresh, and opening a session from it. */
@RunWith(RobolectricTestRunner.class)
public class SessionsActivityTest {

    @After
    public void closeTheApp() {
        Host.closeAll();
    }


    private final GameServer server = GameServer.get();

    /**
     * Renders each row as "text | subtext | turn-or-dash" on its own line, so the whole list can
     * be compared as one string.
     */
    private static String rows(SessionsActivity activity) {
        ViewGroup list = activity.findViewById(R.id.sessions_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(((TextView) row.findViewById(R.id.text)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.subtext)).getText()).append(" | ")
                    .append(row.findViewById(R.id.sessions_list_turn_indicator).getVisibility() == View.VISIBLE ? "turn" : "-")
                    .append('\n');
        }
        return out.toString();
    }

    @Test
    public void getSessionsRedrawsTheListAndTappingOpensOrJoinsTheSession() throws Exception {
        MainMenu menu = Players.mainMenu("Asha");
        Players.Opponent opponent = new Players.Opponent("Baraka");
        // startSession makes its first user white and creator, and white moves first, so this
        // session shows Asha's turn.
        JSONObject mine = server.startSession(Players.myId(), opponent.id());
        // Here Baraka is white, so the row shows "-" instead of "turn".
        JSONObject theirs = server.startSession(opponent.id(), Players.myId());

        SessionsActivity activity = Players.openFromMenu(menu, R.id.sessions_button);
        // Polls for the list view as well as its rows, because the list may not be there when the
        // screen first starts.
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.sessions_list) != null
                && ((ViewGroup) activity.findViewById(R.id.sessions_list)).getChildCount() == 2, 5000));
        assertEquals("GameSession:" + mine.getString("id") + " | Asha (Creator) V Baraka | turn\n"
                + "GameSession:" + theirs.getString("id") + " | Baraka (Creator) V Asha | -\n", rows(activity));

        ViewGroup list = activity.findViewById(R.id.sessions_list);
        // Tapping the first row, a session Asha created, starts the next screen straight away with
        // its sessionId.
        list.getChildAt(0).performClick();
        assertEquals(mine.getString("id"), shadowOf(activity).getNextStartedActivity().getStringExtra("sessionId"));

        list.getChildAt(1).performClick();
        // The second row starts its screen only after the JoinSession web service call, hence the
        // wait.
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        assertEquals(theirs.getString("id"), shadowOf(activity).getNextStartedActivity().getStringExtra("sessionId"));
        // The newest JoinSession request must name that session's id.
        assertEquals(theirs.getInt("id"), server.requests("JoinSession").get(server.requests("JoinSession").size() - 1).getInt("sessionId"));
    }

    @Test
    public void theCachedListStaysWhenTheRefreshIsRefused() throws Exception {
        MainMenu menu = Players.mainMenu("Asha");
        Players.Opponent opponent = new Players.Opponent("Baraka");
        GameSessionsUtil.addOrReplaceSession(server.startSession(Players.myId(), opponent.id()));
        SessionUtil.getUser().put("secret", "not the secret");
        int before = server.requests("GetSessions").size();

        SessionsActivity activity = Players.openFromMenu(menu, R.id.sessions_button);
        Host.waitFor(() -> server.requests("GetSessions").size() > before, 5000);
        // Idles 500 ms after the refused request arrives, so its answer is handled before the rows
        // are counted.
        Host.idle(500);

        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.sessions_list)).getChildCount());
    }

    @Test
    public void newSessionRefreshesTheListAndPlayerJoinRedrawsIt() throws Exception {
        MainMenu menu = Players.mainMenu("Asha");
        Players.Opponent opponent = new Players.Opponent("Baraka");
        SessionsActivity activity = Players.openFromMenu(menu, R.id.sessions_button);
        ViewGroup list = activity.findViewById(R.id.sessions_list);
        // The first refresh is answered before the session is made, so its empty answer comes
        // first.
        assertTrue(Host.waitFor(() -> GameSessionsUtil.getSessions() != null, 5000));
        assertEquals(0, list.getChildCount());

        // startSession pushes /StartGame/ and /NewSession/ to both players' sockets, and the list
        // must grow to one row from these.
        JSONObject session = server.startSession(opponent.id(), Players.myId());
        assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 5000));

        // startSession returned a copy, so these edits change only the pushed line; the server's
        // session keeps updateNumber 1 and two players.
        session.put("updateNumber", 99);
        session.getJSONObject("players").put("99", new JSONObject().put("name", "Chausiku").put("user", 99));
        // The PlayerJoin line is pushed straight to Asha's newest connection, with Chausiku as a
        // third player.
        server.push(Players.myId(), "/PlayerJoin/" + new JSONObject().put("session", session));
        assertTrue(Host.waitFor(() -> rows(activity).contains("Baraka (Creator) V Asha V Chausiku"), 5000));
    }
}
