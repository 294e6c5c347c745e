/*
 * Tests two jobs that leave the activity by intent. relaunch starts RelaunchActivity in a new task
 * with the arguments. On create, RelaunchActivity kills the process whose pid it was given, starts
 * NlActivity in a cleared new task with the same arguments, finishes, and exits the runtime.
 * relaunchWith blocks that exit so the test JVM survives. openUrl views a URL in a new task, and
 * it starts nothing when no app can handle the URL.
 */
package io.github.galrirel.newland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** The relaunch and open-URL jobs. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

    private final NlActivity activity = Robolectric.buildActivity(NlActivity.class).setup().get();

    /** Builds RelaunchActivity with the intent; its Runtime exit is stopped. */
    @SuppressWarnings("removal")
    private static RelaunchActivity relaunchWith(Intent intent) {
        // The controller is only built here; create runs under the temporary security manager
        // below.
        ActivityController<RelaunchActivity> c =
                Robolectric.buildActivity(RelaunchActivity.class, intent);
        // The previous security manager is put back in finally so later tests are not affected.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every permission is allowed, including putting the old manager back; only exit is
            // refused.
            @Override public void checkPermission(java.security.Permission p) {}
            // A refused exit throws, which unwinds out of create at the point where
            // RelaunchActivity exits.
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        try {
            // A create that returns normally means the exit was never reached.
            c.create();
            fail("RelaunchActivity did not end its process");
        } catch (SecurityException e) {
            // Its Runtime exit.
        } finally {
            System.setSecurityManager(before);
        }
        // The activity is returned so tests can inspect what it started before the exit.
        return c.get();
    }

    @Test
    public void relaunchKillsThisProcessAndStartsOver() {
        // With the pid set to 4321, myPid returns 4321, so the kill checked below is of that pid.
        ShadowProcess.setPid(4321);
        String[] argv = { "--game", "a b" };
        activity.relaunch(argv);
        Intent toRelaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, RelaunchActivity.class),
                toRelaunch.getComponent());
        assertArrayEquals(argv, toRelaunch.getStringArrayExtra(NlActivity.EXTRA_ARGS));
        assertTrue((toRelaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        RelaunchActivity r = relaunchWith(toRelaunch);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent toMain = shadowOf(r).getNextStartedActivity();
        assertEquals(new ComponentName(activity, NlActivity.class), toMain.getComponent());
        assertArrayEquals(argv, toMain.getStringArrayExtra(NlActivity.EXTRA_ARGS));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask ignores any other flags and requires both NEW_TASK and CLEAR_TASK.
        assertEquals(flags, toMain.getFlags() & flags);
        assertTrue(r.isFinishing());
    }

    @Test
    public void relaunchWithoutAPidKillsNothing() {
        // This intent has no pid, only empty arguments, so NlActivity must still be started
        // without any kill.
        Intent intent = new Intent(activity, RelaunchActivity.class)
                .putExtra(NlActivity.EXTRA_ARGS, new String[0]);
        RelaunchActivity r = relaunchWith(intent);
        assertFalse(ShadowProcess.wasKilled(-1));
        assertEquals(new ComponentName(activity, NlActivity.class),
                shadowOf(r).getNextStartedActivity().getComponent());
    }

    @Test
    public void openUrlViewsItInANewTask() {
        String url = "https://example.org/path?q=1";
        activity.openUrl(url);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openUrlWithNoAppToOpenItOnlyLogs() {
        // With checkActivities on, startActivity throws when no activity resolves the intent, so
        // openUrl must handle the throw and nothing is recorded as started.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.openUrl("nl-unknown://x");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
