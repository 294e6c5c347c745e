/*
 * Launches NlActivity the way a launcher does and checks that getArguments returns the EXTRA_ARGS
 * string array, or an empty array when the extra is absent. It also checks that the app name is
 * Newland and that the window keeps the screen on.
 */
package io.github.galrirel.newland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static NlActivity launch(Intent intent) {
        ActivityController<NlActivity> c = Robolectric.buildActivity(NlActivity.class, intent);
        return c.setup().get();
    }

    @Test
    public void argumentsFromTheExtraOrNone() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String[] args = { "-v", "two words" };
        NlActivity a = launch(new Intent(intent).putExtra(NlActivity.EXTRA_ARGS, args));
        assertArrayEquals(args, a.getArguments());
        assertEquals("Newland", a.getString(R.string.app_name));
        // FLAG_KEEP_SCREEN_ON must be set on the window's attributes after setup.
        assertNotEquals(0, a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without the extra the result is an empty array, not null.
        assertArrayEquals(new String[0], launch(intent).getArguments());
    }
}
