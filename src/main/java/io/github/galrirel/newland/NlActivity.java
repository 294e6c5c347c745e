/*
 * Runs Newland's native code through SDL, passing the launch intent's string array to SDL_main,
 * and offers public methods the native side calls. Lifecycle callbacks are forwarded to
 * BottomDisplay. A driver install runs pickGpuDriver, the system picker, onActivityResult and then
 * GpuDrivers.install on a worker thread, and ends in the native gpuDriverInstalled. relaunch hands
 * the arguments and this process's pid to RelaunchActivity, and httpRequest does one blocking
 * request with bodies passed as file paths.
 */
package io.github.galrirel.newland;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.libsdl.app.SDLActivity;

/**
 * The main activity.  getArguments() hands the intent's arguments to
 * SDL_main.  On top of that the activity handles the bottom screen (see
 * BottomDisplay), driver installs, relaunches, URLs and HTTP requests
 * for the native code.
 */
public class NlActivity extends SDLActivity {
    /**
     * RelaunchActivity copies this extra into the new launch, so the arguments survive a relaunch.
     */
    static final String EXTRA_ARGS = "io.github.galrirel.newland.ARGS";

    /** Request code of the driver picker. */
    static final int PICK_GPU_DRIVER = 1;

    private BottomDisplay bottom;

    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected String[] getArguments() {
        Intent intent = getIntent();
        String[] args = intent != null ? intent.getStringArrayExtra(EXTRA_ARGS) : null;
        // A missing intent or extra gives an empty array, never null.
        return args != null ? args : new String[0];
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onPause(), onResume() and onDestroy() rely on this having been set here.
        bottom = new BottomDisplay(this);
    }

    @Override
    protected void onPause() {
        bottom.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bottom.onResume();
    }

    @Override
    protected void onDestroy() {
        bottom.onDestroy();
        super.onDestroy();
    }

    // Called from native code.

    public void bottomDisplay(boolean want) {
        // Safe to call from any thread in the sense that BottomDisplay.want posts the change to
        // the main looper.
        bottom.want(want);
    }

    public boolean hasBottomDisplay() {
        // Unlike want, this runs pick on the caller's thread.
        return bottom.available();
    }

    /**
     * Let the user pick a driver package through the storage access
     * framework; onActivityResult installs it.
     */
    public void pickGpuDriver() {
        // The picker is started on the UI thread whatever thread the native side calls from.
        runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[] { "application/zip", "application/x-zip-compressed",
                                   "application/x-zip", "application/octet-stream" });
            try {
                startActivityForResult(intent, PICK_GPU_DRIVER);
            } catch (ActivityNotFoundException e) {
                // Like a cancel or a finished install, this outcome reaches the native side
                // through gpuDriverInstalled.
                gpuDriverInstalled("",
                        "This device has no file picker to choose the driver package with.");
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Other request codes belong to SDLActivity.
        if (request != PICK_GPU_DRIVER) {
            super.onActivityResult(request, result, data);
            return;
        }
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            // Both empty means cancelled: install never returns that pair, since its failures
            // carry a message and its folder is never empty.
            gpuDriverInstalled("", "");
            return;
        }
        File root = new File(getFilesDir(), "gpu_drivers");
        // Unpacking up to 512 MB stays off the UI thread, and gpuDriverInstalled is then called
        // from this worker thread.
        new Thread(() -> {
            String[] r = GpuDrivers.install(getContentResolver(), uri, root);
            gpuDriverInstalled(r[0], r[1]);
        }, "nl-gpu-driver").start();
    }

    /** Reports an install's folder and error to the native side. */
    static native void gpuDriverInstalled(String folder, String error);

    /**
     * Start Newland over with these arguments: RelaunchActivity kills
     * this process and launches a fresh one.
     */
    public void relaunch(String[] argv) {
        Intent intent = new Intent(this, RelaunchActivity.class);
        intent.putExtra(EXTRA_ARGS, argv);
        // RelaunchActivity kills this pid before it starts NlActivity again.
        intent.putExtra(RelaunchActivity.EXTRA_PID, android.os.Process.myPid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** Open a URL in whatever app the device answers with. */
    public void openUrl(String url) {
        try {
            // Uri.parse does not check the URL; one that no app handles throws
            // ActivityNotFoundException and is only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            System.err.println("nl: no app opens " + url);
        }
    }

    /**
     * One HTTP request, bodies through files.  Returns the status code,
     * or -1 on failure.
     */
    public int httpRequest(String method, String url, String headers,
                           String requestBody, String responseBody) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(20_000);
            conn.setReadTimeout(120_000);
            // headers holds one "Name: value" per line; a line without a colon after its first
            // character is skipped, and trim also strips a trailing '\r', so CRLF lines work. An
            // empty string yields one empty line and sets nothing.
            for (String line : headers.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    conn.setRequestProperty(line.substring(0, colon).trim(),
                                            line.substring(colon + 1).trim());
            }
            // requestBody and responseBody are file paths; an empty requestBody sends no body.
            if (!requestBody.isEmpty()) {
                File body = new File(requestBody);
                conn.setDoOutput(true);
                // The length is taken from the file before it is read, so the file must not change
                // during the upload.
                conn.setFixedLengthStreamingMode(body.length());
                try (InputStream in = new FileInputStream(body);
                     OutputStream out = conn.getOutputStream()) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
            int code = conn.getResponseCode();
            // Codes from 400 up are read from the error stream, which can be null; the response
            // file is still created, and left empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            try (OutputStream out = new FileOutputStream(responseBody)) {
                if (in != null) {
                    try (InputStream src = in) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = src.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
            }
            return code;
        } catch (IOException | RuntimeException e) {
            System.err.println("nl: " + method + " " + url + ": " + e);
            return -1;
        } finally {
            // Runs on every path, including after a failure partway through.
            if (conn != null) conn.disconnect();
        }
    }
}
