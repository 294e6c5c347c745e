/*
 * Tests installing GPU driver packages from zip files into files/gpu_drivers. pickGpuDriver opens
 * a document picker, and a picked zip is installed on a thread named nl-gpu-driver; the other
 * tests call GpuDrivers.install directly. On success install returns the new folder's name and an
 * empty message, and on failure an empty name and a non-empty message. A package needs meta.json
 * and the library it names. The folder is named from name and driverVersion, or from libraryName
 * when there is no name, and it holds the entries flattened and read-only.
 */
package io.github.galrirel.newland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GpuDriverTest {

    /**
     * Each test gets a fresh activity, and root is not created here; installed() treats a missing
     * folder as empty.
     */
    private final NlActivity activity = Robolectric.buildActivity(NlActivity.class).setup().get();
    private final ContentResolver resolver = activity.getContentResolver();
    private final File root = new File(activity.getFilesDir(), "gpu_drivers");

    /**
     * A package description naming the driver, its version and the library the zip must hold.
     */
    private static final String META =
            "{\"name\": \"Mesa Turnip\", \"driverVersion\": \"24.1\", \"libraryName\": \"vulkan.so\"}";

    /** A zip with these entries: name, content, name, content... */
    private Uri zip(String... entries) throws IOException {
        // The zip is written to the cache directory and handed over as a file: Uri that the
        // content resolver can open.
        File f = File.createTempFile("driver", ".zip", activity.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            // Arguments are taken in pairs, so an odd count would index past the end.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return Uri.fromFile(f);
    }

    private static String[] sorted(File folder) {
        String[] names = folder.list();
        // File.list returns null when the folder does not exist, and that case counts as no
        // entries.
        if (names == null) return new String[0];
        // File.list gives no order, so the names are sorted to compare against fixed arrays.
        Arrays.sort(names);
        return names;
    }

    private String[] installed() { return sorted(root); }

    @Test
    public void picksAndInstallsADriverFlatAndReadOnly() throws Exception {
        activity.pickGpuDriver();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NlActivity.PICK_GPU_DRIVER, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertTrue(Arrays.asList(picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
                .contains("application/zip"));

        Uri uri = zip("meta.json", META, "lib/arm64/vulkan.so", "ELF", "notes.txt", "hi");
        // The result carries the picked zip as its data, as a document picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        // The install runs off the main thread, so each thread named nl-gpu-driver is joined
        // before the asserts; a thread that has already finished is not in the list.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("nl-gpu-driver")) t.join();
        }
        // "Mesa Turnip" and "24.1" become "Mesa_Turnip-24.1": the space turns into an underscore
        // and a hyphen joins the name and the version.
        assertArrayEquals(new String[] { "Mesa_Turnip-24.1" }, installed());
        File folder = new File(root, "Mesa_Turnip-24.1");
        // The lib/arm64/ prefix is dropped, so the library sits beside meta.json.
        assertArrayEquals(new String[] { "meta.json", "notes.txt", "vulkan.so" }, sorted(folder));
        for (File f : folder.listFiles()) {
            // Every installed file must lack write permission for owner, group and others.
            Set<PosixFilePermission> p = Files.getPosixFilePermissions(f.toPath());
            assertFalse(p.contains(PosixFilePermission.OWNER_WRITE)
                    || p.contains(PosixFilePermission.GROUP_WRITE)
                    || p.contains(PosixFilePermission.OTHERS_WRITE));
        }
    }

    @Test
    public void reinstallReplacesAndAnEmptyNameFallsBackToTheLibrary() throws Exception {
        // The first install holds old.txt; the second install replaces the folder wholly, so
        // old.txt is gone.
        GpuDrivers.install(resolver, zip("meta.json", META, "vulkan.so", "1", "old.txt", ""), root);
        String[] r = GpuDrivers.install(resolver, zip("meta.json", META, "vulkan.so", "2"), root);
        assertArrayEquals(new String[] { "Mesa_Turnip-24.1", "" }, r);
        assertArrayEquals(new String[] { "meta.json", "vulkan.so" }, sorted(new File(root, r[0])));

        // Without a name in meta.json, the folder is named after libraryName "libvk.so", and it
        // sits beside the earlier driver.
        r = GpuDrivers.install(resolver,
                zip("meta.json", "{\"libraryName\": \"libvk.so\"}", "libvk.so", ""), root);
        assertArrayEquals(new String[] { "libvk.so", "" }, r);
        assertArrayEquals(new String[] { "Mesa_Turnip-24.1", "libvk.so" }, installed());
    }

    @Test
    public void badPackagesInstallNothing() throws Exception {
        File notZip = new File(activity.getCacheDir(), "not.zip");
        Files.write(notZip.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
        // One file is not a zip, one zip lacks meta.json, one meta.json has no libraryName, and
        // one names a library the zip does not hold.
        Uri[] bad = {
            Uri.fromFile(notZip),
            zip("vulkan.so", "ELF"),
            zip("meta.json", "{\"name\": \"x\"}", "vulkan.so", "ELF"),
            zip("meta.json", META, "other.so", "ELF"),
        };
        for (Uri uri : bad) {
            String[] r = GpuDrivers.install(resolver, uri, root);
            // Each rejection leaves root empty, so no partial folder survives a failed install.
            assertEquals("", r[0]);
            assertFalse(r[1].isEmpty());
            assertArrayEquals(new String[0], installed());
        }
    }

    @Test
    public void aCancelledPickInstallsNothing() {
        activity.pickGpuDriver();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel with no data must start no install, so there are no threads to wait for.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[0], installed());
    }
}
