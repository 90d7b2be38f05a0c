/*
 * Stand-in for the phone that hosts the app: it runs the app under Robolectric against the
 * stand-in server (GameServer), does the host's part and no more (starts FacebookInitProvider,
 * follows the activities that the app starts) and, given a Facebook user id (-Dfb.id, name
 * -Dfb.name), plays the sign-in's part by setting the SDK's current AccessToken and Profile.
 * It prints the screen it reaches. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brasato.drafti.MainActivity;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.internal.FacebookInitProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Host {

    @Test
    public void start() throws Exception {
        GameServer server = GameServer.get();
        startFacebook();
        String fbId = System.getProperty("fb.id", "");
        if (!fbId.isEmpty()) {
            signIn(server, fbId, System.getProperty("fb.name", "Player " + fbId));
        }
        Activity screen = launch(MainActivity.class, null);
        if (!fbId.isEmpty()) {
            final int userId = server.user(fbId) == null ? -1 : server.user(fbId).getInt("id");
            waitFor(() -> server.isConnected(userId), 10000);
            System.out.println("Connected to the game's socket: " + server.isConnected(userId));
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.print(screenText(screen));
    }

    /**
     * The part of the manifest merger and the phone: Facebook's SDK is initialised by its provider.
     * Like a new process, it starts with no one signed in (statics outlive a test here). As installing
     * does, the INTERNET permission that the manifest asks for is granted.
     */
    public static void startFacebook() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.brasato.drafti.FacebookInitProvider");
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** Plays Facebook's sign-in: a token that the stand-in server will accept, and a profile. */
    public static void signIn(GameServer server, String fbId, String name) {
        String token = "token-" + fbId;
        server.addFacebookUser(fbId, name, token);
        AccessToken.setCurrentAccessToken(new AccessToken(token, "1000000000000000", fbId,
                Arrays.asList("user_friends"), null, null, null, null, null));
        Profile.setCurrentProfile(new Profile(fbId, name, "", "", name, null));
    }

    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Starts an activity as the phone would, then follows the activities that it starts. */
    public static Activity launch(Class<? extends Activity> type, Intent intent) {
        return follow(start(type, intent));
    }

    private static Activity start(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Turns the phone: the activity is destroyed and made again from its saved state. */
    public static Activity recreate(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                return controller.recreate().get();
            }
        }
        throw new IllegalArgumentException("not started here: " + activity);
    }

    /** Closes every activity started here, newest first, as leaving the app does. */
    public static void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        started.clear();
    }

    /** Runs the app until no new activity is started for a while; returns the one in front. */
    public static Activity follow(Activity activity) {
        long quietUntil = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < quietUntil) {
            idle(0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = start(next);
                quietUntil = System.currentTimeMillis() + 1500;
            } else {
                sleep(20);
            }
        }
        return activity;
    }

    /** Starts the activity that an Intent names. */
    public static Activity start(Intent intent) {
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run what is due, after moving its clock on by millis. */
    public static void idle(long millis) {
        if (millis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for real time up to millis. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle(0);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The visible texts and buttons of an activity, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        appendText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void appendText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
