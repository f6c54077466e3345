/*
 * Starts the native engine on a worker thread, passing the app's game, data and documents folders
 * as absolute paths, then logs the engine's exit code and finishes the activity on the UI thread
 * once the engine returns.
 */
package io.github.solmenex.opencim;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

// The activity the game runs in: the native engine in libmain.so owns it until its main returns.
public class GameActivity extends Activity {
    static { System.loadLibrary("main"); }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The three paths are resolved on the UI thread before the thread starts, and the lambda
        // captures them as plain strings.
        String game = Paths.game(this).getAbsolutePath();
        String data = Paths.data(this).getAbsolutePath();
        String documents = Paths.documents(this).getAbsolutePath();
        // The engine blocks until the game quits, so it gets a thread of its own.
        new Thread(() -> {
            int rc = nMain(game, data, documents);
            Log.i("OpenCiM", "engine exited with " + rc);
            runOnUiThread(this::finish);
        }).start();
    }

    static native int nMain(String gameDir, String dataDir, String documentsDir);
}
