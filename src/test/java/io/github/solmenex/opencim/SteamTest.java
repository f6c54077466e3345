/*
 * Robolectric tests of the Steam sign-in and download flows, driven through SetupActivity's
 * fields, with headings awaited as the sign of each step. The Steam side is steered through files
 * in the STEAM_STANDIN folder: outbox/<account> holds the mailed code, and writing the approve
 * file confirms a pending app or QR sign-in. noSession runs before and after each test, destroying
 * any native session and clearing those files, because the handle is static. assertDownloaded is
 * the shared end state: the ready screen, a complete game folder and a saved login.
 */
package io.github.solmenex.opencim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The Steam jobs, against the libmain stand-in and the Steam stand-in in stubs/steam. */
@RunWith(RobolectricTestRunner.class)
public class SteamTest {
    /**
     * new File throws a NullPointerException if STEAM_STANDIN is unset, so the class cannot load
     * without it.
     */
    static final File STEAM = new File(System.getenv("STEAM_STANDIN"));
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void noSession() {
        // A nonzero handle is a live native session, so it is destroyed before the field is reset.
        if (SetupActivity.steam != 0) SteamBridge.nDestroy(SetupActivity.steam);
        SetupActivity.steam = 0;
        // Removing outbox and approve keeps one test's codes and confirmations from reaching the
        // next test.
        Paths.deleteTree(new File(STEAM, "outbox"));
        new File(STEAM, "approve").delete();
    }

    static void signIn(SetupActivity a, String user, String password) {
        a.account.setText(user);
        a.password.setText(password);
        a.signIn.performClick();
    }

    static void reach(SetupActivity a, String heading) throws InterruptedException {
        Screens.until(() -> a.heading.getText().toString().equals(heading));
    }

    static String mailed(String account) {
        // trim drops surrounding whitespace, such as a trailing newline, from the mailed code.
        return Paths.readText(new File(STEAM, "outbox/" + account)).trim();
    }

    static void approve(String line) throws Exception {
        // The line names the account to approve and may carry the QR URL being approved after a
        // space. The newline ends the line.
        Files.writeString(new File(STEAM, "approve").toPath(), line + "\n");
    }

    void assertDownloaded(SetupActivity a, String account) throws Exception {
        reach(a, "Cities in Motion is ready");
        assertEquals(View.VISIBLE, a.playDone.getVisibility());
        assertEquals("", SteamBridge.nCheckGame(Paths.game(app).getAbsolutePath()));
        String login = Paths.readText(Paths.steamLogin(app));
        // The saved login must be the account name, a newline, then exactly 32 lowercase hex
        // characters. If it does not match, the file's text is the failure message.
        assertTrue(login, login.matches(account + "\n[0-9a-f]{32}"));
    }

    @Test
    public void passwordWithTheMailedCodeDownloadsTheGame() throws Exception {
        SetupActivity a = Screens.launch(null).get();
        signIn(a, "", "letmein42");
        // An empty account sets an error on the account field instead of starting a sign-in.
        assertEquals("Needed", a.account.getError().toString());

        signIn(a, "mailuser", "letmein42");
        reach(a, "Steam Guard code");
        assertEquals("Steam sent a code to your e-mail (example.com).", a.body.getText().toString());
        a.code.setText("00000");
        a.codeButton.performClick();
        // The code is checked in the background, so the test waits for the field's error instead
        // of asserting at once.
        Screens.until(() -> a.code.getError() != null);
        assertEquals("Not accepted", a.code.getError().toString());
        // The mailed code is entered in lower case, so acceptance must not depend on case.
        a.code.setText(mailed("mailuser").toLowerCase());
        a.codeButton.performClick();
        assertDownloaded(a, "mailuser");
    }

    @Test
    public void wrongPasswordFailsAndTheSteamAppConfirms() throws Exception {
        SetupActivity a = Screens.launch(null).get();
        signIn(a, "appuser", "letmein42");
        reach(a, "That did not work");
        assertEquals("Wrong password for appuser.", a.statusText.getText().toString());
        a.backButton.performClick();

        signIn(a, "appuser", "hunter2-app");
        reach(a, "Confirm in the Steam app");
        assertEquals(View.VISIBLE, a.codeBox.getVisibility());
        approve("appuser");
        assertDownloaded(a, "appuser");
        // The approve file has to be used up once the sign-in is confirmed.
        assertFalse(new File(STEAM, "approve").exists());
    }

    @Test
    public void qrCodeApprovedOnThePhoneDownloadsTheGame() throws Exception {
        SetupActivity a = Screens.launch(null).get();
        a.qrButton.performClick();
        Screens.until(() -> a.qrView.getVisibility() == View.VISIBLE);
        // The QR URL is read from the live session's status. nQr returns the modules as a flat
        // square array, so its side is the square root of the length.
        String url = SteamBridge.Status.parse(SteamBridge.nStatus(SetupActivity.steam)).qr;
        int n = (int) Math.sqrt(SteamBridge.nQr(url).length);
        Bitmap qr = ((BitmapDrawable) a.qrView.getDrawable()).getBitmap();
        // The bitmap draws 8 pixels per module across n+8 modules. For example, a 25-module code
        // gives (25+8)*8 = 264 pixels.
        assertEquals((n + 8) * 8, qr.getWidth());
        assertEquals(qr.getWidth(), qr.getHeight());

        approve("plainuser " + url);
        assertDownloaded(a, "plainuser");
    }

    @Test
    public void savedLoginDownloadsUntilSignedOut() throws Exception {
        // A login file holding an account and a token makes the manage screen offer the saved
        // sign-in.
        Files.writeString(Paths.steamLogin(app).toPath(), "plainuser\nabc");
        ActivityController<SetupActivity> c = Screens.launch(new Intent(app, SetupActivity.class).putExtra("manage", true));
        SetupActivity a = c.get();
        assertEquals("Signed in to Steam as plainuser", a.savedText.getText().toString());
        a.savedButton.performClick();
        assertDownloaded(a, "plainuser");

        // Back returns from the finished download to the choice. There, forgetting the login hides
        // the saved row, and startSaved then shows the login form.
        a.onBackPressed();
        a.forgetButton.performClick();
        assertEquals(View.GONE, a.savedText.getVisibility());
        a.startSaved();
        assertEquals(View.VISIBLE, a.loginBox.getVisibility());
        // A recreated activity has no session to resume, so it offers the choice again.
        SetupActivity b = c.recreate().get();
        // The wait accepts either box, so a wrong outcome fails on the assertion below instead of
        // timing out.
        Screens.until(() -> b.loginBox.getVisibility() == View.VISIBLE || b.workBox.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, b.loginBox.getVisibility());
        assertEquals("Cities in Motion is installed", b.heading.getText().toString());
    }

    @Test
    public void downloadThatCannotWriteFailsWithTheReason() throws Exception {
        // A plain file where the game folder belongs stops the download from creating it, and the
        // status must end with the system's reason.
        Files.writeString(Paths.game(app).toPath(), "a file where the game folder goes");
        Files.writeString(Paths.steamLogin(app).toPath(), "plainuser\nabc");
        SetupActivity a = Screens.launch(null).get();
        a.savedButton.performClick();
        reach(a, "That did not work");
        assertTrue(a.statusText.getText().toString(), a.statusText.getText().toString().endsWith("Not a directory."));
    }

    @Test
    public void cancelInTheCodeStepThenBackToTheChoice() throws Exception {
        SetupActivity a = Screens.launch(null).get();
        signIn(a, "mailuser", "letmein42");
        reach(a, "Steam Guard code");
        a.cancelButton.performClick();
        reach(a, "Cancelled");
        a.backButton.performClick();
        // Going back after a cancel destroys the session and clears the static handle.
        assertEquals(0, SetupActivity.steam);
        assertEquals(View.VISIBLE, a.loginBox.getVisibility());
        assertEquals("Get Cities in Motion", a.heading.getText().toString());
    }

    @Test
    public void aRecreatedActivityResumesTheRunningSession() throws Exception {
        ActivityController<SetupActivity> c = Screens.launch(null);
        signIn(c.get(), "mailuser", "letmein42");
        reach(c.get(), "Steam Guard code");
        SetupActivity a = c.recreate().get();
        reach(a, "Steam Guard code");
        a.code.setText(mailed("mailuser"));
        a.codeButton.performClick();
        assertDownloaded(a, "mailuser");
    }

    @Test
    public void statusBlocksAndMessagesReadAsTheScreenNeeds() {
        // Worked parse: the later phase line wins, lines without = and unknown keys are ignored,
        // seq=x reads as 0, wrong=true reads as false while allowCode=1 reads as true, and done
        // reads as 5.
        SteamBridge.Status s = SteamBridge.Status.parse(
                "phase=show_qr\nqr=https://x/?a=b\nnoise\nodd=1\nseq=x\nwrong=true\nallowCode=1\ndone=5\nphase=done");
        assertEquals("done", s.phase);
        assertEquals("https://x/?a=b", s.qr);
        assertEquals(0, s.seq);
        assertFalse(s.wrong);
        assertTrue(s.allowCode);
        assertEquals(5, s.done);
        // Without a seq line, seq is -1, and a null status reads as the idle phase.
        assertEquals(-1, SteamBridge.Status.parse("phase=idle").seq);
        assertEquals("idle", SteamBridge.Status.parse(null).phase);

        // sentence capitalises the first letter and adds a full stop unless one is already there.
        // Empty and null both give an empty string.
        assertEquals("Downloading depot.", SetupActivity.sentence("downloading depot"));
        assertEquals("Done.", SetupActivity.sentence("Done."));
        assertEquals("", SetupActivity.sentence(""));
        assertEquals("", SetupActivity.sentence(null));
    }
}
