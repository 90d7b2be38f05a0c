/*
 * Robolectric tests of the launch screen and login. With no stored user, both login buttons show
 * and the app's own button hands off to Facebook's login activity. A stored user goes straight to
 * the main menu. A full login through the test game server stores the user, and a refused login
 * keeps the launch screen.
 */
package com.brasato.drafti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;
import standin.Host;
import tz.co.shulebase.util.SessionUtil;

/** Jobs 1 and 2: the launch screen, and logging in through the Login service. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void closeTheApp() {
        Host.closeAll();
    }


    @Test
    public void withNoUserTheLoginButtonsShowAndTheAppsButtonClicksFacebooks() {
        Host.startFacebook();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        LoginButton facebook = activity.findViewById(R.id.fb_login_button);
        View login = activity.findViewById(R.id.login_button);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        assertEquals(View.VISIBLE, login.getVisibility());

        login.performClick();
        // The app's button starts Facebook's activity for a result, so the intent is read from the
        // for-result queue.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", started.getComponent().getClassName());
    }

    @Test
    public void aStoredUserGoesStraightToTheMainMenu() throws Exception {
        Host.startFacebook();
        // A user JSON under "user" in the default preferences is enough for the launch screen to
        // skip logging in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user", new JSONObject().put("id", 1).put("fbId", "1").put("secret", "s").toString()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(MainMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The launch screen finishes itself on the way to the menu.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOkLoginStoresTheUserAndOpensTheMainMenu() throws Exception {
        String fbId = Players.newFbId();
        Activity screen = Players.logIn(fbId, "Asha");

        assertTrue(screen instanceof MainMenu);
        // The stored user keeps the Facebook id used to log in and a secret from the server.
        JSONObject stored = new JSONObject(PreferenceManager.getDefaultSharedPreferences(screen).getString("user", null));
        assertEquals(fbId, stored.getString("fbId"));
        assertNotNull(stored.getString("secret"));
    }

    @Test
    public void aRefusedLoginLeavesTheLaunchScreen() throws Exception {
        Host.startFacebook();
        String fbId = Players.newFbId();
        // The id is signed in once, then the server's record for it gets a different token, and
        // the test expects the app's Login to be refused.
        Host.signIn(GameServer.get(), fbId, "Baraka");
        GameServer.get().addFacebookUser(fbId, "Baraka", "another token");
        Activity screen = Host.launch(MainActivity.class, null);

        assertTrue(screen instanceof MainActivity);
        // Exactly one Login request for this id, so a refusal is not retried, and no user is kept.
        assertEquals(1, GameServer.get().requests("Login").stream().filter(r -> fbId.equals(r.optString("fbId"))).count());
        assertEquals(null, SessionUtil.getUser());
    }
}
