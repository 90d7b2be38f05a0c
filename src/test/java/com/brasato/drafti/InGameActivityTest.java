/*
 * Robolectric tests of the game board against the test game server. play() logs a player in,
 * matches them with a second scripted player, and can edit the session's state and valid moves on
 * the server. It then opens the board from the intent the new-game screen started. Helpers find
 * pieces and squares by view tags built from x and y, turn layout margins back into cells, push
 * session updates to the app, and read the MakeMove lines the app sent. Tests click, idle the main
 * looper and poll, since moves animate and travel over the socket.
 */
package com.brasato.drafti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;
import standin.Host;
import tz.co.shulebase.util.DeviceIdUtil;
import tz.co.shulebase.util.GameSessionsUtil;
import tz.co.shulebase.util.SessionUtil;

/** Jobs 10 to 16: the game board, from the first move to game over. */
@RunWith(RobolectricTestRunner.class)
public class InGameActivityTest {

    @After
    public void closeTheApp() {
        Host.closeAll();
    }


    /**
     * place() divides margins by this, so a left margin of 120 reads as column 3.
     */
    private static final int TILE = 40; // Robolectric's screen is 320 pixels wide

    private final GameServer server = GameServer.get();
    private Players.Opponent opponent;
    private int sessionId;
    private InGameActivity game;

    /** A quick match against a second player; the state is edited on the server before the board opens. */
    private InGameActivity play(boolean white, Consumer<JSONObject> edit, String validMoves) throws Exception {
        // Which side the player gets follows from who searches first: for white the player starts
        // the search and the opponent joins once the server shows the player as "M"; for black the
        // opponent is already searching.
        MainMenu menu = Players.mainMenu("Asha");
        // The token refresh runs before the match so the app holds a registration token, which the
        // move test later compares with what MakeMove carries.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        opponent = new Players.Opponent("Baraka");
        if (!white) {
            opponent.send("/LetsPlay/{}");
            Host.waitFor(() -> "M".equals(server.status(opponent.id())), 5000);
        }
        NewGameActivity newGame = Players.openFromMenu(menu, R.id.create_session_button);
        if (white) {
            Host.waitFor(() -> "M".equals(server.status(Players.myId())), 5000);
            opponent.send("/LetsPlay/{}");
        }
        // The new-game screen starts the board itself once matched; the test takes that intent to
        // read the session id from it as a string extra.
        assertTrue(Host.waitFor(() -> shadowOf(newGame).peekNextStartedActivity() != null, 5000));
        Intent intent = shadowOf(newGame).getNextStartedActivity();
        sessionId = Integer.parseInt(intent.getStringExtra("sessionId"));
        // The edit works on the object the server returns, before the board opens, so the board is
        // built from the edited state.
        if (edit != null) {
            edit.accept(server.state(sessionId));
        }
        if (validMoves != null) {
            server.setValidMoves(sessionId, new JSONObject(validMoves));
            // Waiting until the app's stored session reaches the server's update number makes the
            // board open with the new valid moves.
            int update = server.session(sessionId).getInt("updateNumber");
            Host.waitFor(() -> GameSessionsUtil.getGameSession("" + sessionId).optInt("updateNumber") == update, 5000);
        }
        game = (InGameActivity) Host.start(intent);
        return game;
    }

    /**
     * Sets column x, row y of the pieces grid, wrapping the checked JSONException so lambdas can
     * call it.
     */
    private static void put(JSONObject state, int x, int y, Object piece) {
        try {
            state.getJSONArray("pieces").getJSONArray(x).put(y, piece);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A piece as the state stores it: side 0 is white and 1 black, as the images asserted below
     * show, plus whether it is crowned.
     */
    private static JSONObject piece(int side, boolean promoted) {
        try {
            return new JSONObject().put("side", side).put("promoted", promoted);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The tag joins the digits, so (1, 5) looks for "piece15"; null means no piece stands there.
     */
    private View piece(int x, int y) {
        return game.findViewById(R.id.board).findViewWithTag("piece" + x + y);
    }

    /**
     * Each square is a group of layers; from the assertions, layer 0 marks a landing square, layer
     * 2 the selected piece and layer 3 a chain-hop landing.
     */
    private View square(int x, int y, int layer) {
        return ((ViewGroup) game.findViewById(R.id.board).findViewWithTag("square" + x + y)).getChildAt(layer);
    }

    /**
     * The resource id the drawable was created from, read through Robolectric's shadow.
     */
    private static int image(View view) {
        return shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Margins back to cells: a left margin of 0 and a top margin of 280 give column 0, row 7.
     */
    private static int[] place(View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        return new int[]{params.leftMargin / TILE, params.topMargin / TILE};
    }

    private void tapSquare(int x, int y) {
        ((View) game.findViewById(R.id.board).findViewWithTag("square" + x + y)).performClick();
    }

    /** Pushes the server's session to the app as action, its state edited, and waits until the app stores it. */
    private void pushSession(String action, int updateNumber, String key, Object value) throws Exception {
        JSONObject session = server.session(sessionId);
        // The state travels as a JSON string inside the session, so it is parsed, edited and
        // written back as text.
        JSONObject state = new JSONObject(session.getString("jsonSerialisedState")).put(key, value);
        // The wait below matches on this number, so each push within a test uses a new one.
        session.put("jsonSerialisedState", state.toString()).put("updateNumber", updateNumber);
        server.push(Players.myId(), action + "/" + new JSONObject().put("session", session));
        Host.waitFor(() -> GameSessionsUtil.getGameSession("" + sessionId).optInt("updateNumber") == updateNumber, 5000);
    }

    private List<JSONObject> makeMoves() {
        List<JSONObject> out = new java.util.ArrayList<>();
        try {
            // Keeps only MakeMove lines, parsed from after the prefix, in the order the server got
            // them; Login and other lines are skipped.
            for (String line : server.linesFrom(Players.myId())) {
                if (line.startsWith("/MakeMove/")) {
                    out.add(new JSONObject(line.substring("/MakeMove/".length())));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    // A white capture from 22 over 33 to 44 that must go on over 55 to 66, where it is crowned.
    private static final String CHAIN = "{'22,44':{notation:'22,44',pos:[2,2],dest:[4,4],side:0,capturing:true,capture:[3,3],"
            + "chainMoves:{'44,66':{notation:'44,66',pos:[4,4],dest:[6,6],side:0,capturing:true,capture:[5,5],promotion:true}}}}";

    /**
     * A black piece at 3,3 to be captured, 6,6 emptied as the chain's landing, a white king at
     * 1,1, a black king at 7,7, and blackCount 9, which the chain test sees drop to 7.
     */
    private static void chainBoard(JSONObject state) {
        put(state, 3, 3, piece(1, false));
        put(state, 6, 6, JSONObject.NULL);
        put(state, 1, 1, piece(0, true));
        put(state, 7, 7, piece(1, true));
        try {
            state.put("blackCount", 9);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theBoardShowsPiecesKingsPlayersTurnAndCapturesForWhite() throws Exception {
        play(true, InGameActivityTest::chainBoard, CHAIN);

        // White's cell 0,0 is drawn at column 0, row 7, so for white the row is 7 - y.
        assertEquals(0, place(piece(0, 0))[0]);
        assertEquals(7, place(piece(0, 0))[1]);
        assertEquals(R.drawable.bottle_cap_white, image(piece(0, 0)));
        assertEquals(R.drawable.bottle_cap_white_king, image(piece(1, 1)));
        assertEquals(R.drawable.bottle_cap_black_king, image(piece(7, 7)));
        assertEquals(R.drawable.bottle_cap_black, image(piece(1, 5)));
        assertNull(piece(0, 1));
        View me = game.findViewById(R.id.player_me);
        View other = game.findViewById(R.id.player_other);
        assertEquals("Asha", ((TextView) me.findViewById(R.id.player_name)).getText().toString());
        assertEquals("Baraka", ((TextView) other.findViewById(R.id.player_name)).getText().toString());
        // The opponent's picture loads asynchronously, so the test polls for it.
        assertTrue(Host.waitFor(() -> ((android.widget.ImageView) other.findViewById(R.id.player_image)).getDrawable() != null, 5000));
        // The hand marks whose turn it is, and white is to move first.
        assertEquals(View.VISIBLE, game.findViewById(R.id.player_me_hand).getVisibility());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.player_other_hand).getVisibility());
        ViewGroup captured = me.findViewById(R.id.captured);
        // With blackCount 9 the captured row shows black caps up to index 2 and hides index 3; the
        // opponent's row shows none.
        assertEquals(View.VISIBLE, captured.getChildAt(2).getVisibility());
        assertEquals(R.drawable.bottle_cap_black, image(captured.getChildAt(2)));
        assertEquals(View.INVISIBLE, captured.getChildAt(3).getVisibility());
        assertEquals(View.INVISIBLE, ((ViewGroup) other.findViewById(R.id.captured)).getChildAt(0).getVisibility());
    }

    @Test
    public void theBoardIsTurnedForBlack() throws Exception {
        play(false, null, null);

        // For black, cell 0,0 is drawn at column 7, row 0, so column is 7 - x and row is y.
        assertEquals(7, place(piece(0, 0))[0]);
        assertEquals(0, place(piece(0, 0))[1]);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.player_me_hand).getVisibility());
    }

    @Test
    public void selectingAPieceHighlightsItsMovesCapturesAndChainHops() throws Exception {
        play(true, InGameActivityTest::chainBoard, CHAIN);

        // 1,5 holds a black piece, not the player's, so clicking it shows no selection.
        piece(1, 5).performClick();
        assertEquals(View.INVISIBLE, square(1, 5, 2).getVisibility());

        // Selecting 2,2 shows its selection, the landing at 4,4 and paints the piece to be
        // captured red; the follow-on hop to 6,6 and its capture at 5,5 only show after 240 ms of
        // idle.
        piece(2, 2).performClick();
        assertEquals(View.VISIBLE, square(2, 2, 2).getVisibility());
        assertEquals(View.VISIBLE, square(4, 4, 0).getVisibility());
        assertEquals(R.drawable.bottle_cap_red, image(piece(3, 3)));
        Host.idle(240);
        assertEquals(View.VISIBLE, square(6, 6, 3).getVisibility());
        assertEquals(R.drawable.bottle_cap_red, image(piece(5, 5)));

        // 0,2 has no move in the list, so clicking it leaves 2,2 selected and 3,3 still red.
        piece(0, 2).performClick();
        assertEquals(View.INVISIBLE, square(0, 2, 2).getVisibility());
        assertEquals(View.VISIBLE, square(2, 2, 2).getVisibility());
        assertEquals(R.drawable.bottle_cap_red, image(piece(3, 3)));
    }

    @Test
    public void aPieceOutOfTurnDoesNothing() throws Exception {
        play(false, null, null);

        // The player is black and white moves first, so even the player's own piece is not
        // selectable.
        piece(1, 5).performClick();
        assertEquals(View.INVISIBLE, square(1, 5, 2).getVisibility());
    }

    @Test
    public void aMoveAnimatesIsSentUntilAnsweredAndTheClocksRun() throws Exception {
        play(true, null, null);

        // A plain move from the default valid moves; after 400 ms the animation has ended and the
        // view carries the tag for 3,3, drawn at column 3, row 7 - 3 = 4.
        piece(2, 2).performClick();
        tapSquare(3, 3);
        Host.idle(400);
        assertEquals(3, place(piece(3, 3))[0]);
        assertEquals(4, place(piece(3, 3))[1]);
        // The move counts as sent once the pending queue is empty and the server holds a MakeMove
        // line.
        assertTrue(Host.waitFor(() -> GameSessionsUtil.getPendingMoveStack().isEmpty() && !makeMoves().isEmpty(), 5000));
        JSONObject sent = makeMoves().get(0);
        assertEquals("22,33", sent.getString("move"));
        // moveNumber 0 is the session's first move; the line also carries the user's secret and
        // the registration token.
        assertEquals(0, sent.getInt("moveNumber"));
        assertEquals(sessionId, sent.getInt("sessionId"));
        assertEquals(SessionUtil.getUser().getString("secret"), sent.getString("secret"));
        assertEquals(DeviceIdUtil.getRegistrationToken(), sent.getString("registrationToken"));
        assertEquals(1, server.state(sessionId).getJSONArray("movesHistory").length());

        // After a second of idle both clocks read mm:ss and the turn has passed to the opponent.
        Host.idle(1000);
        assertTrue(((TextView) game.findViewById(R.id.player_me_clock)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(((TextView) game.findViewById(R.id.player_other_clock)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, game.findViewById(R.id.player_other_hand).getVisibility());
    }

    @Test
    public void aQueuedMoveOutlivesARestart() throws Exception {
        // Runs the move store without a screen: a queued move, once committed and loaded again,
        // comes back as the next move and by its notation.
        android.content.Context app = RuntimeEnvironment.getApplication();
        GameSessionsUtil.load(app);
        GameSessionsUtil.addMove(new JSONObject("{notation:'22,33',pos:[2,2],dest:[3,3],side:0,capturing:false}"));
        GameSessionsUtil.commitMoveStack(app);

        GameSessionsUtil.load(app);
        assertEquals("22,33", GameSessionsUtil.getNextMove().getString("notation"));
        assertEquals(3, GameSessionsUtil.getMove("22,33").getJSONArray("dest").getInt(1));
    }

    @Test
    public void aChainOfHopsCapturesCrownsAndIsSentAsOneMove() throws Exception {
        play(true, InGameActivityTest::chainBoard, CHAIN);
        // The same view is followed through both hops; the identity checks below show it is moved,
        // not rebuilt.
        View mover = piece(2, 2);

        mover.performClick();
        tapSquare(4, 4);
        Host.idle(400);
        // Waits until the first hop's view carries the tag for 4,4 before tapping 6,6.
        Host.waitFor(() -> mover == piece(4, 4), 5000);
        tapSquare(6, 6);

        // The second tap may be queued until the first hop's routine ends, so the clock runs on
        // while waiting for the hop to animate and be sent.
        assertTrue(Host.waitFor(() -> {
            Host.idle(100);
            return !makeMoves().isEmpty();
        }, 5000));
        JSONObject sent = makeMoves().get(0);
        // Both hops go out as one MakeMove: the first as move, the rest in chain.
        assertEquals("22,44", sent.getString("move"));
        assertEquals(new JSONArray().put("44,66").toString(), sent.getJSONArray("chain").toString());
        assertTrue(mover == piece(6, 6));
        assertNull(piece(3, 3));
        assertNull(piece(5, 5));
        assertEquals(R.drawable.bottle_cap_white_king, image(mover));
        JSONObject state = server.state(sessionId);
        // Two captures take blackCount from 9 to 7, and the server's piece at 6,6 is crowned.
        assertEquals(7, state.getInt("blackCount"));
        assertTrue(state.getJSONArray("pieces").getJSONArray(6).getJSONObject(6).getBoolean("promoted"));
    }

    @Test
    public void anOpponentsMoveAndItsHopsAreAnimatedThenTheBoardIsRebuilt() throws Exception {
        // Promotion is switched off, so the hops leave a plain piece.
        String chain = CHAIN.replace("promotion:true", "promotion:false");
        play(false, InGameActivityTest::chainBoard, chain);

        // The opponent, playing white, sends the whole chain with its own secret as move number 0.
        opponent.send("/MakeMove/" + new JSONObject().put("move", "22,44").put("chain", new JSONArray().put("44,66"))
                .put("moveNumber", 0).put("sessionId", sessionId).put("secret", opponent.user.getString("secret")));
        // Each hop animates in turn, so the test idles in steps until a piece stands at 6,6 and
        // the turn has come back to this player.
        assertTrue(Host.waitFor(() -> {
            Host.idle(100);
            return piece(6, 6) != null && game.findViewById(R.id.player_me_hand).getVisibility() == View.VISIBLE;
        }, 10000));
        // Seen from black, 6,6 is drawn at column 7 - 6 = 1, row 6.
        assertEquals(1, place(piece(6, 6))[0]);
        assertEquals(6, place(piece(6, 6))[1]);
        assertNull(piece(3, 3));
        assertNull(piece(5, 5));
    }

    @Test
    public void updateSessionRebuildsAndPlayerJoinOnlineMakesTheBoardPlayable() throws Exception {
        play(true, null, null);
        JSONObject black = server.state(sessionId).getJSONObject("black");
        // Black is marked OFFLINE through an UpdateSession push, and the board reopened from just
        // the session id then refuses selection.
        pushSession("/UpdateSession", 50, "black", new JSONObject(black.toString()).put("status", "OFFLINE"));
        game = (InGameActivity) Host.start(new Intent(game, InGameActivity.class).putExtra("sessionId", "" + sessionId));

        piece(2, 2).performClick();
        assertEquals(View.INVISIBLE, square(2, 2, 2).getVisibility());

        // A PlayerJoin push brings one valid move, 22 to 11; after it the piece selects again and
        // only that landing shows, while 1,3 stays hidden.
        pushSession("/PlayerJoin", 51, "validMoves",
                new JSONObject("{'22,11':{notation:'22,11',pos:[2,2],dest:[1,1],side:0,capturing:false}}"));
        Host.idle(0);

        piece(2, 2).performClick();
        assertEquals(View.VISIBLE, square(2, 2, 2).getVisibility());
        assertEquals(View.VISIBLE, square(1, 1, 0).getVisibility());
        assertEquals(View.INVISIBLE, square(1, 3, 0).getVisibility());
    }

    @Test
    public void aRejectedMoveIsDroppedFromTheQueue() throws Exception {
        // The server is given no valid moves, while the app is then pushed 22 to 33 as valid.
        play(true, null, "{}");
        pushSession("/UpdateSession", 50, "validMoves",
                new JSONObject("{'22,33':{notation:'22,33',pos:[2,2],dest:[3,3],side:0,capturing:false}}"));

        piece(2, 2).performClick();
        tapSquare(3, 3);
        Host.idle(400);
        assertTrue(Host.waitFor(() -> !makeMoves().isEmpty() && GameSessionsUtil.getPendingMoveStack().isEmpty(), 5000));
        // Once the queue has emptied, the count of MakeMove lines must stay the same through the
        // idle and the pause, so the refused move is not sent again.
        int sent = makeMoves().size();
        Host.idle(1000);
        Thread.sleep(300);
        assertEquals(sent, makeMoves().size());
    }

    @Test
    public void gameOverShowsTheResultAndRematchAsksForANewGame() throws Exception {
        // blackCount 1 and a black piece at 3,3, so the single capture 22 over 33 to 44 ends the
        // game for white.
        play(true, state -> {
            try {
                state.put("blackCount", 1);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            put(state, 3, 3, piece(1, false));
        }, "{'22,44':{notation:'22,44',pos:[2,2],dest:[4,4],side:0,capturing:true,capture:[3,3]}}");

        piece(2, 2).performClick();
        tapSquare(4, 4);
        Host.idle(400);
        // The result dialog is found by its tag "t".
        assertTrue(Host.waitFor(() -> game.getSupportFragmentManager().findFragmentByTag("t") != null, 5000));
        Host.idle(0);
        DialogFragment dialog = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("t");
        assertEquals("You Won!", ((TextView) dialog.getDialog().findViewById(R.id.game_over_title)).getText().toString());
        // Once the game is over no session is current, while the stored session's state keeps the
        // winner.
        assertNull(GameSessionsUtil.getCurrentSession());
        assertTrue(GameSessionsUtil.getGameSession("" + sessionId).getJSONObject("state").has("winner"));

        // After the screen is recreated the dialog is still shown with the same title.
        game = (InGameActivity) Host.recreate(game);
        Host.idle(0);
        dialog = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("t");
        assertEquals("You Won!", ((TextView) dialog.getDialog().findViewById(R.id.game_over_title)).getText().toString());
        // Rematch starts a screen with the /Rematch service, this session's id in the payload and
        // the match-searching status.
        dialog.getDialog().findViewById(R.id.game_over_rematch_button).performClick();
        Intent rematch = shadowOf(game).getNextStartedActivity();
        assertEquals("/Rematch", rematch.getStringExtra("service"));
        assertEquals(sessionId, new JSONObject(rematch.getStringExtra("payload")).getInt("sessionId"));
        assertEquals(ClientHandlerStatuses.MATCHSEARCHING, rematch.getStringExtra("status"));
    }

    @Test
    public void gameOverForTheOpponentShowsYouLost() throws Exception {
        play(true, null, null);
        // A GameOver push that names the opponent as winner.
        pushSession("/GameOver", 50, "winner", new JSONObject().put("user", opponent.id()));

        assertTrue(Host.waitFor(() -> game.getSupportFragmentManager().findFragmentByTag("t") != null, 5000));
        Host.idle(0);
        DialogFragment dialog = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("t");
        assertEquals("You Lost!", ((TextView) dialog.getDialog().findViewById(R.id.game_over_title)).getText().toString());
    }
}
