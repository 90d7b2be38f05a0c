/*
 * Runs one online two-player game on an 8x8 board with captures, chained hops and promotion.
 * refreshState reads the stored session and sets the turn, the side, the piece grid and the tile
 * size, and onCreate then builds the squares and piece views from those values, so refreshState
 * must run first. When it is the local player's turn, a tap on a piece shows its moves, and a tap
 * on a square animates the chosen hop and queues it through GameSessionsUtil. A 100 ms loop sends
 * the queued hops to the server once the last one has no further chain moves. Socket handlers
 * registered with MainMenu animate the opponent's moves, refresh state, drop rejected moves or
 * show the game-over dialog, and the on flag stops both timed loops when the activity is
 * destroyed.
 */
package com.brasato.drafti;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasato.drafti.fragments.GameOverFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import tz.co.shulebase.util.DeviceIdUtil;
import tz.co.shulebase.util.DownloadFBImageTask;
import tz.co.shulebase.util.GameSessionsUtil;
import tz.co.shulebase.util.SessionUtil;

public class InGameActivity extends AppCompatActivity {

    /**
     * Child indices inside each square layout. They match the order in which onCreate adds the
     * four ImageViews: destination highlight, capture highlight, selection highlight, then chain
     * marker.
     */
    private static final int HIGHLIGHT_IDX = 0;
    private static final int HIGHLIGHT_CAPTURE_IDX = 1;
    private static final int HIGHLIGHT_SELECTED_IDX = 2;
    private static final int HIGHLIGHT_CHAIN_IDX = 3;

    /**
     * Indexed as pieces[x][y] in logical board coordinates. Each occupied entry is an object with
     * side (0 is drawn white, anything else black) and promoted. An entry that is not an object is
     * treated as an empty square.
     */
    JSONArray pieces;
    RelativeLayout board;
    /**
     * Set while the player's own hop is being animated, which blocks piece taps and square taps.
     * refreshState clears it, and so does the animation callback when a chain continues.
     */
    boolean busy;
    String sessid;
    JSONObject white;
    JSONObject black;
    JSONObject user;
    /**
     * Chooses the board orientation. White sees logical y=0 on the bottom row, and black sees the
     * board mirrored on both axes.
     */
    boolean imWhite = false;
    /**
     * Holds the length of movesHistory from the last refresh and is sent with every /MakeMove
     * request.
     */
    int moveNumber = 0;
    /**
     * Keyed by move strings built as selectedPos + "," + dest. After a hop that has chainMoves,
     * this map is replaced by those chain moves so the next tap continues the chain.
     */
    JSONObject validMoves;
    /**
     * Keyed by the logical position written as two digits, such as "34". animateMove re-keys a
     * piece to its destination and removes the captured piece.
     */
    Map<String, PieceView> pieceViews;
    List<View> visibleHighlights;
    List<View> captureHighlights;
    List<View> selectedHighlights;
    /**
     * Used as a set: every key maps to itself, and only the key set is read when hiding.
     */
    Map<View, View> chainHighlights;
    boolean myTurn;
    /**
     * Set true by refreshState only when both sides exist and the opponent's status is ONLINE.
     * Piece taps and square taps do nothing until it is true.
     */
    boolean ready;
    JSONObject nextPlayer;
    /**
     * One eighth of the shorter screen side, in pixels. Every square, piece and animation offset
     * is a multiple of it.
     */
    int tileSize;

    /**
     * Groups validMoves by their start square. The key is the same two-digit "xy" string used in
     * piece tags, so a tapped piece can look up its moves directly.
     */
    Map<String, List<JSONObject>> movesByFrom;
    PieceView selected;
    String selectedPos;
    private Handler submitHandler;
    SocketPayloadHandler.ActivityHandler playerJoinHandler;
    SocketPayloadHandler.ActivityHandler playerMoveHandler;
    SocketPayloadHandler.ActivityHandler moveRejectedHandler;
    SocketPayloadHandler.ActivityHandler gameOverHandler;
    SocketPayloadHandler.ActivityHandler updateSessionHandler;
    /**
     * Queue of square taps. The head is the tap currently being handled, and later entries were
     * tapped while a hop was still animating and are replayed one by one.
     */
    private List<int[]> memStack = new ArrayList<int[]>();
    /**
     * True from the start of a tap's handling until its hop has been animated and queued, or until
     * the tap is rejected.
     */
    private boolean clickRoutineBusy = false;
    /**
     * Token of the chain preview now running. showChainMoves sets a new random value, and
     * clearVisibleHighlights sets it to null. Every pending preview step compares its own token
     * with this one and stops on a mismatch.
     */
    private String chainDisplayOn = null;
    /**
     * Main-thread handler that times the chain preview steps.
     */
    Handler chainHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_game);
        try {
            Intent intent = getIntent();
            // The session id passed by the caller selects which stored game session is shown and
            // which socket payloads are accepted.
            sessid = intent.getStringExtra("sessionId");
            user = SessionUtil.getUser();

            // Must come before the board loop, because it sets tileSize, imWhite, pieces,
            // movesByFrom and the highlight lists that the loop and the click listeners use. If it
            // ran later, tileSize would still be 0 and every square would be laid out with zero
            // size.
            refreshState();

            JSONObject session = GameSessionsUtil.getGameSession(sessid);

            JSONObject currentSession = GameSessionsUtil.getCurrentSession();

            if (currentSession == null) {
                //no current session, clear the move queue:
                GameSessionsUtil.clearMoves();
                GameSessionsUtil.commitMoveStack(this);
            } else {
                // Moves queued for a different session would otherwise be sent by the submit loop
                // under this session's id, so the queue is emptied whenever the stored current
                // session is another game.
                if (!currentSession.getString("id").equals(sessid)) {
                    //session has changed, clear the move queue:
                    GameSessionsUtil.clearMoves();
                    GameSessionsUtil.commitMoveStack(this);
                }
            }

            GameSessionsUtil.setCurrentSession(session);
            GameSessionsUtil.commitCurrentSession(this);

            board = (RelativeLayout) findViewById(R.id.board);

            // Flips at the start of every row and again after every square. Traced through: row 0
            // colours x = 0, 2, 4, 6 and row 1 colours x = 1, 3, 5, 7. So every square with an
            // even x+y gets the darker background.
            boolean alt = false;

            pieceViews = new HashMap<String, PieceView>();

            for (int logicY = 0; logicY < 8; logicY++) {

                if (alt) {
                    alt = false;
                } else {
                    alt = true;
                }

                for (int logicX = 0; logicX < 8; logicX++) {

                    // Maps logical to screen coordinates. For example, with tileSize 90, square
                    // (2,0) is at left 180 and top 630 for white, and at left 450 and top 0 for
                    // black.
                    RelativeLayout.LayoutParams squareParams = new RelativeLayout.LayoutParams(tileSize, tileSize);
                    if (imWhite) {
                        squareParams.leftMargin = tileSize * logicX;
                        squareParams.topMargin = (7 - logicY) * tileSize;
                    } else {
                        squareParams.leftMargin = (7 - logicX) * tileSize;
                        squareParams.topMargin = logicY * tileSize;
                    }
                    final int _x = logicX;
                    final int _y = logicY;
                    final RelativeLayout square = new RelativeLayout(this);
                    // Four stacked layers per square. They must be added in the order of the
                    // HIGHLIGHT_*_IDX constants, because they are later found again with
                    // getChildAt.
                    ImageView highlight = new ImageView(this);
                    ImageView captureHighlight = new ImageView(this);
                    ImageView selectedHighlight = new ImageView(this);
                    ImageView chainHighlight = new ImageView(this);
                    highlight.setImageDrawable(getResources().getDrawable(R.drawable.highlight));
                    highlight.setVisibility(View.INVISIBLE);
                    captureHighlight.setImageDrawable(getResources().getDrawable(R.drawable.highligh_red));
                    captureHighlight.setVisibility(View.INVISIBLE);
                    selectedHighlight.setImageDrawable(getResources().getDrawable(R.drawable.highligh_select));
                    selectedHighlight.setVisibility(View.INVISIBLE);

                    // The chain marker uses the player's own piece image, so a chain preview shows
                    // where the player's piece would land.
                    if (this.imWhite) {
                        chainHighlight.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_white));
                    } else {
                        chainHighlight.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_black));
                    }
                    chainHighlight.setVisibility(View.INVISIBLE);
                    // The 40x40 size given here is replaced by tileSize on the next two lines, so
                    // each layer fills its square.
                    RelativeLayout.LayoutParams highlightParams = new RelativeLayout.LayoutParams(40, 40);
                    highlightParams.width = tileSize;
                    highlightParams.height = tileSize;
                    square.setBackgroundResource(R.drawable.square_background);
                    square.addView(highlight, highlightParams);
                    square.addView(captureHighlight, highlightParams);
                    square.addView(selectedHighlight, highlightParams);
                    square.addView(chainHighlight, highlightParams);
                    // Tags use the two single-digit coordinates, for example "square34". Every
                    // lookup in this class rebuilds tags the same way, which works because
                    // coordinates run only from 0 to 7.
                    square.setTag("square" + logicX + "" + logicY);
                    board.addView(square, squareParams);
                    square.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps go through the queueing overload, so taps made during an
                            // animation are kept and replayed rather than lost.
                            InGameActivity.this.squareClick(_x, _y);
                        }
                    });
                    // A PieceView is created and registered in pieceViews for every square, but it
                    // is added to the board only when pieces holds an object at that position.
                    final PieceView piece = new PieceView(this);
                    piece.setTag("piece" + logicX + "" + logicY);
                    pieceViews.put(logicX + "" + logicY, piece);
                    try {
                        // getJSONObject throws for an empty entry. The catch below then skips the
                        // piece setup, leaving the square with only its highlight layers.
                        JSONObject _piece = pieces.getJSONArray(logicX).getJSONObject(logicY);
                        if (_piece != null) {
                            if (_piece.getInt("side") == 0) {
                                if (_piece.getBoolean("promoted")) {
                                    piece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_white_king));
                                } else {
                                    piece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_white));
                                }
                            } else {
                                if (_piece.getBoolean("promoted")) {
                                    piece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_black_king));
                                } else {
                                    piece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_black));
                                }
                            }

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tileSize, tileSize);
                            params.leftMargin = squareParams.leftMargin;
                            params.topMargin = squareParams.topMargin;
                            // Raising the piece above the squares draws it on top of them. A
                            // captured piece is later set to 10, so the moving piece at 20 passes
                            // over it.
                            piece.setTranslationZ(20);
                            board.addView(piece, params);

                            piece.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A piece responds only on the local player's turn, once the
                                    // opponent is online and no hop is animating.
                                    if (myTurn && ready && !busy) {
                                        try {
                                            clearVisibleHighlights();
                                            clearSelected();

                                            // The position is read from the view's current tag
                                            // rather than from the loop variables, because
                                            // animateMove re-tags a piece when it moves.
                                            selectedPos = v.getTag().toString().replace("piece", "");
                                            Log.i("PIECECLICK", selectedPos);
                                            selected = (PieceView) v;
                                            char[] pos = piece.getTag().toString().replace("piece", "").toCharArray();
                                            int logicX = Integer.parseInt(Character.toString(pos[0]));
                                            int logicY = Integer.parseInt(Character.toString(pos[1]));
                                            JSONObject _piece = pieces.getJSONArray(logicX).getJSONObject(logicY);
                                            // Only the player's own pieces get highlighted: side 0
                                            // when playing white and side 1 when playing black.
                                            // For other pieces, selected and selectedPos are still
                                            // set by the lines above.
                                            if (_piece == null || (_piece.getInt("side") == 0 && imWhite) || (1 == _piece.getInt("side") && !imWhite)) {
                                                RelativeLayout selectedSquare = (RelativeLayout) board.findViewWithTag(v.getTag().toString().replace("piece", "square"));
                                                View selectedHighlight = selectedSquare.getChildAt(HIGHLIGHT_SELECTED_IDX);
                                                selectedHighlight.setVisibility(View.VISIBLE);
                                                selectedHighlights.add(selectedHighlight);

                                                List<JSONObject> moves = movesByFrom.get(selectedPos);
                                                // If the tapped piece has no legal move,
                                                // showSuggestedMoves highlights the pieces that do
                                                // have capturing moves instead.
                                                if (moves == null || moves.isEmpty()) {
                                                    clearVisibleHighlights();
                                                    showSuggestedMoves();
                                                } else {
                                                    for (JSONObject move : moves) {
                                                        JSONArray dest = move.getJSONArray("dest");

                                                        //show the chain moves that follow this move, if any:

                                                        try {
                                                            // getJSONObject throws when the move has no
                                                            // chainMoves key. The empty catch treats that as a
                                                            // move without follow-up hops.
                                                            JSONObject chainMoves = move.getJSONObject("chainMoves");
                                                            if (chainMoves.length() > 0) {
                                                                showChainMoves(move, chainMoves);
                                                            }
                                                        } catch (Exception e) {

                                                        }

                                                        if (move != null) {
                                                            // dest.getString(1) adds the y digit as text, giving
                                                            // a tag such as "square52".
                                                            RelativeLayout square = (RelativeLayout) board.findViewWithTag("square" + dest.getInt(0) + dest.getString(1));
                                                            View destHighlight = square.getChildAt(HIGHLIGHT_IDX);
                                                            destHighlight.setVisibility(View.VISIBLE);
                                                            visibleHighlights.add(destHighlight);
                                                            Log.i("MOVE::", move.getString("notation"));
                                                            try {
                                                                if (move.getBoolean("capturing")) {
                                                                    JSONArray capturePos = move.getJSONArray("capture");
                                                                    // The captured piece is drawn red until
                                                                    // clearCaptureHighlights restores its image from
                                                                    // pieces.
                                                                    PieceView capturedPiece = (PieceView) board.findViewWithTag("piece" + capturePos.getString(0) + capturePos.getString(1));
                                                                    capturedPiece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_red));
                                                                    captureHighlights.add(capturedPiece);
                                                                }
                                                            } catch (Exception e) {

                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {

                    }

                    if (alt) {
                        // Squares that are not coloured here keep the square_background drawable
                        // set earlier.
                        square.setBackgroundColor(getResources().getColor(R.color.wallet_secondary_text_holo_dark));
                        alt = false;
                    } else {
                        alt = true;
                    }
                }
            }

        } catch (Exception e) {
            // Any failure while building the board is logged, and the squares not yet built stay
            // missing. The socket handlers and loops below are still started.
            Log.e("CONSOLE", e.getMessage(), e);
        }

        // Each handler instance is kept in a field so onDestroy can unregister the same object for
        // each path.
        playerJoinHandler = new PlayerJoinHandler();
        playerMoveHandler = new PlayerMoveHandler();
        moveRejectedHandler = new MoveRejectedHandler();
        gameOverHandler = new GameOverHandler();
        updateSessionHandler = new UpdateSessionHandler();
        MainMenu.registerSocketPayloadHandler("/PlayerJoin", playerJoinHandler);
        MainMenu.registerSocketPayloadHandler("/PlayerMove", playerMoveHandler);
        MainMenu.registerSocketPayloadHandler("/MoveRejected", moveRejectedHandler);
        MainMenu.registerSocketPayloadHandler("/GameOver", gameOverHandler);
        MainMenu.registerSocketPayloadHandler("/UpdateSession", updateSessionHandler);

        // The clock runnable reposts itself every 1000 ms until stopLoops clears on. The side
        // whose turn it is shows the time left until the deadline, and the other side shows
        // opponentMillis. For example, with a deadline 30000 ms ahead on the player's turn, the
        // player's clock shows formatMillis(30000).
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                //update the player clocks every second
                Long opponentMillis = MainMenu.getOpponentMillis();
                if (opponentMillis != null) {
                    TextView meT = (TextView) findViewById(R.id.player_me_clock);
                    TextView otherT = (TextView) findViewById(R.id.player_other_clock);
                    long millis = MainMenu.getDeadline() - new Date().getTime();
                    if (myTurn) {
                        meT.setText(com.brasato.drafti.handlers.PlayerMoveHandler.formatMillis(millis));
                        otherT.setText(com.brasato.drafti.handlers.PlayerMoveHandler.formatMillis(opponentMillis));
                    } else {
                        otherT.setText(com.brasato.drafti.handlers.PlayerMoveHandler.formatMillis(millis));
                        meT.setText(com.brasato.drafti.handlers.PlayerMoveHandler.formatMillis(opponentMillis));
                    }
                }
                if (on) {
                    handler.postDelayed(this, 1000);
                }
            }
        });

        startSubmitLoop();

    }

    /**
     * Decides what happens to a tap. With an empty queue, the tap is queued and handled at once.
     * If the previous tap has finished, stale entries are dropped and the new tap is handled. If a
     * hop is still running, the tap is only appended and will be replayed when the running hop
     * completes. This lets a player tap several chain hops in quick succession.
     */
    private synchronized void squareClick(final int _x, final int _y) {

        if (memStack.size() < 1) {
            memStack.add(new int[]{_x, _y});
            squareClick(_x, _y, false);
        } else {
            if (!clickRoutineBusy) {
                memStack.clear();
                memStack.add(new int[]{_x, _y});
                squareClick(_x, _y, false);
            } else {
                memStack.add(new int[]{_x, _y});
            }
        }
    }

    /**
     * Handles the tap at the head of memStack. Rejected taps remove themselves from the queue at
     * once. A valid hop keeps clickRoutineBusy true until its animation ends and the move has been
     * queued, and then the next queued tap is replayed.
     */
    private synchronized void squareClick(final int _x, final int _y, final boolean clearTop) {

        clickRoutineBusy = true;

        try {
            // This exit leaves the tap in memStack. The next tap, once clickRoutineBusy is false,
            // clears the queue in the first overload.
            if (!myTurn || !ready || busy) {
                clickRoutineBusy = false;
                return;
            }
            clearVisibleHighlights();

            Log.i("SQCLICK", "x=" + _x + ",y=" + _y);
            String dest = "" + _x + _y;
            if (selected != null && selectedPos != null) {
                // A move key is the start square and the destination joined by a comma, for
                // example "21,32" to move from (2,1) to (3,2). Taps that do not form a key in
                // validMoves are dropped.
                String move = selectedPos + "," + dest;
                if (validMoves.has(move)) {
                    JSONObject _move = validMoves.getJSONObject(move);
                    PieceView captured = null;
                    if (_move.getBoolean("capturing")) {
                        JSONArray capturePos = _move.getJSONArray("capture");
                        try {
                            captured = pieceViews.get(capturePos.getString(0) + capturePos.getString(1));
                        } catch (Exception e) {

                        }
                    }
                    Log.i("MOVENOW:", move);
                    // Setting busy and emptying validMoves before the animation stops a second hop
                    // from being started while the piece is still moving.
                    busy = true;
                    validMoves = new JSONObject();
                    clearVisibleHighlights();


                    //if this has later chain moves
                    try {
                        // When the hop has follow-up hops, the next tap is matched against those
                        // chain moves, starting from this hop's landing square. selected still
                        // points at the same PieceView, so the same piece moves again.
                        JSONObject chainMoves = _move.getJSONObject("chainMoves");
                        if (chainMoves != null) {
                            validMoves = chainMoves;
                            JSONArray sp = _move.getJSONArray("dest");
                            selectedPos = sp.getString(0) + sp.getString(1);
                        }
                    } catch (Exception e) {

                    }
                    animateMove(_move, selected, captured, new Runnable() {
                        @Override
                        public void run() {
                            // The callback runs after this synchronized method has returned, so it
                            // takes the activity lock again before changing shared state.
                            synchronized (InGameActivity.this) {
                                JSONObject chainMoves = null;
                                try {
                                    chainMoves = _move.getJSONObject("chainMoves");
                                } catch (Exception e1) {

                                }
                                try {
                                    if (chainMoves != null && chainMoves.length() > 0) {
                                        // busy is cleared only when the chain continues, which
                                        // lets the next hop be tapped while the remaining paths
                                        // are previewed. A finished chain keeps busy set until the
                                        // next refreshState.
                                        busy = false;
                                        showChainMoves(_move, chainMoves);
                                    } else {
                                        clearSelected();
                                    }
                                } catch (Exception e1) {
                                    try {
                                        Log.e("CONSOLE", e1.getMessage(), e1);
                                    } catch (Exception e2) {
                                        Log.e("CONSOLE", e2.getMessage(), e2);
                                        clickRoutineBusy = false;
                                        return;
                                    }
                                }
                                try {
                                    // Every hop is queued, including intermediate ones.
                                    // submitNextMove sends nothing until the last queued hop has
                                    // no chainMoves left.
                                    InGameActivity.this.submitMove(_move);
                                    // The empty background task is used only to get onPostExecute
                                    // on the main thread after this callback has finished. There,
                                    // the finished tap is popped and the next queued tap, if any,
                                    // is handled.
                                    AsyncTask at = new AsyncTask() {
                                        @Override
                                        protected Object doInBackground(Object[] params) {
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Object o) {
                                            super.onPostExecute(o);
                                            memStack.remove(0);
                                            clickRoutineBusy = false;
                                            if (!memStack.isEmpty()) {
                                                final int[] item = memStack.get(0);
                                                InGameActivity.this.squareClick(
                                                        item[0],
                                                        item[1],
                                                        true);

                                            }
                                        }
                                    };
                                    at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e2) {

                                    Log.e("CONSOLE", e2.getMessage(), e2);

                                    clickRoutineBusy = false;
                                }
                            }
                        }
                    });

                } else {
                    // The tapped square does not form a valid move from the selected piece, so the
                    // tap is discarded.
                    memStack.remove(0);
                    clickRoutineBusy = false;
                }
            } else {
                // No piece is selected, so a square tap has nothing to move and is discarded.
                memStack.remove(0);
                clickRoutineBusy = false;
            }
        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage(), e);
            clickRoutineBusy = false;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing on makes the clock loop and the submit loop stop reposting themselves at their
        // next tick.
        stopLoops();
        MainMenu.unregisterSocketPayloadHandler("/PlayerJoin", playerJoinHandler);
        MainMenu.unregisterSocketPayloadHandler("/PlayerMove", playerMoveHandler);
        MainMenu.unregisterSocketPayloadHandler("/MoveRejected", moveRejectedHandler);
        MainMenu.unregisterSocketPayloadHandler("/GameOver", gameOverHandler);
        MainMenu.unregisterSocketPayloadHandler("/UpdateSession", updateSessionHandler);
    }

    /**
     * Forgets the chosen piece. Highlights are not touched; clearVisibleHighlights does that.
     */
    public void clearSelected() {
        selected = null;
        selectedPos = null;
    }

    /**
     * Hides every kind of highlight and restores red-marked pieces. Setting chainDisplayOn to null
     * makes any pending chain preview step stop at its next token check.
     */
    public void clearVisibleHighlights() {

        if (visibleHighlights != null) {
            for (View view : visibleHighlights) {
                try {
                    view.setVisibility(View.INVISIBLE);
                } catch (Exception e) {

                }
            }
            visibleHighlights.clear();
        }

        clearCaptureHighlights();

        if (selectedHighlights != null) {
            for (View view : selectedHighlights) {
                try {
                    view.setVisibility(View.INVISIBLE);
                } catch (Exception e) {

                }
            }
            selectedHighlights.clear();
        }

        chainDisplayOn = null;

        clearChainHighlights();
    }

    /**
     * Gives each red-marked piece its normal image again. The image is chosen from pieces at the
     * position parsed from the piece's "pieceXY" tag. A captured piece whose tag was set to null
     * throws here and is skipped by the catch.
     */
    private void clearCaptureHighlights() {
        if (captureHighlights != null) {
            for (View hi :
                    captureHighlights) {
                try {

                    // Only PieceViews are ever added to captureHighlights, so the cast holds.
                    PieceView piece = (PieceView) hi;

                    //undo all capture highlights if any:

                    char[] pos = piece.getTag().toString().replace("piece", "").toCharArray();
                    int logicX = Integer.parseInt(Character.toString(pos[0]));
                    int logicY = Integer.parseInt(Character.toString(pos[1]));
                    JSONObject _piece = pieces.getJSONArray(logicX).getJSONObject(logicY);
                    if (_piece != null) {
                        if (_piece.getInt("side") == 0) {
                            if (_piece.getBoolean("promoted")) {
                                piece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_white_king));
                            } else {
                                piece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_white));
                            }
                        } else {
                            if (_piece.getBoolean("promoted")) {
                                piece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_black_king));
                            } else {
                                piece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_black));
                            }
                        }
                    }

                } catch (Exception e) {

                }
            }
            captureHighlights.clear();
        }
    }

    /**
     * Hides the destination and chain-marker layers shown by the current preview step, then
     * empties the set.
     */
    private void clearChainHighlights() {
        if (chainHighlights != null) {
            for (View view : chainHighlights.keySet()) {
                try {
                    view.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                }
            }
            chainHighlights.clear();
        }

    }

    /**
     * Shows which pieces can capture. For every capturing move in validMoves, the start square
     * gets the selection layer and the piece to be captured is drawn red. Moves without a capture
     * are not shown.
     */
    public void showSuggestedMoves() {
        try {
            Iterator<String> keys = validMoves.keys();

            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    final JSONObject move = validMoves.getJSONObject(key);
                    JSONArray pos = move.getJSONArray("pos");
                    if (move.getBoolean("capturing")) {
                        JSONArray capturePos = move.getJSONArray("capture");
                        try {
                            View selectedHighlight = ((RelativeLayout) board.findViewWithTag("square" + pos.getInt(0) + pos.getString(1))).getChildAt(HIGHLIGHT_SELECTED_IDX);
                            selectedHighlight.setVisibility(View.VISIBLE);
                            selectedHighlights.add(selectedHighlight);
                            PieceView capturedPiece = (PieceView) board.findViewWithTag("piece" + capturePos.getString(0) + capturePos.getString(1));
                            capturedPiece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_red));
                            captureHighlights.add(capturedPiece);
                        } catch (Exception e) {

                        }
                    }
                } catch (Exception e) {
                    Log.e("CONSOLE", e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage(), e);
        }
    }


    /**
     * Turns the chain tree below parentMove into its root-to-leaf paths and plays them one after
     * another. The runnable passes itself to showChainTree as after, so each path starts when the
     * previous one has finished. After the last path, all highlights are cleared. A fresh random
     * token marks this preview, so starting another preview or clearing highlights stops this one.
     */
    public void showChainMoves(JSONObject parentMove, JSONObject chainMoves) {
        final List<List<JSONObject>> out = new ArrayList<>();

        flattenChainTree(out, parentMove, new ArrayList<JSONObject>());

        final Iterator<List<JSONObject>> itr = out.iterator();

        final String id = UUID.randomUUID().toString();
        chainDisplayOn = id;

        final Runnable run = new Runnable() {
            @Override
            public void run() {
                if (itr.hasNext()) {
                    clearCaptureHighlights();
                    clearChainHighlights();
                    // Captures and markers from the previous path are cleared first, so only one
                    // path is visible at a time.
                    showChainTree(itr.next(), this, id);
                } else {
                    clearVisibleHighlights();
                }
            }
        };

        run.run();

    }

    /**
     * Shows one path one hop at a time. Each hop's destination and chain marker stay on screen for
     * 240 ms and are then cleared before the next hop is shown. After the last hop, after is
     * posted with a 600 ms delay. For example, a three-hop path shows its hops at 0, 240 and 480
     * ms, ends at 720 ms, and the next path starts at 1320 ms. The token is checked before each
     * step.
     */
    public void showChainTree(final List<JSONObject> moveChain, final Runnable after, final String id) {
        if (chainDisplayOn == null || !chainDisplayOn.equals(id)) {
            clearChainHighlights();
            clearVisibleHighlights();
            return;
        }
        final Iterator<JSONObject> itr = moveChain.iterator();
        new Runnable() {
            @Override
            public void run() {
                try {
                    if (itr.hasNext()) {

                        if (chainDisplayOn == null || !chainDisplayOn.equals(id)) {
                            clearVisibleHighlights();
                            return;
                        }

                        final JSONObject chainMove = itr.next();

                        JSONArray dest = chainMove.getJSONArray("dest");

                        RelativeLayout square = (RelativeLayout) board.findViewWithTag("square" + dest.getInt(0) + dest.getString(1));
                        View destHighlight = square.getChildAt(HIGHLIGHT_IDX);
                        View chainHighlight = square.getChildAt(HIGHLIGHT_CHAIN_IDX);
                        destHighlight.setVisibility(View.VISIBLE);
                        chainHighlight.setVisibility(View.VISIBLE);
                        // Both views go into chainHighlights so that clearChainHighlights can hide
                        // them before the next hop. Red capture marks go to captureHighlights
                        // instead and build up along the path.
                        chainHighlights.put(destHighlight, destHighlight);
                        chainHighlights.put(chainHighlight, chainHighlight);
                        try {
                            if (chainMove.getBoolean("capturing")) {
                                JSONArray capturePos = chainMove.getJSONArray("capture");
                                PieceView capturedPiece = (PieceView) board.findViewWithTag("piece" + capturePos.getString(0) + capturePos.getString(1));
                                capturedPiece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_red));
                                captureHighlights.add(capturedPiece);
                            }
                        } catch (Exception e) {

                        }

                        // Keeps a reference to this anonymous runnable so the delayed step can run
                        // it again for the next hop.
                        final Runnable chainStep = this;

                        chainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clearChainHighlights();

                                if (chainDisplayOn == null || !chainDisplayOn.equals(id)) {
                                    clearVisibleHighlights();
                                    return;
                                }
                                chainStep.run();
                            }
                        }, 240);

                    } else {
                        if (chainDisplayOn == null || !chainDisplayOn.equals(id)) {
                            clearVisibleHighlights();
                            return;
                        }
                        if (after != null) {
                            chainHandler.postDelayed(after, 600);
                        }
                    }
                } catch (Exception e) {
                    Log.e("CONSOLE", e.getMessage(), e);
                }
            }
        }.run();
    }

    /**
     * Depth-first walk that adds one list per leaf to out, each list running from the top move
     * down to that leaf. For example, a move A whose chainMoves hold B (which itself chains to C)
     * and D yields [A, B, C] and [A, D]. longerPath is copied before anything is added to it, so
     * sibling branches do not share entries.
     */
    public void flattenChainTree(List<List<JSONObject>> out, JSONObject parentMove, List<JSONObject> path) {

        try {
            JSONObject chainMoves = parentMove.getJSONObject("chainMoves");
            Iterator<String> keys = chainMoves.keys();
            List<JSONObject> longerPath = new ArrayList<>();
            longerPath.addAll(path);
            longerPath.add(parentMove);
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject chainMove = chainMoves.getJSONObject(key);
                if (hasChainMoves(chainMove)) {
                    flattenChainTree(out, chainMove, longerPath);
                } else {
                    List<JSONObject> fullPath = new ArrayList<>();
                    fullPath.addAll(longerPath);
                    fullPath.add(chainMove);
                    out.add(fullPath);
                }
            }
        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage(), e);
        }
    }

    /**
     * Reports whether chainMoves holds an object, including an empty one. getJSONObject throws
     * when the key is missing or holds another type, and that leaves found false.
     */
    public boolean hasChainMoves(JSONObject move) {
        boolean found = false;
        try {
            if (move.getJSONObject("chainMoves") != null) {
                found = true;
            }
        } catch (Exception e) {

        }
        return found;
    }

    /**
     * Slides piece from the move's pos to its dest and stores the work to do after the move as the
     * piece's after field instead of running it here. The offsets use the same orientation mapping
     * as onCreate. For example, for white with tileSize 90, a move from (2,1) to (3,2) goes from
     * left 180, top 540 to left 270, top 450, which gives an animation of 90 right and -90 down
     * over 300 ms.
     */
    public synchronized void animateMove(final JSONObject move, final PieceView piece, final PieceView captured, final Runnable after) {
        try {

            JSONArray dest = move.getJSONArray("dest");
            JSONArray pos = move.getJSONArray("pos");
            int logicX = dest.getInt(0);
            int logicY = dest.getInt(1);
            int oldlogicX = pos.getInt(0);
            int oldlogicY = pos.getInt(1);
            int oldLeftMargin;
            int oldTopMargin;
            int newLeftMargin;
            int newTopMargin;
            if (this.imWhite) {
                oldLeftMargin = oldlogicX * tileSize;
                oldTopMargin = (7 - oldlogicY) * tileSize;
                newLeftMargin = logicX * tileSize;
                newTopMargin = (7 - logicY) * tileSize;
            } else {
                oldLeftMargin = (7 - oldlogicX) * tileSize;
                oldTopMargin = oldlogicY * tileSize;
                newLeftMargin = (7 - logicX) * tileSize;
                newTopMargin = logicY * tileSize;
            }
            int amountToMoveRight = newLeftMargin - oldLeftMargin;
            int amountToMoveDown = newTopMargin - oldTopMargin;
            TranslateAnimation anim = new TranslateAnimation(0, amountToMoveRight, 0, amountToMoveDown);
            anim.setDuration(300);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)piece.getLayoutParams();
            params.topMargin = params.topMargin + amountToMoveDown;
            params.leftMargin = params.leftMargin + amountToMoveRight;

            piece.animDestTop = newTopMargin;
            piece.animDestLeft = newLeftMargin;

            // The finishing work hides the captured piece, re-tags and re-keys the mover to its
            // destination, and swaps in the king image on promotion. The caller's after runs only
            // at the end of this work.
            piece.after = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (captured != null) {
                            Log.i("CONSOLE", "HIDING CAPTURED PIECE AT:" + captured.getTag());
                            JSONArray capture = move.getJSONArray("capture");
                            // Clearing the tag keeps tag lookups such as findViewWithTag from
                            // finding the captured piece again.
                            captured.setTag(null);
                            captured.setVisibility(View.GONE);
                            captured.setImageResource(android.R.color.transparent);
                            captured.setTranslationZ(-50);
                            pieceViews.remove("" + capture.get(0) + capture.get(1));
                        }

                        piece.setTag("piece" + dest.get(0) + dest.get(1));
                        pieceViews.put("" + dest.get(0) + dest.get(1), piece);

                        // The promotion image is chosen from the move's side, where 0 gets the
                        // white king image and any other side the black one.
                        if (move.has("promotion") && move.getBoolean("promotion")) {
                            if (move.getInt("side") == 0) {
                                piece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_white_king));
                            } else {
                                piece.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_black_king));
                            }
                        }

                        if (after != null) {
                            after.run();
                        }
                    } catch (Exception e) {
                        Log.e("CONSOLE", e.getMessage(), e);
                    }
                }
            };

            if (captured != null) {
                // Keeps the captured piece below the moving piece, which sits at 20, while they
                // overlap.
                captured.setTranslationZ(10);
            }

            piece.startAnimation(anim);

        } catch (Exception e) {
            // If the move has no usable pos or dest, the exception is logged and no finishing work
            // is stored on the piece.
            Log.i("CONSOLE", e.getMessage(), e);
        }

    }

    /**
     * Runs submitNextMove at once and then every 100 ms on the main thread until on is cleared.
     */
    private void startSubmitLoop() {
        submitHandler = new Handler();
        submitHandler.post(new Runnable() {
            @Override
            public void run() {
                InGameActivity.this.submitNextMove();
                if (InGameActivity.this.on) {
                    InGameActivity.this.submitHandler.postDelayed(this, 100);
                }
            }
        });
    }

    private void stopLoops() {
        on = false;
    }

    /**
     * Appends the hop to the pending move stack kept by GameSessionsUtil and persists it, so
     * queued hops remain in storage.
     */
    private void submitMove(JSONObject move) {
        GameSessionsUtil.addMove(move);
        GameSessionsUtil.commitMoveStack(this);
    }

    /**
     * Sends the queued hops as one request once the chain is complete, that is, once the last
     * queued hop has no chainMoves. For a queue [A, B, C], move is A's notation and chain holds
     * the notations of B and C. The request is sent again on every 100 ms tick for as long as the
     * stack stays non-empty.
     */
    private void submitNextMove() {
        try {
            LinkedHashMap<String, JSONObject> pendingMoveStack = GameSessionsUtil.getPendingMoveStack();
            if (!pendingMoveStack.isEmpty()) {
                Set<String> keySet = pendingMoveStack.keySet();
                int size = keySet.size();
                String[] array = keySet.toArray(new String[size]);
                String lastKey = array[size - 1];
                JSONObject lastMove = pendingMoveStack.get(lastKey);
                // The LinkedHashMap keeps insertion order, so the first value is the first hop
                // queued and lastKey is the most recent one.
                JSONObject nextMove = pendingMoveStack.values().iterator().next();
                if (nextMove != null) {
                    JSONObject chainMoves = null;
                    try {
                        chainMoves = lastMove.getJSONObject("chainMoves");
                    } catch (Exception e) {

                    }

                    //only proceed if there are no more chain hopes to add to this move:
                    if (chainMoves == null || chainMoves.length() <= 0) {

                        OnlineTracker tracker = MainActivity.getTracker();
                        JSONObject req = new JSONObject();
                        String move = nextMove.getString("notation");
                        req.put("move", move);

                        if (size > 1) {
                            JSONArray chain = new JSONArray();
                            for (JSONObject pendingMove : pendingMoveStack.values()) {
                                chain.put(pendingMove.getString("notation"));
                            }
                            // The first notation is already sent as move, so it is dropped from
                            // chain.
                            chain.remove(0);
                            req.put("chain", chain);
                        }

                        req.put("moveNumber", moveNumber);
                        req.put("sessionId", sessid);
                        req.put("secret", user.getString("secret"));
                        req.put("registrationToken", DeviceIdUtil.getRegistrationToken());
                        tracker.send(req, "/MakeMove", ClientHandlerStatuses.PLAYING);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage(), e);
        }

    }

    /**
     * Checked by the clock and submit runnables before they repost themselves.
     */
    private boolean on = true;

    /**
     * Reloads the whole game state from the stored session and redraws the player panels. It sets
     * the turn, the side, readiness, the move groups, tileSize and the captured-piece counters,
     * and it unlocks input by clearing busy. The highlight lists are replaced with new empty ones,
     * so callers that may have highlights showing clear them before calling this.
     */
    public void refreshState() {
        try {
            JSONObject session = GameSessionsUtil.getGameSession(sessid);
            JSONObject state = session.getJSONObject("state");
            this.moveNumber = state.getJSONArray("movesHistory").length();
            this.validMoves = state.getJSONObject("validMoves");
            this.movesByFrom = new HashMap<>();
            this.nextPlayer = state.getJSONObject("nextPlayer");

            try {
                // If nextPlayer or the user lacks fbId, the exception is ignored and myTurn keeps
                // its previous value.
                if (nextPlayer.getString("fbId").equals(user.getString("fbId"))) {
                    myTurn = true;
                } else {
                    myTurn = false;
                }
            } catch (Exception e) {

            }

            visibleHighlights = new ArrayList<>();
            captureHighlights = new ArrayList<>();
            selectedHighlights = new ArrayList<>();
            chainHighlights = new HashMap<>();

            //group the valid moves by the square they start from
            Iterator<String> moveKeys = validMoves.keys();

            while (moveKeys.hasNext()) {
                String moveKey = moveKeys.next();

                JSONObject move = validMoves.getJSONObject(moveKey);

                JSONArray from = move.getJSONArray("pos");
                int xFrom = from.getInt(0);
                int yFrom = from.getInt(1);

                // For example, pos [2, 5] is grouped under "25", the same form used in piece tags
                // and selectedPos.
                String key = xFrom + "" + yFrom;

                List<JSONObject> movesAtKey = movesByFrom.get(key);

                if (movesAtKey == null) {
                    movesAtKey = new ArrayList<>();
                    movesByFrom.put(key, movesAtKey);
                }

                movesAtKey.add(move);

            }

            pieces = state.getJSONArray("pieces");
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            try {
                this.white = state.getJSONObject("white");

                // The side is found by matching the user's fbId with white's. Any failure in this
                // block leaves imWhite at its previous value.
                if (this.white != null && user.getString("fbId").equals(this.white.getString("fbId"))) {
                    this.imWhite = true;
                } else {
                    this.imWhite = false;
                }

            } catch (Exception e) {

            }

            try {
                this.black = state.getJSONObject("black");
            } catch (Exception e) {

            }

            try {
                if (this.white != null && this.black != null) {
                    if (imWhite) {
                        if ("ONLINE".equals(black.getString("status"))) {
                            ready = true;
                        }
                    } else {
                        if ("ONLINE".equals(white.getString("status"))) {
                            ready = true;
                        }
                    }
                }
            } catch (Exception e) {

            }

            View playerMe = findViewById(R.id.player_me);
            View playerOther = findViewById(R.id.player_other);
            TextView nameMe = (TextView) playerMe.findViewById(R.id.player_name);
            TextView nameOther = (TextView) playerOther.findViewById(R.id.player_name);
            ImageView imageMe = (ImageView) playerMe.findViewById(R.id.player_image);
            ImageView imageOther = (ImageView) playerOther.findViewById(R.id.player_image);
            nameMe.setText(user.getString("firstName"));

            new DownloadFBImageTask(imageMe, user.getString("fbId")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (imWhite) {
                try {
                    nameOther.setText(black.getString("name"));
                    new DownloadFBImageTask(imageOther, black.getString("fbId")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {

                }
            } else {
                try {
                    nameOther.setText(white.getString("name"));
                    new DownloadFBImageTask(imageOther, white.getString("fbId")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {

                }
            }

            if (myTurn) {
                findViewById(R.id.player_me_hand).setVisibility(View.VISIBLE);
                findViewById(R.id.player_other_hand).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.player_me_hand).setVisibility(View.INVISIBLE);
                findViewById(R.id.player_other_hand).setVisibility(View.VISIBLE);
            }

            int whiteCount = state.getInt("whiteCount");
            int blackCount = state.getInt("blackCount");

            int myCaptures = 0;
            int otherCaptures = 0;

            if (imWhite) {
                // Captures are shown as 12 minus the opponent's remaining count. For example, when
                // playing white with blackCount 9, three black caps appear on the player's panel.
                myCaptures = 12 - blackCount;
                otherCaptures = 12 - whiteCount;
            } else {
                myCaptures = 12 - whiteCount;
                otherCaptures = 12 - blackCount;
            }

            ViewGroup capturedMe = (ViewGroup) findViewById(R.id.player_me).findViewById(R.id.captured);

            ViewGroup capturedOther = (ViewGroup) findViewById(R.id.player_other).findViewById(R.id.captured);

            // Each panel has eight slots, so at most eight captures are drawn, even when the count
            // is higher.
            for (int i = 0; i < 8; i++) {
                ImageView viewMe = (ImageView) capturedMe.getChildAt(i);
                ImageView viewOther = (ImageView) capturedOther.getChildAt(i);

                if (myCaptures > i) {
                    viewMe.setVisibility(View.VISIBLE);
                    if (imWhite) {
                        viewMe.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_black));
                    } else {
                        viewMe.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_white));
                    }
                } else {
                    viewMe.setVisibility(View.INVISIBLE);
                }

                if (otherCaptures > i) {
                    viewOther.setVisibility(View.VISIBLE);
                    if (imWhite) {
                        viewOther.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_white));
                    } else {
                        viewOther.setImageDrawable(getResources().getDrawable(R.drawable.bottle_cap_black));
                    }
                } else {
                    viewOther.setVisibility(View.INVISIBLE);
                }

            }

            // Uses the shorter side so the board fits the screen. For example, a 1080x1920 screen
            // gives a tileSize of 135.
            if (width > height) {
                this.tileSize = height / 8;
            } else {
                this.tileSize = width / 8;
            }

            this.busy = false;

        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage(), e);
        }
    }

    /**
     * Replays a server-sent hop and then the hops listed in chain. Each entry of chain is the key
     * of the next hop in the current hop's chainMoves. After each animation, a worker thread finds
     * the next hop and pauses. The UI thread then looks up that hop's captured piece in pieceViews
     * and recurses with i+1. When chain is null or i reaches its length, after runs on the worker
     * thread.
     */
    private void animateRecursive(final JSONObject move, final PieceView piece, final PieceView captured, final JSONArray chain, final int i, final Runnable after) {
        animateMove(move, piece, captured, new Runnable() {
            @Override
            public void run() {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (chain == null || chain.length() <= i) {
                                    if (after != null) {
                                        after.run();
                                    }
                                    return;
                                }
                                JSONObject chainMoves = move.getJSONObject("chainMoves");

                                final JSONObject chainMove = chainMoves.getJSONObject(chain.getString(i));

                                if (chainMove != null) {
                                    final JSONArray capturePos = chainMove.getBoolean("capturing") ? chainMove.getJSONArray("capture") : null;
                                    // The pause between hops runs on a worker thread, so the main
                                    // thread is not held for it. The captured piece is looked up and
                                    // the next hop animated on the main thread.
                                    Thread.sleep(200);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            PieceView captured = null;
                                            if (capturePos != null) {
                                                try {
                                                    captured = pieceViews.get(capturePos.getString(0) + capturePos.getString(1));
                                                } catch (Exception e) {

                                                }
                                            }
                                            animateRecursive(chainMove, piece, captured, chain, i + 1, after);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.e("CONSOLE", e.getMessage(), e);
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    Log.e("CONSOLE", e.getMessage(), e);
                }

            }
        });
    }

    /**
     * Applies a move reported for this session. If the move is the local player's own side, it was
     * already animated when tapped, so only the state is refreshed. Otherwise the opponent's hop
     * and chain are animated first, and refreshState runs afterwards through a task's
     * onPostExecute.
     */
    private class PlayerMoveHandler extends SocketPayloadHandler.ActivityHandler {
        @Override
        public void executeSocketPayload(JSONObject payload) {
            try {
                JSONObject session = payload.getJSONObject("session");
                // Payloads for other sessions are ignored.
                if (sessid.equals(session.getString("id"))) {
                    JSONObject storedSession = GameSessionsUtil.getGameSession(sessid);

                    if (!storedSession.getString("id").equals(sessid)) {
                        return;
                    }

                    if (!sessid.equals(storedSession.getString("id"))) {
                        return;
                    }

                    clearVisibleHighlights();

                    PieceView captured = null;
                    JSONObject move = payload.getJSONObject("move");
                    if (move.getBoolean("capturing")) {
                        JSONArray capturePos = move.getJSONArray("capture");
                        try {
                            captured = pieceViews.get(capturePos.getString(0) + capturePos.getString(1));
                        } catch (Exception e) {

                        }

                    }

                    JSONArray pos = move.getJSONArray("pos");

                    move.getString("notation");

                    // The piece to move is found by its current "xy" position key. Keys are
                    // updated by animateMove, so earlier local moves stay in step.
                    PieceView piece = pieceViews.get("" + pos.get(0) + pos.get(1));

                    if ((InGameActivity.this.imWhite && move.getInt("side") == 0) || (!InGameActivity.this.imWhite && move.getInt("side") == 1)) {
                        refreshState();
                    } else {

                        JSONArray chain = null;

                        try {
                            chain = payload.getJSONArray("chain");
                        } catch (Exception e) {

                        }

                        animateRecursive(move, piece, captured, chain, 0, new Runnable() {
                            @Override
                            public void run() {
                                AsyncTask at = new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Object o) {
                                        super.onPostExecute(o);
                                        // Refreshing only after the animation completes keeps the
                                        // views from being reset while pieces are still moving.
                                        refreshState();
                                    }
                                };
                                at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e("CONSOLE", e.getMessage(), e);
            }

        }
    }

    /**
     * Re-reads this session's stored state after the server reports a change, clearing the old
     * highlights first because refreshState replaces the highlight lists.
     */
    private class UpdateSessionHandler extends SocketPayloadHandler.ActivityHandler {
        @Override
        public void executeSocketPayload(JSONObject payload) {
            try {

                JSONObject session = payload.getJSONObject("session");
                if (sessid.equals(session.getString("id"))) {
                    JSONObject storedSession = GameSessionsUtil.getGameSession(sessid);

                    if (!storedSession.getString("id").equals(sessid)) {
                        return;
                    }

                    if (!sessid.equals(storedSession.getString("id"))) {
                        return;
                    }

                    clearVisibleHighlights();

                    refreshState();
                }
            } catch (Exception e) {
                Log.e("CONSOLE", e.getMessage(), e);
            }

        }
    }

    /**
     * Refreshes for every join payload, without checking its session. This lets ready, the names
     * and the avatars update once the opponent joins.
     */
    private class PlayerJoinHandler extends SocketPayloadHandler.ActivityHandler {
        @Override
        public void executeSocketPayload(JSONObject payload) {
            try {

                refreshState();
            } catch (Exception e) {

            }
        }
    }

    /**
     * When the rejected notation is in the pending queue, the whole queue is cleared and
     * persisted, which stops the submit loop from sending it. The board itself is not changed
     * here.
     */
    private class MoveRejectedHandler extends SocketPayloadHandler.ActivityHandler {
        @Override
        public void executeSocketPayload(JSONObject payload) {
            try {
                String move = payload.getString("move");
                JSONObject exists = GameSessionsUtil.getMove(move);
                if (exists != null) {
                    GameSessionsUtil.clearMoves();
                    GameSessionsUtil.commitMoveStack(InGameActivity.this);
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Looks up the session named in the payload, without comparing it to sessid, and shows it in a
     * GameOverFragment.
     */
    private class GameOverHandler extends SocketPayloadHandler.ActivityHandler {
        @Override
        public void executeSocketPayload(JSONObject payload) {
            try {
                JSONObject payloadSession = payload.getJSONObject("session");
                JSONObject session = GameSessionsUtil.getGameSession(payloadSession.getString("id"));
                GameOverFragment fragment = new GameOverFragment();
                fragment.setContext(InGameActivity.this);
                fragment.setSession(session);
                fragment.show(getSupportFragmentManager(), "t");
            } catch (Exception e) {
                Log.e("CONSOLE", e.getMessage(), e);
            }
        }
    }

}
