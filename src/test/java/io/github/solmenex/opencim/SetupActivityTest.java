/*
 * Robolectric tests of the setup screen without Steam. They cover unpacking the bundled data once
 * per installed version, going straight to GameActivity when the game folder is complete, running
 * the engine, and copying the game from a folder picked through TreeProvider. Every test starts
 * with no Steam session and uses Screens to launch the activity and wait for it. pick answers the
 * folder picker's request with the tree URI, so the copy runs as it would on a device.
 */
package io.github.solmenex.opencim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noSession() {
        // The session handle is static, so it outlives activities and tests. Zero means there is
        // no session.
        SetupActivity.steam = 0;
    }

    @Test
    public void launchWithoutGameUnpacksDataOnceAVersionAndOffersTheGame() throws Exception {
        SetupActivity a = Screens.launch(null).get();
        assertEquals("Get Cities in Motion", a.heading.getText().toString());
        assertEquals(View.GONE, a.playButton.getVisibility());
        File file = new File(Paths.data(app), "README.txt");
        assertTrue(file.isFile());
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        File marker = new File(Paths.data(app), ".installed");
        // The marker joins the version code and the last update time with a dash. For example,
        // version 7 updated at time 1000 gives "7-1000", so a change to either one means the data
        // is unpacked again.
        assertEquals(pi.getLongVersionCode() + "-" + pi.lastUpdateTime, Paths.readText(marker));

        // The marker is unchanged, so installData must leave an edited file alone.
        Files.writeString(file.toPath(), "changed");
        Paths.installData(app);
        assertEquals("changed", Paths.readText(file));
        // Adding 1000 to lastUpdateTime mimics an update that keeps the same version code. The
        // next installData must overwrite the edited file and rewrite the marker with the new
        // time.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime += 1000;
        Paths.installData(app);
        assertFalse(Paths.readText(file).equals("changed"));
        assertEquals(pi.getLongVersionCode() + "-" + (pi.lastUpdateTime + 1000), Paths.readText(marker));
    }

    @Test
    public void completeGamePlaysAtOnceUnlessLaunchedToManage() throws Exception {
        Screens.depot(Paths.game(app));
        SetupActivity a = Screens.launch(null).get();
        assertTrue(a.isFinishing());
        // With a complete game folder, a launch from the launcher starts GameActivity and closes
        // the setup screen.
        assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The manage extra must open the manage screen whether it is passed as a boolean or as the
        // string "true".
        for (Intent intent : new Intent[] { new Intent(app, SetupActivity.class).putExtra("manage", true),
                new Intent(app, SetupActivity.class).putExtra("manage", "true") }) {
            SetupActivity m = Screens.launch(intent).get();
            assertFalse(m.isFinishing());
            assertEquals("Cities in Motion is installed", m.heading.getText().toString());
            assertEquals(View.VISIBLE, m.playButton.getVisibility());
        }
    }

    @Test
    public void playRunsTheEngineOnTheAppsFoldersAndFinishes() throws Exception {
        Screens.depot(Paths.game(app));
        GameActivity g = Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class)).setup().get();
        Screens.until(g::isFinishing);
        // The engine's exit code can only be seen in the log line that GameActivity writes after
        // the engine returns.
        assertTrue(ShadowLog.getLogsForTag("OpenCiM").stream().anyMatch(l -> l.msg.equals("engine exited with 0")));
    }

    @Test
    public void copiesTheGameFromAPickedFolderAndRefusesAnIncompleteOne() throws Exception {
        File picked = tmp.newFolder();
        Screens.depot(picked);
        Uri tree = TreeProvider.register(picked);
        SetupActivity a = Screens.launch(null).get();

        pick(a, tree);
        assertEquals("Cities in Motion is ready", a.heading.getText().toString());
        assertEquals(View.VISIBLE, a.playDone.getVisibility());
        // An empty result from nCheckGame is taken to mean the copied game folder is complete.
        assertEquals("", SteamBridge.nCheckGame(Paths.game(app).getAbsolutePath()));

        // The copied game is removed so the second pick starts from nothing, and one file is
        // deleted from the source so the copy must be refused.
        Paths.deleteTree(Paths.game(app));
        assertTrue(new File(picked, "maps/city.map").delete());
        pick(a, tree);
        assertEquals("That did not work", a.heading.getText().toString());
        assertEquals("Missing maps/city.map.", a.statusText.getText().toString());
    }

    /** Chooses the folder, answering the picker's request with the tree, and waits for the copy. */
    private static void pick(SetupActivity a, Uri tree) throws Exception {
        a.copyButton.performClick();
        // The copy button must have started the tree picker and be waiting for its result. That
        // request is answered as the picker would answer it.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
        // copying is cleared when the background copy ends, both after success and after a
        // refusal.
        Screens.until(() -> !a.copying);
    }
}
