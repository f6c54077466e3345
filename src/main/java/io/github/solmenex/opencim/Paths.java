/*
 * Works out where the app keeps its files and copies a bundled data tree into internal storage.
 * The content root, and the game and documents directories built on it, use external app storage
 * when it exists and internal storage otherwise, while the data tree and the Steam login file
 * always live in internal storage. installData copies every asset named in data.list into the data
 * directory. It skips the copy when a marker file already holds the current version stamp, and it
 * uses readText to check the marker and deleteTree to clear the old tree.
 */
package io.github.solmenex.opencim;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class Paths {
    private Paths() { }

    // The content root. Prefer the external files dir; fall back to
    // internal storage otherwise.
    static File root(Context ctx) {
        File ext = ctx.getExternalFilesDir(null);
        return ext != null ? ext : ctx.getFilesDir();
    }

    // The game directory under the content root.
    static File game(Context ctx) {
        return new File(root(ctx), "Game");
    }

    /**
     * Documents resolve to the content root itself, not to a subfolder of it.
     */
    static File documents(Context ctx) {
        return root(ctx);
    }

    // versioned data/ tree; always internal
    static File data(Context ctx) {
        return new File(ctx.getFilesDir(), "data");
    }

    /**
     * The login file sits in internal storage even when the content root is external.
     */
    static File steamLogin(Context ctx) {
        return new File(ctx.getFilesDir(), "steam-login.txt");
    }

    // Deploy the packaged data/ mirror into filesDir/data, keyed by the app
    // version so a reinstall/update rewrites it.
    static void installData(Context ctx) throws IOException {
        File dst = data(ctx);
        File marker = new File(dst, ".installed");
        String stamp;
        try {
            // The stamp joins the version code and last update time, for example "12-" plus the
            // timestamp, so an update changes it. If the lookup throws, the stamp is "?", and a
            // stored "?" still matches on the next run.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            stamp = pi.getLongVersionCode() + "-" + pi.lastUpdateTime;
        } catch (Exception e) {
            stamp = "?";
        }
        // readText gives "" on a read error, which never equals a stamp, so an unreadable marker
        // forces a fresh copy.
        if (marker.exists() && stamp.equals(readText(marker))) return;

        // Clearing the tree also removes the old marker, so an install that is cut short leaves no
        // marker and runs again next time.
        deleteTree(dst);
        AssetManager am = ctx.getAssets();
        byte[] buf = new byte[65536];
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                am.open("data.list"), StandardCharsets.UTF_8))) {
            String name;
            // data.list holds one relative asset path per line, and each one is copied from assets
            // under "data/" to the same path under dst.
            while ((name = list.readLine()) != null) {
                if (name.isEmpty()) continue;
                File out = new File(dst, name);
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (InputStream in = am.open("data/" + name);
                     OutputStream os = new FileOutputStream(out)) {
                    int r;
                    while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
                }
            }
        }
        // The marker is written only after every file has copied, so any earlier failure leaves it
        // missing.
        try (OutputStream os = new FileOutputStream(marker)) {
            os.write(stamp.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String readText(File f) {
        try (InputStream in = new FileInputStream(f)) {
            // The buffer is capped at 1 MiB (1 << 20), and a single read may fill only part of it.
            byte[] b = new byte[(int) Math.min(f.length(), 1 << 20)];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Deletes depth-first because a directory must be empty before delete succeeds; any failure is
     * ignored.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
