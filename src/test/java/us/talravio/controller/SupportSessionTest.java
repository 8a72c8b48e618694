/*
 * Runs a whole support session: connect with a code, wait while the tunnel process reports
 * awaiting approval and then online, check the notification and both screens, and end the session
 * from the support dialog. Static SupportManager state is reset before and after through
 * SupportStatusTest.resetSupport. The tunnel runs off the test thread, so states are waited for by
 * polling, while screen refreshes are reached by advancing the main looper.
 */
package us.talravio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.support.SupportDetailsView;
import app.support.SupportManager;
import logging.Logger;
import us.talravio.android.SupportActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() throws Exception {
        SupportStatusTest.resetSupport();
    }

    @Test
    public void connectShowsApprovalThenOnlineAndEndSessionStopsIt() throws Exception {
        // Points the app's native library folder at the test executables so that connect finds a
        // tunnel program.
        Host.install(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards whatever the main screen started on its own, so later reads see only the
        // support button's intent.
        shadowOf(main).getNextStartedActivity();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // A code of sixteen uppercase hex characters passes the code check.
        assertTrue(SupportManager.instance.controlSession(app, "connect", "0123456789ABCDEF").getBoolean("success"));

        JSONObject status = awaitState("awaiting_approval");
        Process tunnel = SupportManager.process;
        assertTrue(tunnel.isAlive());
        String supportId = SupportManager.instance.getSupportId(app);
        assertEquals(supportId, status.getString("supportId"));
        String code = status.getString("approvalCode");
        assertFalse(code.isEmpty());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification 12 stays up for the session and is removed when the session ends.
        assertNotNull(shadowOf(notifications).getNotification(12));

        // The main screen's panel and the open support screen's dialog show the details.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, main.supportButton.getVisibility());
        assertShows((SupportDetailsView) main.supportButton.valueView, supportId, code, status.getString("message"));
        assertShows(support.sessionView, supportId, code, status.getString("message"));
        // Child 1 of the support button opens the support screen; its intent is kept to rebuild
        // that screen below.
        main.supportButton.getChildAt(1).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), opened.getComponent().getClassName());

        status = awaitState("online");
        assertTrue(status.getBoolean("connected"));
        assertTrue(Files.readString(Logger.logFile.toPath()).contains("support: support " + supportId + " awaiting approval"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, support.sessionView.approvalRow.getVisibility());
        assertEquals(status.getString("message"), support.sessionView.messageView.getText().toString());

        // Close and Back only close the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(support.isFinishing());
        support = Robolectric.buildActivity(SupportActivity.class, opened).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(support.isFinishing());
        assertTrue(tunnel.isAlive());
        assertEquals("online", SupportManager.instance.getStatus(app).getString("state"));

        // End Session stops the tunnel and resets the status.
        support = Robolectric.buildActivity(SupportActivity.class, opened).setup().get();
        // The positive button is End Session; drain waits for the queued disconnect before the
        // exit code 0 and the cleared process are checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(support.isFinishing());
        SupportStatusTest.drain();
        assertEquals(0, tunnel.exitValue());
        assertNull(SupportManager.process);
        assertEquals("disconnected", SupportManager.instance.getStatus(app).getString("state"));
        assertNull(shadowOf(notifications).getNotification(12));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, main.supportButton.getVisibility());
    }

    /**
     * Polls every 50 ms for up to 10 s; on timeout the assertion fails and shows the last state
     * seen.
     */
    private JSONObject awaitState(String state) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        JSONObject status = SupportManager.instance.getStatus(app);
        while (!state.equals(status.getString("state")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            status = SupportManager.instance.getStatus(app);
        }
        assertEquals(state, status.getString("state"));
        return status;
    }

    /**
     * Checks the support ID, the approval code with its row visible, and the message text.
     */
    private static void assertShows(SupportDetailsView view, String supportId, String code, String message) {
        assertEquals(supportId, ((TextView) view.supportIdRow.valueView).getText().toString());
        assertEquals(code, ((TextView) view.approvalRow.valueView).getText().toString());
        assertEquals(View.VISIBLE, view.approvalRow.getVisibility());
        assertEquals(message, view.messageView.getText().toString());
    }
}
