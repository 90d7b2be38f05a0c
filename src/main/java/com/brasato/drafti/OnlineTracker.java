/*
 * Background thread holding the line-based socket connection to the game server. run opens the
 * socket and sends a "/Login" line with the game name, device key, user secret and any current
 * session id. It then reads lines until the connection closes or closeAll clears isAlive. Lines
 * starting with "/" become local broadcasts keyed by action name; any other line is answered with
 * the current status string, which setStatus, send and writeLn update. Writes run on the AsyncTask
 * thread pool, and all writers except single-argument writeLn strip line breaks.
 */
package com.brasato.drafti;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;

import org.json.JSONObject;

import tz.co.shulebase.util.DeviceIdUtil;
import tz.co.shulebase.util.GameSessionsUtil;
import tz.co.shulebase.util.SessionUtil;

public class OnlineTracker extends Thread {

    public BufferedReader in = null;
    public PrintWriter socketOut = null;
    public Socket socket = null;

    /**
     * Loop flag for run; closeAll sets it to false.
     */
    public boolean isAlive;
    /**
     * Time the last line of any kind arrived.
     */
    public Date lastSeen;
    /**
     * Sent back in reply to each heartbeat line; set by setStatus, send and writeLn(content,
     * status).
     */
    public String status;

    public final int port;
    public final String serverHostname;
    public final Activity context;

    public OnlineTracker(int port, String host, Activity context) {
        this.port = port;
        this.serverHostname = host;
        this.context = context;
        isAlive = true;
        lastSeen = new Date();
    }

    @Override
    public void run() {
        try {
            socket = new Socket(serverHostname, port);
            // Autoflush makes every println go out as soon as it is written.
            socketOut = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String secret = SessionUtil.getUser().getString("secret");
            JSONObject loginData = new JSONObject();
            loginData.put("game", "com.brasato.drafti.Drafti");
            loginData.put("key", DeviceIdUtil.getUuid());
            loginData.put("secret", secret);
            JSONObject currentSession = GameSessionsUtil.getCurrentSession();
            if (currentSession != null) {
                loginData.put("sessionId", currentSession.getString("id"));
            }
            send(loginData, "/Login", status);
            String line;
            while (isAlive) {
                line = in.readLine();
                if (line == null) {
                    // The server closed the connection: closing here lets the watchdog reconnect.
                    closeAll();
                    break;
                }
                lastSeen = new Date();
                System.out.println(lastSeen);
                if (line.startsWith("/")) {
                    // Lines of the form "/Action/payload" are broadcast locally; anything else is a heartbeat
                    String[] tokens = line.split("/", 3);
                    // Limit 3 keeps slashes inside the payload: "/PlayerMove/{"a":"b/c"}" splits
                    // into "", "PlayerMove" and the whole JSON, while "/Ping" gives only two parts
                    // and a null payload.
                    String actionName = "/" + tokens[1];
                    String payload = tokens.length < 3 ? null : tokens[2];
                    // Receivers listen for SOCKET_PAYLOAD_RECEIVED plus the action path and get
                    // the raw payload string in the "payload" extra.
                    Intent msReceived = new Intent(MainActivity.SOCKET_PAYLOAD_RECEIVED + actionName);
                    msReceived.putExtra("payload", payload);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(msReceived);
                } else {
                    Log.i("HEARTBEAT::", "HEARTBEAT::");
                    socketOut.println(status);
                }
            }
        } catch (Exception ex) {
            Log.e("CONSOLE", ex.getMessage(), ex);
        }
    }

    public void init() {
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Each close is tried on its own so one failing or null stream does not stop the others; the
     * read loop then ends because isAlive is false.
     */
    public void closeAll() {
        try {
            socketOut.close();
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }

        isAlive = false;
    }

    /**
     * Sends content unchanged, so a line break inside it would reach the server as two separate
     * lines.
     */
    public void writeLn(final String content) {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    socketOut.println(content);
                } catch (Exception ex) {
                    Log.e("CONSOLE", ex.getMessage(), ex);
                }
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Status is stored at call time, before the write runs, so a heartbeat reply sent in between
     * already reports it.
     */
    public void writeLn(final String content, final String status) {
        this.status = status;
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    String _content = content.replace("\n", "").replace("\r", "");
                    socketOut.println(_content);
                } catch (Exception ex) {
                    Log.e("CONSOLE", ex.getMessage(), ex);
                }
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a single "service/json" line, the same shape the read loop parses for incoming
     * messages, for example "/Login/{...}".
     */
    public void send(final JSONObject payload, final String service, final String status) {
        this.status = status;
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    String content = (service + "/" + payload.toString()).replace("\n", "").replace("\r", "");
                    socketOut.println(content);
                } catch (Exception ex) {
                    Log.e("CONSOLE", ex.getMessage(), ex);
                }
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
