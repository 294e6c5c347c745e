/*
 * Unpacks a zip driver package, read through a ContentResolver, into one fixed staging folder
 * under root, then checks its meta.json and the library it names and renames the staging folder to
 * a name built from the driver's name and version. install is the only entry point; folderName,
 * readText and deleteTree are its helpers. Each failure path deletes the staging folder and
 * returns an empty folder with a message for the user; success returns the folder with an empty
 * error.
 */
package io.github.galrirel.newland;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installing a GPU driver package (.zip) into the app's own storage.
 * The picked file is read through the content resolver.
 */
final class GpuDrivers {

    /** The most a package may unpack to. */
    private static final long MAX_BYTES = 512L * 1024 * 1024;

    private GpuDrivers() {}

    /**
     * Install the package into root/<name>/.
     * Returns {folder, error}; on success error is empty.
     */
    static String[] install(ContentResolver resolver, Uri source, File root) {
        // Cleared first, so files left by an interrupted install never end up in this package.
        File staging = new File(root, ".installing");
        deleteTree(staging);
        if (!staging.mkdirs()) {
            return new String[] { "",
                    "Could not make a folder for the driver in the app's storage." };
        }
        try (InputStream in = resolver.openInputStream(source);
             ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry entry;
            long total = 0;
            // One buffer serves every entry.
            byte[] buf = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                // A directory entry carries no data; the files under it come as entries of their
                // own.
                if (entry.isDirectory()) continue;
                // One flat folder per package: whatever paths the zip
                // carries, only the file names are kept.
                String name = new File(entry.getName()).getName();
                // Names that start with a dot are dropped, which covers "." and ".." as well as
                // hidden files.
                if (name.isEmpty() || name.startsWith(".")) continue;
                // Two entries with the same file name in different folders land on one file, and
                // the later one wins.
                try (OutputStream out = new FileOutputStream(new File(staging, name))) {
                    int n;
                    // read returns -1 at the end of the current entry, not of the whole zip.
                    while ((n = zip.read(buf)) > 0) {
                        // total runs across all entries, so the limit is for the package: entries
                        // of 300 MB and 250 MB fail partway through the second.
                        total += n;
                        if (total > MAX_BYTES)
                            throw new IOException("over 512 MB unpacked");
                        out.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // An unreadable source, a denied permission and an entry name the zip stream cannot
            // decode all end here.
            deleteTree(staging);
            return new String[] { "",
                    "That file could not be read as a .zip (" + e.getMessage() + ")." };
        }

        // meta.json names the driver and its library.
        String name, version, library;
        try {
            // A missing meta.json throws FileNotFoundException, an IOException, so it gets the
            // same message as bad JSON.
            JSONObject meta = new JSONObject(readText(new File(staging, "meta.json")));
            // optString gives "" for an absent key, so missing fields show up as empty strings,
            // not as errors.
            name = meta.optString("name").trim();
            version = meta.optString("driverVersion").trim();
            library = meta.optString("libraryName").trim();
        } catch (IOException | JSONException e) {
            deleteTree(staging);
            return new String[] { "",
                    "That .zip has no readable meta.json: it is not a driver package made for emulators." };
        }
        // The named library has to be in the package itself.
        if (library.isEmpty() || library.contains("/")
                || !new File(staging, library).isFile()) {
            deleteTree(staging);
            return new String[] { "",
                    "That driver package has no driver library ("
                    + (library.isEmpty() ? "its meta.json names none" : library + " is not in it")
                    + ")." };
        }
        // With name "Turnip" and version "24.1" this gives "Turnip-24.1"; with no name the
        // library's file name is used and the version is dropped.
        if (name.isEmpty()) name = library;
        else if (!version.isEmpty()) name = name + "-" + version;

        String folder = folderName(name);
        File dest = new File(root, folder);
        // An earlier install with the same folder name is removed before the rename, and stays
        // removed if the rename fails.
        deleteTree(dest);
        if (!staging.renameTo(dest)) {
            deleteTree(staging);
            return new String[] { "",
                    "Could not put the driver in place in the app's storage." };
        }
        // Leave the installed files read-only.
        File[] kept = dest.listFiles();
        if (kept != null) {
            // Clears the write permission for owner and others alike; failures are ignored.
            for (File f : kept) f.setWritable(false, false);
        }
        return new String[] { folder, "" };
    }

    /** A folder name from the driver's name: filesystem- and shell-safe. */
    private static String folderName(String name) {
        // Letters, digits, '.', '-' and '_' pass through and anything else becomes '_', so "Mesa
        // Turnip 24.1" gives "Mesa_Turnip_24.1"; the output stops at 64 characters.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length() && out.length() < 64; i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        while (out.length() > 0 && out.charAt(0) == '.') out.deleteCharAt(0);
        // Leading dots are gone by here, so ".." or an empty name comes out as "driver" and the
        // result is never empty.
        return out.length() > 0 ? out.toString() : "driver";
    }

    /**
     * Reads at most 1 MiB and decodes it as UTF-8; a longer file is cut off, and the JSON parse
     * then usually fails.
     */
    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) Math.min(file.length(), 1 << 20)];
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        }
    }

    /**
     * Children go first so each directory is empty when it is deleted; a plain file or a missing
     * path works too, and failed deletes are ignored.
     */
    private static void deleteTree(File file) {
        File[] kids = file.listFiles();
        if (kids != null) {
            for (File k : kids) deleteTree(k);
        }
        file.delete();
    }
}
