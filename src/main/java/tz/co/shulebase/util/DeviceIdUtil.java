/*
 * Keeps two device identifiers in static fields backed by the default SharedPreferences: a
 * registration token and a UUID. load must run before the getters return anything. It reads both
 * values and, on first run, creates a random UUID and persists it, so the UUID stays the same
 * across launches. A token given through the setter is only persisted when commit is called.
 * Storage errors are swallowed.
 */
package tz.co.shulebase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class DeviceIdUtil {
    private static String registrationToken;
    private static String uuid;

    public static void load(Context context) {
        DeviceIdUtil.registrationToken = DeviceIdUtil.readToken(context);
        DeviceIdUtil.uuid = DeviceIdUtil.readUUID(context);
        // A null here means no UUID was stored yet or the read failed.
        if(DeviceIdUtil.uuid == null){
            DeviceIdUtil.uuid = UUID.randomUUID().toString();
            DeviceIdUtil.commitUUID(context);
        }
    }

    public static String getUuid(){
        return uuid;
    }

    public static String getRegistrationToken() {
        return DeviceIdUtil.registrationToken;
    }

    public static void setRegistrationToken(String registrationToken) {
        DeviceIdUtil.registrationToken = registrationToken;
    }

    /**
     * Writes only the token; commit() writes synchronously on the calling thread. A null token
     * removes the stored key.
     */
    public static void commit(Context context) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("registrationToken", DeviceIdUtil.registrationToken);
            editor.commit();
        } catch (Exception e) {}
    }

    public static void commitUUID(Context context) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("uuid", DeviceIdUtil.uuid);
            editor.commit();
        } catch (Exception e) {}
    }

    /**
     * Returns null both when the key is absent and when the read throws.
     */
    private static String readToken(Context context) {
        String token = null;

        try {
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            token = defaults.getString("registrationToken", null);
        } catch (Exception ev) {

        }

        return token;
    }

    private static String readUUID(Context context) {
        String token = null;

        try {
            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            token = defaults.getString("uuid", null);
        } catch (Exception ev) {

        }

        return token;
    }

}
