package io.github.galrirel.newland;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the launcher's part under Robolectric and no more. The arguments come from the
 * newland.args system property, one a line; without it NlActivity gets no ARGS extra.
 * Run: mvn -q test -Dtest=Start -Dnewland.args="$(printf '%s\n' one 'two words')"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String args = System.getProperty("newland.args");
        if (args != null) intent.putExtra(NlActivity.EXTRA_ARGS, args.split("\n"));
        Robolectric.buildActivity(NlActivity.class, intent).setup();
        // The native main entry runs on a thread of its own: let it print before the run ends.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("SDLThread")) t.join();
        }
    }
}
