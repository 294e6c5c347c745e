package io.github.galrirel.newland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A throwaway activity that kills the old Newland process and starts
 * NlActivity over in a fresh task with the given arguments.
 */
public class RelaunchActivity extends Activity {
    /** The Newland process to kill before the new one starts. */
    static final String EXTRA_PID = "io.github.galrirel.newland.PID";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        // Without a pid (-1), nothing is killed.
        if (pid > 0) android.os.Process.killProcess(pid);

        Intent to = new Intent(this, NlActivity.class);
        to.putExtra(NlActivity.EXTRA_ARGS,
                getIntent().getStringArrayExtra(NlActivity.EXTRA_ARGS));
        // CLEAR_TASK puts NlActivity alone in a fresh task.
        to.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(to);
        finish();
        // This process ends too once the start is requested.
        Runtime.getRuntime().exit(0);
    }
}
