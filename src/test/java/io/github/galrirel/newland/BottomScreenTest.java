/*
 * Checks that NlActivity shows a Presentation on a second display marked for presentations, passes
 * that screen's surface callbacks and touches through, hides and reshows it across pause and
 * resume or when it is no longer wanted, moves it when its display is removed, and drops its
 * display listener once destroyed. Each test starts from the activity built by the fields below.
 * addScreen registers an external display with Robolectric, and shown() reports which
 * Presentation, if any, is up. Every change is followed by idle() so that work posted to the main
 * looper has run before the asserts.
 */
package io.github.galrirel.newland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BottomScreenTest {

    /**
     * The controller is kept, not just the activity, so tests can drive pause and resume later;
     * setup() has already run create, start and resume.
     */
    private final ActivityController<NlActivity> controller =
            Robolectric.buildActivity(NlActivity.class).setup();
    private final NlActivity activity = controller.get();
    private final DisplayManager displays =
            (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);

    /** A presentation display beside the activity's own. */
    private int addScreen() {
        // The qualifier string sets the new display's size, and TYPE_EXTERNAL keeps it apart from
        // the built-in one.
        int id = ShadowDisplayManager.addDisplay("w320dp-h240dp", Display.TYPE_EXTERNAL);
        // Without FLAG_PRESENTATION the display would not count as a presentation display.
        shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        // Display-added callbacks arrive through the main looper, so they have run by the time the
        // id is returned.
        idle();
        return id;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The showing Presentation, or null. */
    private static Presentation shown() {
        // getLatestDialog can return a dialog that has already been dismissed, hence the isShowing
        // check; the cast relies on the latest dialog being a Presentation.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (Presentation) d : null;
    }

    @Test
    public void showsOnTheSecondScreenAndHandsOnSurfaceAndTouches() {
        int id = addScreen();
        assertTrue(activity.hasBottomDisplay());
        activity.bottomDisplay(true);
        idle();
        Presentation p = shown();
        assertEquals(id, p.getDisplay().getDisplayId());
        // Guards against the presentation landing on the activity's own display.
        assertNotEquals(activity.getWindowManager().getDefaultDisplay().getDisplayId(), id);

        ViewGroup content = p.findViewById(android.R.id.content);
        // Relies on the presentation's content being a single SurfaceView as its first child.
        SurfaceView view = (SurfaceView) content.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The fake holder makes no real surface, so each registered callback is driven by hand
        // through created, changed to 640 by 480, and destroyed; the test fails only if one of
        // them throws.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 0, 640, 480);
            c.surfaceDestroyed(holder);
        }
        // Both reach bottomTouch in the native stand-in, which prints them.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // A true result means the view consumed both the down and the up event.
            assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 6, 0)));
        }
    }

    @Test
    public void followsPauseResumeAndWhatIsWanted() {
        addScreen();
        activity.bottomDisplay(true);
        idle();
        Presentation first = shown();
        // Pausing must hide the presentation, and resuming must show a new Presentation instance
        // rather than the old one again.
        controller.pause();
        assertFalse(first.isShowing());
        controller.resume();
        Presentation again = shown();
        assertNotSame(first, again);
        activity.bottomDisplay(false);
        idle();
        assertFalse(again.isShowing());
    }

    @Test
    public void movesWhenItsDisplayIsRemoved() {
        int one = addScreen();
        activity.bottomDisplay(true);
        idle();
        Presentation p = shown();
        assertEquals(one, p.getDisplay().getDisplayId());
        // addScreen idles too, so the second display's arrival has been processed before the check
        // below.
        int two = addScreen();
        // A showing screen stays where it is.
        assertEquals(one, shown().getDisplay().getDisplayId());
        // Removing the display in use dismisses its presentation and brings one up on the
        // remaining display; removing that one as well leaves nothing showing.
        ShadowDisplayManager.removeDisplay(one);
        idle();
        assertFalse(p.isShowing());
        assertEquals(two, shown().getDisplay().getDisplayId());
        ShadowDisplayManager.removeDisplay(two);
        idle();
        assertNull(shown());
    }

    @Test
    public void withoutASecondScreenThatIsOnNothingShows() {
        assertFalse(activity.hasBottomDisplay());
        int id = addScreen();
        // A presentation display that is switched off does not count as a bottom display, so
        // asking for one shows nothing.
        shadowOf(displays.getDisplay(id)).setState(Display.STATE_OFF);
        assertFalse(activity.hasBottomDisplay());
        activity.bottomDisplay(true);
        idle();
        assertNull(shown());
    }

    @Test
    public void letsGoOfItsDisplayListenerWhenDestroyed() {
        // Reads DisplayManagerGlobal's private listener list by reflection; the same size before
        // and after a second activity's full lifecycle means that activity removed every listener
        // it added.
        List<?> listeners =
                ReflectionHelpers.getField(DisplayManagerGlobal.getInstance(), "mDisplayListeners");
        int before = listeners.size();
        Robolectric.buildActivity(NlActivity.class).setup().pause().stop().destroy();
        assertEquals(before, listeners.size());
    }
}
