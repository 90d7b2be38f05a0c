package com.brasato.drafti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import standin.GameServer;
import standin.Host;
import tz.co.shulebase.util.SessionUtil;
import tz.co.shulebase.util.WebServiceUtil;

/** The players of the tests: the app's user, signed in through Facebook, and a second player. */
class Players {

    private static final AtomicInteger ids = new AtomicInteger(5000);

    static String newFbId() {
        return String.valueOf(ids.incrementAndGet());
    }

    /** Signs in through Facebook and starts the app; returns the screen it reaches. */
    static Activity logIn(String fbId, String name) throws Exception {
        Host.startFacebook();
        Host.signIn(GameServer.get(), fbId, name);
        return Host.launch(MainActivity.class, null);
    }

    /** Logs a new user in and returns the main menu, connected to the socket. */
    static MainMenu mainMenu(String name) throws Exception {
        final String fbId = newFbId();
        MainMenu menu = (MainMenu) logIn(fbId, name);
        Host.waitFor(() -> GameServer.get().isConnected(SessionUtil.getUser().optInt("id")), 5000);
        return menu;
    }

    /** Taps a button of the main menu and starts the screen that it opens. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openFromMenu(MainMenu menu, int buttonId) {
        menu.findViewById(buttonId).performClick();
        return (T) Host.start(shadowOf(menu).getNextStartedActivity());
    }

    static int myId() {
        return SessionUtil.getUser().optInt("id");
    }

    /** A second player: logs in to the web service and holds a socket, as the app does. */
    static class Opponent {
        final JSONObject user;
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        private final PrintWriter out;

        Opponent(String name) throws Exception {
            String fbId = newFbId();
            GameServer.get().addFacebookUser(fbId, name, "token-" + fbId);
            user = WebServiceUtil.callRemoteService("Login", new JSONObject().put("fbId", fbId)
                    .put("fbToken", "token-" + fbId)).getJSONObject("user");
            Socket socket = new Socket("127.0.0.1", Integer.getInteger("drafti.socket.port"));
            out = new PrintWriter(socket.getOutputStream(), true);
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            send("/Login/" + new JSONObject().put("key", fbId).put("secret", user.getString("secret")));
            Host.waitFor(() -> GameServer.get().isConnected(id()), 5000);
        }

        int id() {
            return user.optInt("id");
        }

        void send(String line) {
            out.println(line);
        }

        /** Waits for the first line of this action that has come, and returns its payload. */
        JSONObject await(String action) throws Exception {
            final String prefix = action + "/";
            Host.waitFor(() -> first(prefix) != null, 5000);
            String line = first(prefix);
            return line == null ? null : new JSONObject(line.substring(prefix.length()));
        }

        private String first(String prefix) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            }
            return null;
        }
    }
}
