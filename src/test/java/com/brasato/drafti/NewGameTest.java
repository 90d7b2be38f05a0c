package com.brasato.drafti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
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

/** Jobs 6, 7 and 8: quick match, challenging friends, and an incoming challenge. */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {

    @After
    public void closeTheApp() {
        Host.closeAll();
    }


    /**
     * GameServer.get makes its instance once per process, so the recorded lines and requests pile
     * up across tests; that is why checks look at the newest line or at counts taken beforehand.
     */
    private final GameServer server = GameServer.get();

    /**
     * Reads the newest socket line from the signed-in user's app, taking that user's id from the
     * current session; on an empty list get(-1) throws IndexOutOfBoundsException.
     */
    private String lastLine() {
        java.util.List<String> lines = server.linesFrom(Players.myId());
        return lines.get(lines.size() - 1);
    }

    private static AlertDialog challengeDialog(FragmentActivity activity) {
        // The waitFor result is ignored here, so if the fragment tagged "t" never appears,
        // findFragmentByTag on the next line gives null and getDialog throws.
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("t") != null, 5000);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("t")).getDialog();
    }

    /**
     * Scans the adapter's JSONObject items for a matching "id" and gives -1 when none matches;
     * optInt reads a missing id as 0.
     */
    private static int position(GridView grid, int friendId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((JSONObject) grid.getAdapter().getItem(i)).optInt("id") == friendId) {
                return i;
            }
        }
        return -1;
    }

    /** Starts the NewGameActivity that activity asked for, and waits for its line to reach the server. */
    private NewGameActivity startNewGame(Activity activity, String line, String status) {
        Host.idle(0);
        // getNextStartedActivity removes the intent it returns, so a later call on the same
        // activity sees the next one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The status extra must equal the ClientHandlerStatuses value the caller expects, such as
        // MATCHSEARCHING for quick match or RESPONDING for an accepted challenge.
        assertEquals(status, intent.getStringExtra("status"));
        NewGameActivity newGame = (NewGameActivity) Host.start(intent);
        // Lines are matched by prefix, because challenge lines carry a JSON payload after the
        // action.
        assertTrue(Host.waitFor(() -> lastLine().startsWith(line), 5000));
        return newGame;
    }

    private void assertGameStarts(NewGameActivity newGame) throws Exception {
        // peekNextStartedActivity leaves the intent queued while polling, so the
        // getNextStartedActivity below still finds it.
        assertTrue(Host.waitFor(() -> shadowOf(newGame).peekNextStartedActivity() != null, 5000));
        Intent game = shadowOf(newGame).getNextStartedActivity();
        assertEquals(InGameActivity.class.getName(), game.getComponent().getClassName());
        // The sessionId extra must name a session that GameSessionsUtil already holds, not just
        // any id.
        assertTrue(GameSessionsUtil.getGameSession(game.getStringExtra("sessionId")) != null);
        assertEquals(ClientHandlerStatuses.PLAYING, MainActivity.getTracker().status);
        assertTrue(newGame.isFinishing());
    }

    @Test
    public void quickMatchSendsLetsPlayAndStartGameOpensTheGame() throws Exception {
        MainMenu menu = Players.mainMenu("Asha");
        menu.findViewById(R.id.create_session_button).performClick();
        NewGameActivity newGame = startNewGame(menu, "/LetsPlay/{}", ClientHandlerStatuses.MATCHSEARCHING);

        new Players.Opponent("Baraka").send("/LetsPlay/{}");
        assertGameStarts(newGame);
    }

    @Test
    public void challengingAFriendSendsCreateChallengeAndTheInviteOpensFacebooksDialog() throws Exception {
        MainMenu menu = Players.mainMenu("Asha");
        Players.Opponent friend = new Players.Opponent("Baraka");
        ChallengeFriendsActivity friends = Players.openFromMenu(menu, R.id.challenge_friends_button);
        GridView grid = friends.findViewById(R.id.gridview);
        assertTrue(Host.waitFor(() -> position(grid, friend.id()) >= 0, 5000));
        int position = position(grid, friend.id());
        // A null convertView makes the adapter build a fresh row, which is then checked on its
        // own.
        View item = grid.getAdapter().getView(position, null, grid);
        assertEquals("Baraka", ((TextView) item.findViewById(R.id.text)).getText().toString());
        ImageView picture = item.findViewById(R.id.friend_list_item_image);
        // The friend's picture loads asynchronously, so the row's ImageView is polled until it has
        // a drawable.
        assertTrue(Host.waitFor(() -> picture.getDrawable() != null, 5000));
        // No view is passed; the position serves as both position and id.
        grid.performItemClick(null, position, position);
        startNewGame(friends, "/CreateChallenge/", ClientHandlerStatuses.TARGETTING);
        // The JSON after the prefix must name the friend as "challenged".
        assertEquals(friend.id(), new JSONObject(lastLine().substring("/CreateChallenge/".length())).getInt("challenged"));
        assertEquals("Asha", friend.await("/Challenge").getJSONObject("challenge").getString("challengerName"));

        friends.findViewById(R.id.invite_friends_button).performClick();
        // The invite button starts Facebook's activity for a result, so it is read from the
        // for-result queue, not from getNextStartedActivity.
        assertEquals("com.facebook.FacebookActivity", shadowOf(friends).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theCachedFriendsStayWhenTheRefreshIsRefused() throws Exception {
        MainMenu menu = Players.mainMenu("Asha");
        // Seeds the friends cache in the same keySet/map shape that GetFriends answers with,
        // holding one friend named Cached.
        GameSessionsUtil.setFriends(new JSONObject("{keySet:['c'],map:{c:{id:0,fbId:'0',firstName:'Cached'}}}"));
        SessionUtil.getUser().put("secret", "not the secret");
        int before = server.requests("GetFriends").size();
        ChallengeFriendsActivity friends = Players.openFromMenu(menu, R.id.challenge_friends_button);
        // Waits until the refused request has arrived, then idles 500 ms so its answer is handled
        // before the grid is read.
        Host.waitFor(() -> server.requests("GetFriends").size() > before, 5000);
        Host.idle(500);

        GridView grid = friends.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Cached", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void anIncomingChallengeAcceptedStartsTheGame() throws Exception {
        MainMenu menu = Players.mainMenu("Asha");
        // The slash in the name must reach the dialog message unchanged.
        Players.Opponent friend = new Players.Opponent("Baraka/Dar");
        friend.send("/CreateChallenge/" + new JSONObject().put("challenged", Players.myId()));

        AlertDialog dialog = challengeDialog(menu);
        assertEquals("Baraka/Dar wants to play", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NewGameActivity newGame = startNewGame(menu, "/AcceptChallenge/", ClientHandlerStatuses.RESPONDING);
        assertGameStarts(newGame);
    }

    /** Opens the friends screen, where a friend's challenge then comes in. */
    private static ChallengeFriendsActivity challengedOverTheFriendsScreen() throws Exception {
        MainMenu menu = Players.mainMenu("Asha");
        Players.Opponent friend = new Players.Opponent("Baraka");
        ChallengeFriendsActivity friends = Players.openFromMenu(menu, R.id.challenge_friends_button);
        friend.send("/CreateChallenge/" + new JSONObject().put("challenged", Players.myId()));
        return friends;
    }

    @Test
    public void anIncomingChallengeOverTheFriendsScreenCanBeCancelled() throws Exception {
        ChallengeFriendsActivity friends = challengedOverTheFriendsScreen();

        AlertDialog dialog = challengeDialog(friends);
        // Rejecting must send /RejectChallenge/ and return the app's tracker to IDLE.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitFor(() -> lastLine().startsWith("/RejectChallenge/"), 5000));
        assertEquals(ClientHandlerStatuses.IDLE, MainActivity.getTracker().status);
    }

    @Test
    public void anIncomingChallengeOutlivesTurningThePhone() throws Exception {
        ChallengeFriendsActivity friends = challengedOverTheFriendsScreen();
        // Waits for the dialog before recreating, so the challenge is on screen when the activity
        // is rebuilt.
        challengeDialog(friends);

        // The recreated activity is a new instance, so the dialog is looked up again on it.
        ChallengeFriendsActivity turned = (ChallengeFriendsActivity) Host.recreate(friends);
        AlertDialog dialog = challengeDialog(turned);
        assertEquals("Baraka wants to play", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's start request is read from the recreated activity, whose status must be
        // RESPONDING as in the accepted-challenge test.
        Host.idle(0);
        assertEquals(ClientHandlerStatuses.RESPONDING, shadowOf(turned).getNextStartedActivity().getStringExtra("status"));
    }
}
