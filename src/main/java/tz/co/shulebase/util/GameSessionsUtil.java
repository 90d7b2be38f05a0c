/*
 * Keeps the app's game data in static fields and mirrors it in the default SharedPreferences: the
 * current session, a container of known sessions, a queue of pending moves keyed by notation, and
 * a friends object. load must run first to fill the fields from storage. The mutators change
 * memory only, and each part is persisted only when its matching commit method is called. Sessions
 * are held as an object with a "map" from id to session and a "keySet" array of ids in first-seen
 * order. Every session read in or added gets a parsed "state" object built from its serialised
 * state string.
 */
package tz.co.shulebase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameSessionsUtil {

    /**
     * The game session currently in play; null when none is stored or the stored text failed to
     * parse.
     */
    private static JSONObject currentSession;
    /**
     * Pending moves keyed by their "notation" value, kept in insertion order; null until load
     * runs.
     */
    private static LinkedHashMap<String,JSONObject> pendingMoveStack;
    /**
     * Shape {"map": {id: session}, "keySet": [ids]}; null when nothing was stored and nothing has
     * been added since.
     */
    private static JSONObject sessions;
    private static JSONObject friends;

    public static void load (Context mContext) {
        //get current session
        currentSession = parseCurrentSession(mContext);
        sessions = parseSessions(mContext);
        pendingMoveStack = parseMoveStack(mContext);

        friends = parseFriends(mContext);

    }

    /**
     * Replaces the current session only when there is none or the ids match, then persists it. A
     * session with another id is ignored, and one without an id is logged and ignored.
     */
    public static void updateAndCommitIfCurrentOrNoCurrent (JSONObject session, Context context) {
        try {
            if (currentSession == null) {
                setCurrentSession(session);
                GameSessionsUtil.commitCurrentSession(context);
            } else if (currentSession != null && currentSession.getString("id").equals(session.getString("id"))) {
                setCurrentSession(session);
                GameSessionsUtil.commitCurrentSession(context);
            }

        } catch (Exception e) {
            Log.e("CONSOLE",e.getMessage(),e);
        }
    }

    public static LinkedHashMap<String,JSONObject> getPendingMoveStack() {
        return pendingMoveStack;
    }

    public static JSONObject getCurrentSession() {
        return currentSession;
    }

    public static void setCurrentSession(JSONObject currentSession) {
        GameSessionsUtil.currentSession = currentSession;
    }

    public static JSONObject getFriends() {
        return friends;
    }

    public static void setFriends(JSONObject friends) {
        GameSessionsUtil.friends = friends;
    }

    public static JSONObject getSessions() {
        return sessions;
    }

    public static void clearMoves () {
        try {
            pendingMoveStack.clear();
        } catch (Exception e) {
        }
    }

    public static void removeMove(String move) {
        try {
            pendingMoveStack.remove(move);
        } catch (Exception e) {
        }
    }

    /**
     * A move whose notation is already present replaces the stored value but keeps its original
     * queue position, because LinkedHashMap ordering ignores re-insertion.
     */
    public static void addMove(JSONObject move) {
        try {
            pendingMoveStack.put(move.getString("notation"), move);
        } catch (Exception e) {
            Log.e("CONSOLE",e.getMessage(),e);
        }
    }

    public static JSONObject getMove(String notation) {
        JSONObject move = null;
        try {
            move = pendingMoveStack.get(notation);
        } catch (Exception e) {
        }

        return move;
    }

    /**
     * Returns the oldest pending move. On an empty stack the iterator throws
     * NoSuchElementException, which is caught, giving null.
     */
    public static JSONObject getNextMove() {
        JSONObject move = null;
        try {
            move = pendingMoveStack.values().iterator().next();
        } catch (Exception e) {
        }

        return move;
    }


    /**
     * True when no session with this id is stored, or when the incoming updateNumber is strictly
     * higher: 5 over a stored 4 is newer, 4 over 4 is not. A missing id or updateNumber gives
     * false.
     */
    public static boolean isSessionNewer(JSONObject session) {
        boolean newer = false;

        if (session != null) {
            try {
                String id = session.getString("id");
                JSONObject stored = getGameSession(id);

                if (stored == null) {
                    newer = true;
                } else {
                    int updateNumber = session.getInt("updateNumber");
                    int storedUpdateNumber = stored.getInt("updateNumber");

                    if (updateNumber > storedUpdateNumber) {
                        newer = true;
                    }
                }

            } catch (Exception e) {
            }
        }

        return newer;
    }

    /**
     * Creates the container on first use. The id is appended to keySet only when the map lacks it,
     * so keySet stays free of duplicates and in first-seen order. The state is parsed before
     * storing, and nothing is persisted until commitSessions.
     */
    public static void addOrReplaceSession(JSONObject session) {
        try {
            if (sessions == null) {
                sessions = new JSONObject();
                sessions.put("map",new JSONObject());
                sessions.put("keySet", new JSONArray());
            }

            JSONObject map = sessions.getJSONObject("map");
            String sessionId = session.getString("id");

            if (!map.has(sessionId)) {
                JSONArray keySet = sessions.getJSONArray("keySet");
                keySet.put(sessionId);
            }

            parseState(session);
            map.put(sessionId,session);

        } catch (Exception e) {
            Log.e("CONSOLE",e.getMessage(),e);
        }
    }

    /**
     * Resets only the sessions container; the current session, moves and friends are untouched.
     */
    public static void clear() {
        try {
            sessions = new JSONObject();
            sessions.put("map",new JSONObject());
            sessions.put("keySet", new JSONArray());
        } catch (Exception e) {
            Log.e("CONSOLE",e.getMessage(),e);
        }
    }

    /**
     * The given object is expected in map/keySet shape; otherwise parseStates logs the error and
     * the object is still kept as given.
     */
    public static void setSessions(JSONObject sessions) {
        GameSessionsUtil.sessions = sessions;
        parseStates(GameSessionsUtil.sessions);
    }

    public static JSONObject getGameSession(String id) {
        JSONObject session = null;

        try {
            // Null when sessions is unset or the id is absent.
            session = sessions.getJSONObject("map").getJSONObject(id);
        } catch (Exception e) {
        }

        return session;
    }

    public static void commitCurrentSession(Context mContext) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("currentSession", currentSession == null ? null : currentSession.toString());
            edit.commit();
        } catch (Exception e) {
        }
    }

    public static void commitSessions(Context mContext) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            SharedPreferences.Editor edit = prefs.edit();
            // A null sessions object throws here and nothing is written.
            edit.putString("sessions", sessions.toString());
            edit.commit();
        } catch (Exception e) {
        }
    }

    public static void commitMoveStack(Context mContext) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            SharedPreferences.Editor edit = prefs.edit();
            // Serialises as an object keyed by notation, the shape jsonToMap reads back in
            // parseMoveStack.
            edit.putString("moveStack", new JSONObject(pendingMoveStack).toString());
            edit.commit();
        } catch (Exception e) {
        }
    }

    public static void commitFriends(Context mContext) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("friends", friends.toString());
            edit.commit();
        } catch (Exception e) {
        }
    }

    /**
     * A missing key or bad JSON yields an empty stack, so the field is never null after load.
     */
    private static LinkedHashMap<String,JSONObject> parseMoveStack(Context mContext) {
        LinkedHashMap<String,JSONObject> moveStack = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            String json = prefs.getString("moveStack", null);
            moveStack = jsonToMap(json);
        } catch (Exception e) {
        }

        if (moveStack == null)
            moveStack = new LinkedHashMap<String,JSONObject>();

        return moveStack;
    }

    private static JSONObject parseFriends(Context mContext) {
        JSONObject storedFriends = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            String json = prefs.getString("friends", null);
            storedFriends = new JSONObject(json);
        } catch (Exception e) {
        }

        if (storedFriends == null) {
            storedFriends = new JSONObject();
        }

        return storedFriends;
    }

    /**
     * Returns null when nothing is stored or the text does not parse.
     */
    private static JSONObject parseCurrentSession(Context mContext) {
        JSONObject session = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            String json = prefs.getString("currentSession", null);
            session = new JSONObject(json);
            parseState(session);
        } catch (Exception e) {
        }

        return session;
    }

    /**
     * Returns null when nothing is stored, unlike friends and moves, which default to empty;
     * addOrReplaceSession builds the container lazily to cover this.
     */
    private static JSONObject parseSessions(Context mContext) {
        JSONObject storedSessions = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            String json = prefs.getString("sessions", null);
            storedSessions = new JSONObject(json);
            parseStates(storedSessions);

        } catch (Exception e) {
        }

        return storedSessions;
    }

    /**
     * Walks keySet and parses each listed session. An id listed in keySet but absent from map
     * stops the loop with a logged error, leaving later sessions unparsed.
     */
    public static void parseStates(JSONObject sessions) {
        try {
            JSONArray keySet = sessions.getJSONArray("keySet");
            JSONObject map = sessions.getJSONObject("map");

            for (int i = 0; i < keySet.length(); i ++) {

                String key = keySet.getString(i);
                JSONObject session = map.getJSONObject(key);

                parseState(session);
            }
        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage(), e);
        }
    }

    /**
     * Adds a "state" object parsed from the "jsonSerialisedState" string; when that string is
     * missing or is not a JSON object, the session is left unchanged.
     */
    public static void parseState(JSONObject session)  {
        try {
            String serialisedState = session.getString("jsonSerialisedState");
            JSONObject state = new JSONObject(serialisedState);
            session.put("state",state);
        } catch (Exception e){
        }
    }

    /**
     * Any value that is not a JSON object discards the whole result, giving null.
     */
    private static LinkedHashMap jsonToMap(String json) {
        LinkedHashMap<String, JSONObject> map = null;

        try{
            map = new LinkedHashMap<String, JSONObject>();
            JSONObject jObject = new JSONObject(json);
            Iterator<?> keys = jObject.keys();

            while( keys.hasNext() ){
                String key = (String)keys.next();
                JSONObject value = jObject.getJSONObject(key);
                map.put(key, value);

            }
        }catch(Exception e){
            map = null;
        }

        return map;
    }
}
