/*
 * Robolectric tests that exercise utility helpers from tz.co.shulebase.util one at a time. They
 * cover a keyed hand-off whose typed reads remove the value, a delayed task runner across shut
 * down and restart, and text lookups for display names. They also cover a remote call that reports
 * through success or error callbacks against the test game server.
 */
package com.brasato.drafti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;
import standin.Host;
import tz.co.shulebase.util.CachedRemoteServiceCall;
import tz.co.shulebase.util.Msg;
import tz.co.shulebase.util.SchoolUtil;
import tz.co.shulebase.util.TaskManager;
import tz.co.shulebase.util.TransParam;
import tz.co.shulebase.util.WebServiceResponseRunnable;

/** Job 19: the helpers of tz.co.shulebase.util that the app does not call yet. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void transParamHandsAValueOnOnceAndTypesIt() throws Exception {
        JSONObject value = new JSONObject().put("a", 1);
        TransParam.set("json", value);
        // Reading as JSON returns the very object stored and removes it, so the plain read after
        // it finds nothing.
        assertEquals(value, TransParam.getJSONAndClear("json"));
        assertNull(TransParam.getAndClear("json"));

        TransParam.set("text", "plain");
        // A plain string is not parsed into JSON here: the JSON read gives null for it.
        assertNull(TransParam.getJSONAndClear("text"));
        TransParam.set("flag", "true");
        // The boolean read turns the text "true" into Boolean.TRUE.
        assertEquals(Boolean.TRUE, TransParam.getBooleanAndClear("flag"));
        TransParam.set("number", 7);
        // The string read turns the number 7 into "7" and clears the key, so the next read is
        // null.
        assertEquals("7", TransParam.getStringAndClear("number"));
        assertNull(TransParam.getStringAndClear("number"));
    }

    @Test
    public void taskManagerRunsATaskAfterItsDelayAndAgainAfterAShutDown() throws Exception {
        // Three tasks are registered but the latch needs only two counts, so the test passes
        // whether or not the task registered between shutDown and restart runs, as long as two run
        // within five seconds.
        CountDownLatch ran = new CountDownLatch(2);
        TaskManager.registerNewTask(ran::countDown, 10, TimeUnit.MILLISECONDS);
        TaskManager.shutDown();
        TaskManager.registerNewTask(ran::countDown, 10, TimeUnit.MILLISECONDS);
        TaskManager.restart();
        TaskManager.registerNewTask(ran::countDown, 10, TimeUnit.MILLISECONDS);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void msgAndSchoolUtilNameThingsForPeople() {
        assertEquals("BBC News", Msg.getNewsSourceName("feeds.bbci.co.uk"));
        assertEquals("example.org", Msg.getNewsSourceName("example.org"));
        // The error code is expected back as it was given.
        assertEquals("E12", Msg.getErrorMessage("E12"));
        // The type lookup matches "secondaryschool" in lower case, gives null for a type with no
        // plural, and maps null to null.
        assertEquals("Secondary School", SchoolUtil.getFriendlyTypeSingular("secondaryschool"));
        assertEquals("Pre Schools", SchoolUtil.getFriendlyTypePlural("PreSchool"));
        assertNull(SchoolUtil.getFriendlyTypePlural("University"));
        assertEquals("Catholic Seminary", SchoolUtil.getFriendlySchoolType("Catholic Sem"));
        assertEquals("Government", SchoolUtil.getFriendlySchoolType("GOVT"));
        assertNull(SchoolUtil.getFriendlySchoolType(null));
    }

    @Test
    public void cachedRemoteServiceCallAnswersOnSuccessOrOnError() throws Exception {
        GameServer server = GameServer.get();
        // Slot 0 belongs to the first call and slot 1 to the second; n copies the loop index so
        // each anonymous callback writes only to its own slot.
        final JSONObject[] answers = new JSONObject[2];
        final boolean[] errors = new boolean[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            CachedRemoteServiceCall call = new CachedRemoteServiceCall();
            call.onSuccess = new WebServiceResponseRunnable() {
                @Override
                public void run() {
                    answers[n] = data;
                }
            };
            call.onError = new WebServiceResponseRunnable() {
                @Override
                public void run() {
                    errors[n] = true;
                }
            };
            if (i == 0) {
                // Service name first, then the payload.
                call.execute("GetFriends", new JSONObject().put("secret", "siri ya Zoë"));
            } else {
                // Payload first, then the name: the test expects this order to end in onError and
                // leave no answer.
                call.execute(new JSONObject(), "GetFriends");
            }
        }
        // Polls up to five seconds until both outcomes have arrived.
        assertTrue(Host.waitFor(() -> answers[0] != null && errors[1], 5000));
        // A "denied" status from the server still arrives through onSuccess, not onError.
        assertEquals("denied", answers[0].getString("status"));
        // The payload's non-ASCII secret must reach the server unchanged.
        assertTrue(server.requests("GetFriends").stream().anyMatch(r -> "siri ya Zoë".equals(r.optString("secret"))));
        assertFalse(errors[0]);
        assertNull(answers[1]);
    }
}
