/*
 * Test helpers. until steps Robolectric's main looper until a condition holds, and launch uses it
 * to start SetupActivity as the launcher would and wait past its first screen. depot copies the
 * depot folder under the STEAM_STANDIN directory into a target folder, so a test can set up a
 * complete game folder or a folder to pick.
 */
package io.github.solmenex.opencim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Drives the app as its users and its host do. */
final class Screens {
    private Screens() { }

    /** Runs the main looper, its clock included, until the screen reaches a state, for 20 s at most. */
    static void until(BooleanSupplier reached) throws InterruptedException {
        // The 20 s deadline is wall-clock time, not the looper's clock, so it still holds while
        // idleFor keeps moving the shadow clock forward.
        long end = System.currentTimeMillis() + 20000;
        while (!reached.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the screen did not get there in 20 s");
            // Each pass moves the main looper's clock on 150 ms and runs what falls due. The short
            // real sleep then gives background threads time to work before the condition is
            // checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            Thread.sleep(5);
        }
    }

    /** Starts SetupActivity (as the launcher does, when intent is null) and waits for it to unpack. */
    static ActivityController<SetupActivity> launch(Intent intent) throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        // A null intent becomes the package's launch intent, so the activity starts exactly as it
        // would from the home screen.
        if (intent == null) intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class, intent).setup();
        SetupActivity a = c.get();
        // The activity is past unpacking once it has either finished, handing straight on to the
        // game, or replaced its initial body text.
        until(() -> a.isFinishing() || !a.body.getText().toString().equals("Getting ready…"));
        return c;
    }

    /** Copies the stand-in Steam depot, which holds every game file, into a folder. */
    static void depot(File to) throws IOException {
        Path from = new File(System.getenv("STEAM_STANDIN"), "depot").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // The walk lists a directory before its contents, so parent folders exist before
                // their files are copied. Files.copy without options fails if a file already
                // exists at dst.
                Path dst = to.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dst);
                else Files.copy(p, dst);
            }
        }
    }
}
