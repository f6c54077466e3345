/*
 * Runs first-time setup for the game as one activity whose screen is built in code. onCreate
 * unpacks program data on a worker thread and checks the game folder through the native bridge,
 * then either starts the game or shows the choice panel. The choice panel and the work panel share
 * one card, and show() switches between them. A Steam session is a native handle kept in the
 * static steam field; the poll runnable reads its status every 150 ms on the main looper and
 * renders each change through update(). The folder fallback copies a picked document tree on a
 * worker thread and reports how it ended through the same update() phases.
 */
package io.github.solmenex.opencim;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** First-run setup: sign in to Steam and download Cities in Motion (and the
 *  DLCs the account owns) straight from Steam, or copy an existing game folder
 *  in through Android's picker as a no-Steam fallback. */
public class SetupActivity extends Activity {
  // Colours of the setup screen.
  static final int C_BG = 0xFF15100C, C_PANEL = 0xF018120E, C_FIELD = 0xFF1A1714;
  static final int C_EDGE = 0xFF5C5147, C_TEXT = 0xFFF1ECE4, C_SOFT = 0xFFD8CFC3;
  static final int C_DIM = 0xFFB9AB9B, C_ORANGE = 0xFFD9772B;

  /**
   * Request code that onActivityResult matches, so it ignores results from any other request.
   */
  static final int PICK_FOLDER = 1;
  /**
   * Static, so a running session outlives a recreated activity; afterInstall resumes polling
   * whenever it is nonzero.
   */
  static long steam;               // CimSteam handle (nonzero while a session runs)

  /**
   * True when the "manage" extra is a Boolean true or the string "true"; a missing extra or any
   * other value leaves it false.
   */
  boolean manage;                  // launched to install/repair rather than play
  /**
   * Set from the native game check, and set to true when a session or copy reaches "done".
   */
  boolean gameReady;
  /**
   * Bound to the main looper. Worker threads post every UI change through it, and poll reschedules
   * itself on it.
   */
  final Handler ui = new Handler(Looper.getMainLooper());

  LinearLayout card, loginBox, workBox, codeBox, buttonsBox;
  TextView heading, body, statusText, codeLabel, savedText;
  EditText account, password, code;
  ImageView qrView;
  ProgressBar progress;
  Button signIn, qrButton, copyButton, codeButton, playDone, cancelButton, backButton, forgetButton, playButton, savedButton;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // getExtras() returns null for an intent without extras, so it is checked before the lookup.
    Object flag = (getIntent().getExtras() != null)
        ? getIntent().getExtras().get("manage") : null;
    manage = Boolean.TRUE.equals(flag) || "true".equals(flag);

    buildUi();
    // Passing null hides both panels, leaving only heading and body visible while data unpacks. It
    // also clears keep-screen-on.
    show(null);
    heading.setText("OpenCiM");
    body.setText("Getting ready…");

    // Unpack the program files off the UI thread, then check the game.
    new Thread(() -> {
      String err = null;
      try { Paths.installData(this); } catch (IOException e) {
        err = "The program files could not be unpacked: " + e.getMessage();
      }
      // An empty result counts as a usable game; any other text is logged and kept as the reason.
      final String why = SteamBridge.nCheckGame(Paths.game(this).getAbsolutePath());
      final String error = err;
      // Results are copied to final locals above so this lambda can capture them; afterInstall
      // then runs on the main thread.
      ui.post(() -> afterInstall(error, why));
    }).start();
  }

  /** After installing on background: play if already good, else offer setup. */
  void afterInstall(String err, String why) {
    // A failed unpack stops here with no panel shown, so the error message stays on screen.
    if (err != null) { heading.setText("Something went wrong"); body.setText(err); return; }
    gameReady = why.isEmpty();
    Log.i("OpenCiM", "game in " + Paths.game(this) + ": "
        + (gameReady ? "ok" : why));
    // Resume a download the user already started (rotation, etc.).
    if (steam != 0) { show(workBox); poll.run(); return; }
    // This check comes after the session check, so a running download is never abandoned for
    // auto-play. In manage mode the choice panel appears even when the game is ready.
    if (gameReady && !manage) { play(); return; }
    showChoice();
  }

  void play() { startActivity(new Intent(this, GameActivity.class)); finish(); }

  // ------------------------------------------------------------------
  // The choice panel: pick how to get the game.
  // ------------------------------------------------------------------

  /** Login form by default, but offer one-tap re-download with the saved token. */
  void showChoice() {
    // back() and the sign-out button also call this, so every visibility below is set on each call
    // rather than only once.
    show(loginBox);
    if (gameReady) {
      heading.setText("Cities in Motion is installed");
      body.setText("Update or repair it from Steam, or copy it in again. Your saves are not touched.");
    } else {
      heading.setText("Get Cities in Motion");
      body.setText("OpenCiM needs your own copy of Cities in Motion. Sign in to Steam to "
          + "download it to this device (about 1.3 GB, the game and the DLCs your account owns), "
          + "or copy the game folder from your PC to this device first and choose it here.");
    }
    // A null result means no stored login. The saved-login text and its two buttons are shown or
    // hidden together.
    String savedAccount = SteamBridge.nSavedAccount(Paths.steamLogin(this).getAbsolutePath());
    boolean hasLogin = savedAccount != null;
    savedButton.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
    forgetButton.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
    savedText.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
    if (hasLogin) savedText.setText("Signed in to Steam as " + savedAccount);
    playButton.setVisibility(gameReady ? View.VISIBLE : View.GONE);
  }

  // ------------------------------------------------------------------
  // Steam downloads
  // ------------------------------------------------------------------

  void show(View v) {
    // Only these two panels are toggled; codeBox, qrView and the work buttons sit inside workBox
    // and are set by showWork and update.
    for (View p : new View[] { loginBox, workBox })
      p.setVisibility(p == v ? View.VISIBLE : View.GONE);
    // Keep the screen on while work runs.
    if (v == workBox) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Resets the work panel to an indeterminate spinner with Cancel, for a fresh session or copy.
   */
  void showWork(String title) {
    show(workBox);
    heading.setText(title);
    body.setText("");
    statusText.setText("");
    qrView.setVisibility(View.GONE);
    codeBox.setVisibility(View.GONE);
    progress.setIndeterminate(true);
    progress.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.VISIBLE);
    backButton.setVisibility(View.GONE);
    playDone.setVisibility(View.GONE);
    // Because lastSeq is reset to -1, the first status of the new session always renders. Because
    // lastQr is cleared, its first QR payload is always drawn.
    lastSeq = -1; lastQr = "";
  }

  void newDownloader() {
    // At most one native session exists: an older handle is destroyed before it is replaced.
    if (steam != 0) { SteamBridge.nDestroy(steam); }
    steam = SteamBridge.nCreate(Paths.game(this).getAbsolutePath(),
        Paths.steamLogin(this).getAbsolutePath());
  }

  void startPassword() {
    String user = account.getText().toString().trim();
    String pass = password.getText().toString();
    // The error goes on the first empty field, so when both are empty only the account field is
    // marked.
    if (user.isEmpty() || pass.isEmpty()) {
      (user.isEmpty() ? account : password).setError("Needed");
      return;
    }
    password.setText("");                 // don't keep it visible on screen
    newDownloader();
    // The session starts before showWork resets the change markers. poll.run() then does the first
    // read at once and schedules the rest.
    SteamBridge.nStartPassword(steam, user, pass);
    showWork("Signing in to Steam");
    poll.run();
  }

  void startQr() {
    newDownloader();
    SteamBridge.nStartQr(steam);
    showWork("Sign in with the Steam app");
    poll.run();
  }

  void startSaved() {
    newDownloader();
    // If there is no usable saved login, the unstarted session is dropped and the login panel is
    // shown again instead of a work panel.
    if (!SteamBridge.nStartSaved(steam)) { back(); return; }
    showWork("Downloading from Steam");
    poll.run();
  }

  int lastSeq = -1;
  String lastQr = "";

  final Runnable poll = new Runnable() {
    @Override public void run() {
      // A zero handle ends the loop, so once back() clears it the next scheduled tick does
      // nothing.
      if (steam == 0) return;
      SteamBridge.Status s = SteamBridge.Status.parse(SteamBridge.nStatus(steam));
      // Renders only when the sequence number changes. For example, if seq stays at 7 over many
      // ticks, update runs once.
      if (s.seq != lastSeq) { lastSeq = s.seq; update(s); }
      // The three final phases stop rescheduling, but the handle stays alive until back() or a new
      // session replaces it.
      if (!"done".equals(s.phase) && !"failed".equals(s.phase) && !"cancelled".equals(s.phase))
        ui.postDelayed(this, 150);
    }
  };

  /** Render a session status onto the work panel. */
  void update(SteamBridge.Status s) {
    // Set first for every phase; "downloading" overwrites it with a byte count once the total is
    // known.
    statusText.setText(sentence(s.message));
    switch (s.phase) {
      case "show_qr":
        heading.setText("Sign in with the Steam app");
        body.setText("Open the Steam app on your phone, tap the Steam Guard symbol and then " +
            "“Scan a QR code”.");
        progress.setVisibility(View.GONE);
        // The QR bitmap is rebuilt only when the payload changes, since qrDrawable renders a full
        // pixel grid.
        if (!s.qr.isEmpty() && !s.qr.equals(lastQr)) {
          lastQr = s.qr; qrView.setImageDrawable(qrDrawable(s.qr));
        }
        qrView.setVisibility(View.VISIBLE);
        break;
      case "need_code":
      case "confirm_in_app":
        heading.setText(s.phase.equals("need_code") ? "Steam Guard code" : "Confirm in the Steam app");
        // For "need_code", an "email" code kind asks for the e-mailed code and appends the hint in
        // parentheses when there is one; any other kind asks for the app code. For
        // "confirm_in_app", allowCode decides whether entering a code is offered.
        body.setText(s.phase.equals("need_code")
            ? (s.code.equals("email") ? "Steam sent a code to your e-mail"
                  + (s.hint.isEmpty() ? "" : " (" + s.hint + ")") + "." :
                "Enter the code shown in the Steam app (Steam Guard).")
            : "Steam asks on your phone whether this login is yours. Confirm it there"
                + (s.allowCode ? ", or enter the code from the Steam app." : "."));
        progress.setVisibility(s.phase.equals("need_code") ? View.GONE : View.VISIBLE);
        progress.setIndeterminate(true);
        qrView.setVisibility(View.GONE);
        // The authenticator code is the password alternative.
        codeBox.setVisibility(
            s.phase.equals("need_code") || s.allowCode ? View.VISIBLE : View.GONE);
        // The rejection is shown on the code field itself and stays there until the user edits it.
        if (s.wrong) code.setError("Not accepted");
        break;
      case "downloading":
        heading.setText("Downloading Cities in Motion");
        body.setText(s.account.isEmpty() ? "" : "Steam account: " + s.account);
        qrView.setVisibility(View.GONE);
        codeBox.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        if (s.total > 0) {
          progress.setIndeterminate(false);
          progress.setMax(1000);
          // Progress is scaled to 0–1000. For example, 524,288,000 of 1,363,148,800 bytes gives
          // 384 once truncated, and the text reads "500 of 1300 MB".
          progress.setProgress((int) (s.done * 1000 / Math.max(1, s.total)));
          statusText.setText(String.format(Locale.US, "%.0f of %.0f MB",
              s.done / 1048576.0, s.total / 1048576.0));
        }
        break;
      case "done":
        // After this phase, poll stops rescheduling, and Play starts the game.
        gameReady = true;
        heading.setText("Cities in Motion is ready");
        body.setText("");
        statusText.setText("");
        progress.setVisibility(View.GONE);
        codeBox.setVisibility(View.GONE);
        qrView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        playDone.setVisibility(View.VISIBLE);
        // Cleared here directly because workBox stays visible and show() is not called again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        break;
      case "failed":
      case "cancelled":
        heading.setText(s.phase.equals("failed") ? "That did not work" : "Cancelled");
        progress.setVisibility(View.GONE);
        codeBox.setVisibility(View.GONE);
        qrView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        break;
      // Any other phase just shows indeterminate progress and keeps the previous heading.
      default:
        qrView.setVisibility(View.GONE);
        codeBox.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
    }
  }

  /** Sentence-case a status message and end it with a full stop. */
  static String sentence(String m) {
    // Null and empty both give "". For example, "logging in" becomes "Logging in.", and "Done." is
    // returned unchanged.
    if (m == null || m.isEmpty()) return "";
    return Character.toUpperCase(m.charAt(0)) + m.substring(1) + (m.endsWith(".") ? "" : ".");
  }

  /** Render the Steam Guard QR payload as a black-on-white module grid. */
  BitmapDrawable qrDrawable(String payload) {
    byte[] m = SteamBridge.nQr(payload);
    // The native call returns one byte per module, row by row; a nonzero byte means a dark module.
    // For example, 441 bytes gives n = 21 and a side of (21 + 8) × 8 = 232 px.
    int n = (int) Math.round(Math.sqrt(m.length));   // square grid
    int cell = 8, quiet = 4, side = (n + 2 * quiet) * cell;
    int[] px = new int[side * side];
    for (int y = 0; y < side; y++)
      for (int x = 0; x < side; x++) {
        // Module coordinates are offset by the four-module quiet zone. Negative values, or values
        // at or past n, fall in the white margin.
        int gx = x / cell - quiet, gy = y / cell - quiet;
        boolean dark = gx >= 0 && gy >= 0 && gx < n && gy < n && m[gy * n + gx] != 0;
        px[y * side + x] = dark ? 0xFF000000 : 0xFFFFFFFF;
      }
    BitmapDrawable d = new BitmapDrawable(
        getResources(), Bitmap.createBitmap(px, side, side, Bitmap.Config.ARGB_8888));
    // Filtering is off so the modules stay sharp-edged when scaled into the 240 dp view.
    d.setFilterBitmap(false);
    return d;
  }

  // ------------------------------------------------------------------
  // Local-folder fallback
  // ------------------------------------------------------------------

  void pickFolder() {
    // Opens the system folder picker; the chosen tree comes back in onActivityResult under
    // PICK_FOLDER.
    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
  }

  /**
   * Volatile because the UI thread writes these (cancelWork and onActivityResult) while the copy
   * thread reads them. copying lets Cancel tell a copy from a Steam session.
   */
  volatile boolean copying, copyCancel;

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // Returns quietly for other requests, for a dismissed picker and for a result without a tree
    // URI.
    if (req != PICK_FOLDER || res != RESULT_OK || data == null || data.getData() == null) return;
    Uri tree = data.getData();
    showWork("Copying Cities in Motion");
    // Set before the thread starts, so a Cancel pressed at once already reaches copyCancel.
    copying = true;
    copyCancel = false;
    new Thread(() -> {
      String err = null;
      try {
        File dst = Paths.game(this);
        dst.mkdirs();
        String root = DocumentsContract.getTreeDocumentId(tree);
        long[] total = { 0 };
        // Two passes: measure first sums every file size so the copy can show a percentage.
        // Single-element arrays let the recursion add to one shared counter.
        measure(tree, root, total);
        copyTree(tree, root, dst, new long[] { 0 }, total[0]);
      } catch (Exception e) { err = e.getMessage(); }
      // A cancel overrides any error with the marker "cancelled", which is mapped to the cancelled
      // phase below.
      if (copyCancel) err = "cancelled";
      // Only a complete install counts as ready.
      String why = SteamBridge.nCheckGame(Paths.game(this).getAbsolutePath());
      final String error = err;
      ui.post(() -> {
        copying = false;
        // A Status built here reuses update() to draw the end screen: "done" only when nothing
        // failed and the check passed; otherwise the error or the check's reason is shown.
        SteamBridge.Status s = new SteamBridge.Status();
        gameReady = why.isEmpty();
        if (error == null && gameReady) s.phase = "done";
        else { s.phase = "cancelled".equals(error) ? "cancelled" : "failed";
               s.message = error != null ? error : why; }
        update(s);
      });
    }).start();
  }

  void measure(Uri tree, String doc, long[] total) {
    try (Cursor c = getContentResolver().query(
        DocumentsContract.buildChildDocumentsUriUsingTree(tree, doc),
        new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE }, null, null, null)) {
      // Directories are measured recursively and file sizes are added up; a null cursor adds
      // nothing.
      while (c != null && c.moveToNext()) {
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(1)))
          measure(tree, c.getString(0), total);
        else total[0] += c.getLong(2);
      }
    }
  }

  /**
   * Mirrors the tree into dstDir depth-first. done is shared across the whole recursion, and total
   * is the sum from measure.
   */
  void copyTree(Uri tree, String doc, File dstDir, long[] done, long total) throws IOException {
    ContentResolver cr = getContentResolver();
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, doc);
    byte[] buf = new byte[256 * 1024];
    try (Cursor c = cr.query(children, new String[] {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null)) {
      while (c != null && c.moveToNext()) {
        // Cancel is checked before each entry and each chunk. Returning without an exception lets
        // the caller turn copyCancel into the cancelled outcome.
        if (copyCancel) return;
        String childId = c.getString(0), name = c.getString(1);
        // Names that contain a slash or are ".." are skipped, so every file is created directly
        // inside dstDir.
        if (name == null || name.contains("/") || name.equals("..")) continue;
        File dst = new File(dstDir, name);
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
          dst.mkdirs();
          copyTree(tree, childId, dst, done, total);
        } else {
          try (InputStream in = cr.openInputStream(
              DocumentsContract.buildDocumentUriUsingTree(tree, childId));
              OutputStream out = new FileOutputStream(dst)) {
            // An unreadable file throws, which stops the whole copy and reports a failure with
            // this message.
            if (in == null) throw new IOException("cannot read " + name);
            int n;
            while ((n = in.read(buf)) > 0) {
              if (copyCancel) return;
              out.write(buf, 0, n);
              done[0] += n;
              // done[0] keeps changing on this thread, so the value is copied into a local for the
              // posted lambda.
              long d = done[0];
              // One UI update is posted per chunk read, that is at most one per 256 KB.
              ui.post(() -> {
                progress.setIndeterminate(false);
                progress.setMax(1000);
                progress.setProgress((int) (1000 * d / Math.max(1, total)));
                statusText.setText(String.format(Locale.US, "%.0f of %.0f MB",
                    d / 1048576.0, total / 1048576.0));
              });
            }
          }
        }
      }
    }
  }

  // ------------------------------------------------------------------
  // Navigation and lifecycle
  // ------------------------------------------------------------------

  void back() {
    // Zeroing the handle also ends any scheduled poll at its next tick.
    if (steam != 0) { SteamBridge.nDestroy(steam); steam = 0; }
    showChoice();
  }

  void cancelWork() {
    // A copy takes priority. A Steam cancel does not return at once; the session later reports
    // "cancelled" through poll.
    if (copying) copyCancel = true;
    else if (steam != 0) SteamBridge.nCancel(steam);
  }

  @Override
  public void onBackPressed() {
    // Back cancels while work is still cancellable, leaves a finished work panel, and otherwise
    // closes the activity.
    if (workBox.getVisibility() == View.VISIBLE && cancelButton.getVisibility() == View.VISIBLE)
      cancelWork();
    else if (workBox.getVisibility() == View.VISIBLE) back();
    else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // The session survives via the static handle; only the polling stops.
    ui.removeCallbacks(poll);
    super.onDestroy();
  }

  // ------------------------------------------------------------------
  // UI construction
  // ------------------------------------------------------------------

  int dp(float v) { return Math.round(TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics())); }

  Bitmap asset(String name) {
    // Returns null when the asset cannot be opened, so the ImageView simply shows nothing.
    try (InputStream in = getAssets().open(name)) { return BitmapFactory.decodeStream(in); }
    catch (IOException e) { return null; }
  }

  TextView text(float sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setLineSpacing(0, 1.15f);
    return t;
  }

  /**
   * Accent buttons are filled orange with white text; the others are transparent with an outline.
   * Removing the state animator drops the press elevation shadow.
   */
  Button button(String label, boolean accent, View.OnClickListener click) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    b.setTextColor(accent ? 0xFFFFFFFF : C_TEXT);
    GradientDrawable g = new GradientDrawable();
    g.setCornerRadius(dp(4));
    if (accent) g.setColor(C_ORANGE); else { g.setColor(0x00000000); g.setStroke(dp(1), C_EDGE); }
    b.setBackground(g);
    b.setStateListAnimator(null);
    b.setPadding(dp(16), dp(10), dp(16), dp(10));
    b.setOnClickListener(click);
    return b;
  }

  /**
   * Secret fields use the password variation, which masks input; the others turn off suggestions.
   */
  EditText field(String hint, boolean secret) {
    EditText e = new EditText(this);
    e.setHint(hint);
    e.setHintTextColor(C_DIM);
    e.setTextColor(C_TEXT);
    e.setSingleLine(true);
    GradientDrawable g = new GradientDrawable();
    g.setColor(C_FIELD);
    g.setStroke(dp(1), C_EDGE);
    g.setCornerRadius(dp(4));
    e.setBackground(g);
    e.setPadding(dp(12), dp(10), dp(12), dp(10));
    e.setInputType(secret
        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    return e;
  }

  /** Add a view to a panel with a top gap. */
  void add(LinearLayout panel, View v, int gapDp) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The gap is given in dp and converted here; the child fills the panel's width.
    lp.topMargin = dp(gapDp);
    panel.addView(v, lp);
  }

  /**
   * Must run before show() or any setText, because it assigns every view field. The tree is
   * background image, dark scrim, then scroll, wrapper and card. The card holds the title,
   * heading, body, loginBox and workBox.
   */
  void buildUi() {
    getWindow().getDecorView().setBackgroundColor(C_BG);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(C_BG);

    ImageView bg = new ImageView(this);
    bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
    bg.setImageBitmap(asset("setup/bg-welcome.jpg"));
    root.addView(bg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    View scrim = new View(this);
    scrim.setBackgroundColor(0x88000000);
    root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // Scrollable so the login form survives the keyboard and long phone errors.
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setFitsSystemWindows(true);
    root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    FrameLayout wrap = new FrameLayout(this);
    scroll.addView(wrap, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable panel = new GradientDrawable();
    panel.setColor(C_PANEL);
    panel.setStroke(dp(1), C_EDGE);
    panel.setCornerRadius(dp(6));
    card.setBackground(panel);
    card.setPadding(dp(24), dp(20), dp(24), dp(24));
    // The card is the screen width minus 32 dp, capped at 560 dp. For example, 1080 px at density
    // 2.75 gives min(992, 1540) = 992 px.
    int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(560));
    FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.CENTER);
    cp.topMargin = cp.bottomMargin = dp(16);
    wrap.addView(card, cp);

    ImageView title = new ImageView(this);
    title.setImageBitmap(asset("setup/title.png"));
    title.setAdjustViewBounds(true);
    title.setScaleType(ImageView.ScaleType.FIT_START);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
    card.addView(title, tp);

    heading = text(22, C_TEXT, true);
    add(card, heading, 12);
    body = text(15, C_SOFT, false);
    add(card, body, 6);

    // --- Login panel ------------------------------------------------
    loginBox = new LinearLayout(this);
    loginBox.setOrientation(LinearLayout.VERTICAL);
    add(card, loginBox, 8);

    playButton = button("Play", true, v -> play());
    add(loginBox, playButton, 12);
    savedText = text(14, C_DIM, false);
    add(loginBox, savedText, 16);
    savedButton = button("Download or repair with this login", true, v -> startSaved());
    add(loginBox, savedButton, 8);
    forgetButton = button("Sign out of Steam", false, v -> {
      // Removes the stored login, then showChoice hides the saved-login text and buttons.
      SteamBridge.nForgetLogin(Paths.steamLogin(this).getAbsolutePath());
      showChoice();
    });
    add(loginBox, forgetButton, 8);

    TextView signInHeading = text(16, C_TEXT, true);
    signInHeading.setText("Sign in to Steam");
    add(loginBox, signInHeading, 20);
    account = field("Steam account name", false);
    account.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
    add(loginBox, account, 8);
    password = field("Password", true);
    password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
    password.setImeOptions(EditorInfo.IME_ACTION_GO);
    // The keyboard's Go action submits exactly like the button; returning true consumes the
    // action.
    password.setOnEditorActionListener((v, a, e) -> { startPassword(); return true; });
    add(loginBox, password, 8);
    signIn = button("Sign in and download", true, v -> startPassword());
    add(loginBox, signIn, 12);
    qrButton = button("Sign in with a QR code instead", false, v -> startQr());
    add(loginBox, qrButton, 8);

    TextView note = text(12, C_DIM, false);
    note.setText("OpenCiM talks to Steam itself, like Valve's SteamCMD. It keeps only a "
        + "login token on this device, never your password.");
    add(loginBox, note, 8);

    TextView copyHeading = text(16, C_TEXT, true);
    copyHeading.setText("Or copy it from a folder");
    add(loginBox, copyHeading, 20);
    copyButton = button("Choose the Cities in Motion folder…", false, v -> pickFolder());
    add(loginBox, copyButton, 8);

    // --- Working panel ----------------------------------------------
    workBox = new LinearLayout(this);
    workBox.setOrientation(LinearLayout.VERTICAL);
    add(card, workBox, 12);

    // The horizontal style lets update and the copy show determinate progress out of 1000.
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setIndeterminate(true);
    add(workBox, progress, 8);
    statusText = text(14, C_SOFT, false);
    add(workBox, statusText, 6);

    qrView = new ImageView(this);
    qrView.setAdjustViewBounds(true);
    LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(dp(240), dp(240));
    qp.gravity = Gravity.CENTER_HORIZONTAL;
    qp.topMargin = dp(12);
    workBox.addView(qrView, qp);

    codeBox = new LinearLayout(this);
    codeBox.setOrientation(LinearLayout.VERTICAL);
    add(workBox, codeBox, 12);
    codeLabel = text(14, C_SOFT, false);
    code = field("Code", false);
    code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    code.setAutofillHints("smsOTPCode");
    add(codeBox, code, 0);
    codeButton = button("Send code", true, v -> {
      String c = code.getText().toString().trim();
      // Does nothing for an empty code or when no session exists. The field is cleared once the
      // code is handed to the session.
      if (!c.isEmpty() && steam != 0) { code.setText(""); SteamBridge.nSubmitCode(steam, c); }
    });
    add(codeBox, codeButton, 8);

    playDone = button("Play", true, v -> play());
    add(workBox, playDone, 16);
    cancelButton = button("Cancel", false, v -> cancelWork());
    add(workBox, cancelButton, 16);
    backButton = button("Back", false, v -> back());
    add(workBox, backButton, 16);

    // The tree is installed only after every view is created and wired.
    setContentView(root);
  }
}
