package io.github.galrirel.newland;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * The second screen: a Presentation on another display that hands its
 * SurfaceView's Surface and touches to the native code.
 * Everything follows NlActivity's lifecycle.
 */
final class BottomDisplay {

    private final Activity activity;
    private final DisplayManager displays;

    /**
     * Listener callbacks and posted want() calls run on this handler, so wanted, resumed and
     * screen are only changed on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final DisplayManager.DisplayListener listener;

    /** Newland last asked for a second screen. */
    private boolean wanted;

    /** The activity is in the foreground. */
    private boolean resumed = true;

    /** The live screen, if one is showing. */
    private Screen screen;

    BottomDisplay(Activity activity) {
        this.activity = activity;
        displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        listener = new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int id) { update(); }
            @Override public void onDisplayChanged(int id) {
                // A showing screen is left as it is.
                if (screen == null) update();
            }
            @Override public void onDisplayRemoved(int id) {
                // The dying display's screen is dropped first, so the update() that follows can
                // put a new screen on another display.
                if (screen != null && screen.getDisplay().getDisplayId() == id) hide();
                update();
            }
        };
        displays.registerDisplayListener(listener, ui);
    }

    /** Newland has asked for a bottom display (true) or finished with it. */
    void want(boolean want) {
        // Native code may call this from any thread; the post moves the change onto the main
        // thread.
        ui.post(() -> { wanted = want; update(); });
    }

    void onResume() { resumed = true; update(); }

    /**
     * wanted is kept, so the next onResume() brings the screen back.
     */
    void onPause() { resumed = false; hide(); }

    /** The listener goes with the activity, so a dead activity is not kept alive. */
    void onDestroy() { displays.unregisterDisplayListener(listener); }

    /** Is there a screen Newland could draw on right now? */
    boolean available() { return pick() != null; }

    /** The screen to draw on, if the device has one other than the activity's. */
    private Display pick() {
        Display own = activity.getWindowManager().getDefaultDisplay();
        for (Display d : displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            // A Presentation on the activity's own display would cover the activity.
            if (d.getDisplayId() == own.getDisplayId()) continue;
            if (d.getState() == Display.STATE_OFF) continue;
            return d;
        }
        return null;
    }

    /** Bring the screen in line with what is wanted and where. */
    private void update() {
        if (!wanted || !resumed || activity.isFinishing()) {
            hide();
            return;
        }
        // Only one screen at a time, and a showing screen is never moved to a newly added display.
        if (screen != null) return;
        Display display = pick();
        if (display == null) return;
        Screen s = new Screen(activity, display);
        try {
            s.show();
        } catch (WindowManager.InvalidDisplayException e) {
            // The screen left between the listing and the show.
            System.err.println("nl: the bottom screen's display "
                    + display.getDisplayId() + ": " + e);
            // screen stays null, so the next display event tries again.
            return;
        }
        screen = s;
        System.err.println("nl: the bottom screen on display " + display.getDisplayId()
                           + " (" + display.getName() + ")");
    }

    private void hide() {
        Screen s = screen;
        if (s == null) return;
        // Cleared before dismiss(), so a repeated hide() finds nothing to do.
        screen = null;
        s.dismiss();
    }

    // The surface and its size, or null and zeros when it is gone.
    static native void bottomSurface(Surface s, int width, int height);

    // action is 1 while touching, 0 when the touch ends.
    static native void bottomTouch(int action, float x, float y);

    /** The Presentation that owns the screen. */
    private static final class Screen extends Presentation {

        Screen(Context ctx, Display display) {
            super(ctx, display);
        }

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // NOT_FOCUSABLE keeps key input on the activity's window while touches still reach
            // this view; KEEP_SCREEN_ON stops the second display from sleeping.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                               | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            SurfaceView view = new SurfaceView(getContext());
            view.setBackgroundColor(Color.TRANSPARENT);
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // surfaceChanged follows with the final size.
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
                    // Called again on every size change, so the native side may get the same
                    // Surface with a new size.
                    bottomSurface(holder.getSurface(), w, h);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Sent while the Surface is still valid, so the native side can stop drawing
                    // before it is released.
                    bottomSurface(null, 0, 0);
                }
            });
            view.setOnTouchListener((v, e) -> {
                // Only the first pointer's position is reported; other pointers and their down and
                // up actions are ignored.
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        bottomTouch(1, e.getX(), e.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        bottomTouch(0, e.getX(), e.getY());
                        break;
                }
                // Every event is consumed, so the view keeps getting the gesture after
                // ACTION_DOWN.
                return true;
            });
            setContentView(view);
        }
    }
}
