/*
 * Runs the Android activity that hosts a native game layer. startGame loads the library and builds
 * a FrameLayout holding the game SurfaceView, a hidden video SurfaceView above it and a one-pixel
 * EditText. The first surfaceChanged then starts a single game thread, which sets up folders, mods
 * and assets and blocks in probe. The native side calls back into public methods such as
 * videoPlay, labelShow, showKeyboard, importMods and manageSaves, and these post their work to the
 * UI thread. Touches, keyboard edits, pause and resume, surface changes and call state go the
 * other way, through native methods mostly guarded by the static layerLoaded flag. Mod and save
 * imports run system pickers through onActivityResult, do their file work on short-lived threads
 * and report in dialogs, while modsBusy and savesBusy stop a second run from starting.
 */
package ru.minotra.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.savegame.SavesRestoringPortable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The shell around the native layer of <b>Darkest Dungeon ™</b>.
 *
 * <p>It makes the window, hands the surface and the touches to
 * native, ignores the Android back button because the iOS game has
 * none, hides the bars, asks for a 60 Hz display mode, plays the
 * cutscene videos with Android's own player, draws the caption
 * labels, keeps the sounds quiet during a phone call, pauses the
 * game while it sits behind another window, shows the keyboard and
 * takes what it types, imports and deletes mods, and imports and
 * exports the saves.</p>
 *
 * <p>Controls are not shown: the game draws them itself.</p>
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * The tag used by the class's Log calls, so one logcat filter shows the whole Java side.
     */
    static final String TAG = "dd"; // -> "adb logcat -s dd:*"

    /**
     * onActivityResult tells the mod picker's result from the two folder pickers' results by these
     * request codes, so the three values must stay distinct.
     */
    private static final int REQ_MODS = 7201;
    /** Importing / exporting the game's own saves - the player picks a folder. */
    private static final int REQ_SAVES_IN = 7202;
    private static final int REQ_SAVES_OUT = 7203;

    /** The game's log. */
    static final String LOG_NAME = "dd-log.txt";
    /**
     * 1L << 30 is 1,073,741,824 bytes, one gibibyte.
     */
    static final long LOGS_KEPT_BYTES = 1L << 30;

    /**
     * keepPrevious always writes the previous report under REPORT_PREVIOUS, and writes the same
     * bytes again under this name only when the text contains "CRASH:".
     */
    static final String REPORT_CRASH = "dd-crash.txt";       // a report with a crash in it
    static final String REPORT_PREVIOUS = "dd-previous.txt"; // the previous run's report
    /** The game's image, read from the APK's assets. */
    static final String IMAGE = "DarkestDungeon.arm64";
    /** The startup report in Downloads. */
    static final String REPORT_NAME = "dd-start.txt";

    /**
     * Static, so it survives the activity being recreated within the same process; loadLibrary is
     * therefore attempted until it succeeds once, and most native calls check this flag first so
     * nothing reaches an unloaded layer.
     */
    private static boolean layerLoaded;
    /**
     * Static like layerLoaded, so the paused or running state outlives a recreated activity;
     * stopPlaying and startPlaying flip it, which keeps appPause and appResume strictly
     * alternating rather than sent twice in a row.
     */
    private static boolean playing = true;  // at launch the clock runs

    private static final boolean REPORT = false;

    /**
     * Set before a mod picker opens or a deletion starts, and cleared on the UI thread once the
     * result dialog or a cancel runs; while it is set, importMods shows a toast and pickModZips
     * returns without opening anything.
     */
    private volatile boolean modsBusy; // mods are being picked, imported or deleted

    // ---- the startup diagnostics --------------------------------------

    private Uri reportUri;              // the report's copy in Downloads
    /**
     * startGame passes this descriptor's number to setReport, or -1 when it is null, so the native
     * layer writes into the same report.
     */
    private ParcelFileDescriptor reportFile; // handed to the layer as its report descriptor
    private File reportBackingFile;     // the report file when there is no Downloads copy

    /**
     * Static and checked in surfaceChanged, so the game thread is created once per process even
     * when the activity or its surface is rebuilt; it stays non-null after the thread ends or
     * breaks off, so no second thread is ever started in that process.
     */
    private static Thread worker;       // the game thread, started once
    private static Process logKeeper;
    private static File logNow;

    /**
     * Order matters here: the report is prepared before the first say so that the startup lines
     * have somewhere to go, the crash handler is installed before anything heavy runs, and
     * startGame comes last because it may replace the content view with a failure message.
     */
    @Override
    protected void onCreate(Bundle saved) {
        // the save restoring library's hook
        SavesRestoringPortable.DoSmth(this);
        SavesRestoringPortable.DoSmth(this);
        SavesRestoringPortable.DoSmth(this);

        super.onCreate(saved);

        // say writes nothing while neither reportUri nor reportBackingFile is set, so these two
        // steps come before any reporting.
        openReport();
        keepLog();
        say("Darkest Dungeon port startup report");
        // The device line is the first fact in the report, ahead of memory and storage, so a
        // report from any phone starts the same way.
        say("device: " + Build.MANUFACTURER + " " + Build.MODEL
            + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        say("build: " + Build.HARDWARE + ", " + Build.DEVICE + ", abis " + Arrays.toString(Build.SUPPORTED_ABIS)
            + ", fingerprint " + Build.FINGERPRINT);
        // The phone's memory and room go into the report.
        try {
            // The memory figures are shifted right by 20 to turn bytes into whole mebibytes, e.g.
            // a totalMem of 8,589,934,592 bytes prints as 8192 MB.
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                say("memory: total " + (mi.totalMem >> 20) + " MB, free " + (mi.availMem >> 20)
                    + " MB, threshold " + (mi.threshold >> 20) + " MB, low=" + mi.lowMemory
                    + ", heap limit " + am.getMemoryClass() + " MB");
            }
            // getUsableSpace is in bytes too, shifted the same way; any failure in this block is
            // only logged, so missing device details never stop the startup.
            say("room in phone storage: free " + (getFilesDir().getUsableSpace() >> 20) + " MB");
        } catch (Throwable t) { Log.e(TAG, "the phone details did not reach the report", t); }
        // Replaces the default handler for every thread that has no handler of its own: the
        // failure and its stack go into the report, then the process kills itself instead of
        // lingering half-dead.
        Thread.setDefaultUncaughtExceptionHandler((th, ex) -> {
            writeFailure("BROKE OFF on thread " + th.getName(), ex);
            // the crash is in the report, the process ends
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        // lastExits does its reading on its own thread, so this call returns at once; publishDiag
        // follows it.
        lastExits();
        publishDiag();

        // The back gesture is ignored from API 33 on; older systems
        // go through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            // The callback only logs, and registering it at default priority takes the back
            // gesture away from the system, so back does not leave the game on API 33 and later.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> Log.i(TAG, "Back: ignored (iOS has none)"));
        }

        // Everything visual is built here, after the report and the crash handler are in place.
        startGame();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so on systems before API 33 the back key no longer
        // finishes the activity.
        Log.i(TAG, "Back: ignored (iOS has none)");
    }

    /**
     * Writes the system's record of the last process exits, with their
     * reasons, into the log and the report (Android 11 on).
     */
    private void lastExits() {
        // getHistoricalProcessExitReasons exists from API 30, so older systems skip the whole
        // record.
        if (Build.VERSION.SDK_INT < 30) return;
        // The query runs on a thread named "dd-exits", so reading the system's record does not
        // hold up onCreate.
        new Thread(() -> {
            try {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                if (am == null) return;
                // A pid of 0 asks for any process of this package, and the last argument caps the
                // list at the three most recent exits.
                List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(getPackageName(), 0, 3);
                // A name's position in this array is the reason code it stands for, e.g. code 4
                // reads CRASH and code 6 reads ANR.
                String[] reasons = {"UNKNOWN", "EXIT_SELF", "SIGNALED", "LOW_MEMORY", "CRASH", "CRASH_NATIVE",
                    "ANR", "INITIALIZATION_FAILURE", "PERMISSION_CHANGE", "EXCESSIVE_RESOURCE_USAGE",
                    "USER_REQUESTED", "USER_STOPPED", "DEPENDENCY_DIED", "OTHER", "FREEZER",
                    "PACKAGE_STATE_CHANGE", "PACKAGE_UPDATED"};
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                for (ApplicationExitInfo e : exits) {
                    int r = e.getReason();
                    // Codes outside the array print as a number, e.g. a code of 17 becomes "reason
                    // 17" rather than throwing.
                    String name = (r >= 0 && r < reasons.length) ? reasons[r] : ("reason " + r);
                    // getPss and getRss are in kilobytes, so shifting right by 10 gives megabytes,
                    // e.g. 524,288 kB prints as 512 MB.
                    String line = "exit: " + fmt.format(new Date(e.getTimestamp()))
                        + " " + e.getProcessName() + " pid " + e.getPid()
                        + ": " + name + ", status " + e.getStatus()
                        + ", pss " + (e.getPss() >> 10) + " MB"
                        + ", rss " + (e.getRss() >> 10) + " MB"
                        + (e.getDescription() != null ? ", \"" + e.getDescription() + "\"" : "");
                    Log.i(TAG, line);
                    say(line);
                }
            } catch (Throwable t) {
                // A failure here reaches only logcat, not the report.
                Log.i(TAG, "exit: the system's record was not read - " + t);
            }
        }, "dd-exits").start();
    }

    /* ------------------------------------------------- startup -- */

    /**
     * Loads the layer and makes the window: the game surface, the
     * video surface above it and the keyboard field.
     */
    private void startGame() {
        // The library is loaded once per process.
        if (!layerLoaded) {
            try {
                // Loads libddport.so from the APK's native libraries.
                System.loadLibrary("ddport");
                // The flag is set only after a successful load, so a failed load is tried again in
                // a later startGame.
                layerLoaded = true;
            } catch (Throwable t) {
                // On failure the error goes into the report and the screen shows it; returning
                // here means no surface is ever built, so none of the surface callbacks can reach
                // the unloaded layer.
                writeFailure("THE LAYER DID NOT LOAD", t);
                showFailure("The port library did not load:\n" + t);
                return;
            }
        }
        // The native layer gets the report's descriptor, or -1 when there is none.
        setReport(reportFile != null ? reportFile.getFd() : -1);
        stage("layer loaded");

        // The cutout must not carve the picture's corners.
        if (Build.VERSION.SDK_INT >= 28) {
            // Set on the window attributes before setContentView, so the first layout already uses
            // the short-edge cutout mode.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // The activity itself is the holder callback, so surfaceCreated, surfaceChanged and
        // surfaceDestroyed below drive setSurface and the start of the game thread.
        SurfaceView sv = new SurfaceView(this);
        sv.getHolder().addCallback(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(sv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // videoRoot also hosts the caption label, and videoFit and labelShow measure against its
        // size.
        videoRoot = root;
        // The cutscenes play on their own surface, layered over the game's.
        videoSurface = new SurfaceView(this);
        // A media overlay surface is placed above the game's surface, so the cutscene covers the
        // game while both exist.
        videoSurface.setZOrderMediaOverlay(true);
        videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            // surfaceCreated marks the video surface ready and starts any pending video;
            // surfaceDestroyed releases the player, since its display is gone.
            @Override public void surfaceCreated(SurfaceHolder h) { videoSurfaceReady = true; videoStartPending(); }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
            @Override public void surfaceDestroyed(SurfaceHolder h) { videoSurfaceReady = false; videoRelease(); }
        });
        // Starting as GONE keeps the video surface from being created until videoPlay makes it
        // visible.
        videoSurface.setVisibility(View.GONE);
        root.addView(videoSurface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // An invisible one-pixel field takes the keyboard's input.
        field = makeField();
        // The field is only 1x1 pixel and fully transparent, so it can hold focus and the
        // keyboard's text without being seen.
        root.addView(field, new FrameLayout.LayoutParams(1, 1));
        // watchKeyboard attaches its insets listener to the same root that becomes the content
        // view.
        watchKeyboard(root);
        setContentView(root);
        // imeInit is reached only after a successful load, since the method returned earlier on
        // failure.
        imeInit();

        // The bars are hidden once here; onResume and onWindowFocusChanged hide them again later.
        hideBars();
        stage("window created");
    }

    /* ---------------------------------------------------- pausing -- */

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing comes before publishDiag, so the video, the game clock and the sound are stopped
        // first.
        stopPlaying();
        publishDiag();
    }

    /** Pauses the video, the game clock and the sound. */
    private void stopPlaying() {
        // The video is paused even when the layer is not loaded; startPlaying restarts it only if
        // it was prepared.
        if (videoPlayer != null && videoPlayer.isPlaying()) videoPlayer.pause();
        // The playing check makes a second onPause a no-op, so appPause is never sent twice in a
        // row.
        if (layerLoaded && playing) {
            playing = false;
            appPause();
            soundPause(true);
            // Call watching is dropped while paused; onResume turns it back on and re-reads the
            // current call state.
            watchCalls(false);
        }
    }

    /** Keeps the previous log under a stamped name, drops the oldest past the cap, and starts this run's log. */
    private void keepLog() {
        // Once per process: a recreated activity keeps writing into the same log.
        if (logKeeper != null) return;
        try {
            File dir = logDir();
            File log = new File(dir, LOG_NAME);
            if (log.isFile()) log.renameTo(new File(dir, "dd-log_" + stamp(log.lastModified()) + ".txt"));
            File[] kept = dir.listFiles(MainActivity::isKeptLog);
            if (kept != null) {
                // Oldest first, so the deletions below start with the oldest kept log.
                Arrays.sort(kept, MainActivity::byName);
                long total = 0;
                for (File f : kept) total += f.length();
                for (int i = 0; i < kept.length && total > LOGS_KEPT_BYTES; i++) {
                    total -= kept[i].length();
                    kept[i].delete();
                }
            }
            logNow = log;
            logKeeper = new ProcessBuilder("logcat", "-v", "threadtime", "-f", log.getPath()).start();
        } catch (Throwable t) {
            Log.i(TAG, "log: logcat is not kept in a file - " + t);
        }
    }

    /** The folder of the log and the census: the app's external files, else its own files. */
    private File logDir() {
        File dir = getExternalFilesDir(null);
        return dir != null ? dir : getFilesDir();
    }

    /** A kept log file name. */
    private static boolean isKeptLog(File dir, String name) {
        // A name such as "dd-log_a.txt" matches, while the live "dd-log.txt" does not, because it
        // has no underscore after "dd-log".
        return name.startsWith("dd-log_") && name.endsWith(".txt");
    }

    private static int byName(File a, File b) {
        // Compares the plain names as strings, so names that start with a sortable stamp order
        // oldest first.
        return a.getName().compareTo(b.getName());
    }

    private void publishDiag() {
        // The copy reads and writes whole files, so it runs off the UI thread.
        File dir = logDir();
        new Thread(() -> copyDiag(dir), "dd-diag").start();
    }

    /** Copies the log and the census into Downloads. */
    private void copyDiag(File dir) {
        // logNow is read once, so the whole copy uses one consistent path even if the field
        // changes meanwhile.
        File now = logNow;
        // Each pair is a source path and the name it gets in Downloads; the log keeps its own file
        // name, falling back to LOG_NAME when no current log is known.
        String[][] files = {
            {now != null ? now.getPath() : LOG_NAME, now != null ? now.getName() : LOG_NAME},
            {"census.txt", "dd-census.txt"}};
        for (String[] pair : files) {
            // Absolute paths are used as given, and other names are looked up in dir.
            File src = pair[0].startsWith("/") ? new File(pair[0]) : new File(dir, pair[0]);
            // A source that is missing is skipped quietly, so a run without a census file still
            // copies the log.
            if (!src.isFile()) continue;
            try {
                ContentResolver resolver = getContentResolver();
                Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                Uri target = null;
                // An existing Downloads entry with the same display name is reused by its id, so
                // repeated copies overwrite one file instead of piling up numbered duplicates.
                try (Cursor c = resolver.query(downloads, new String[]{"_id"}, "_display_name=?",
                        new String[]{pair[1]}, null)) {
                    if (c != null && c.moveToFirst()) target = ContentUris.withAppendedId(downloads, c.getLong(0));
                }
                if (target == null) {
                    ContentValues v = new ContentValues();
                    v.put("_display_name", pair[1]);
                    v.put("mime_type", "text/plain");
                    // Only when no entry exists is a new text/plain one inserted; a null result
                    // skips this file.
                    target = resolver.insert(downloads, v);
                }
                if (target == null) continue;
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = resolver.openOutputStream(target, "wt")) {
                    if (out == null) continue;
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
            } catch (Throwable t) {
                // A failure affects only this file; the loop goes on with the next pair.
                Log.i(TAG, "diag: " + pair[1] + " not copied into Downloads - " + t);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean busyMode(int mode) {
        // Ringing, a phone call and a voice or video chat all count as busy; MODE_NORMAL and any
        // other mode do not.
        return mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL
            || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /** Opens the startup report in Downloads, or in the first writable diagnostic file. */
    private void openReport() {
        try {
            ContentResolver resolver = getContentResolver();
            Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri target = null;
            // The entry of the previous run is reused, after its text is kept.
            try (Cursor c = resolver.query(downloads, new String[]{"_id"}, "_display_name=?",
                    new String[]{REPORT_NAME}, null)) {
                if (c != null && c.moveToFirst()) target = ContentUris.withAppendedId(downloads, c.getLong(0));
            }
            if (target != null) {
                keepPrevious(resolver, downloads, target);
            } else {
                ContentValues v = new ContentValues();
                v.put("_display_name", REPORT_NAME);
                v.put("mime_type", "text/plain");
                target = resolver.insert(downloads, v);
            }
            if (target == null) throw new IOException("no Downloads entry");
            // The old text goes, then the layer and say append to the same entry.
            try (OutputStream out = resolver.openOutputStream(target, "wt")) {
                if (out == null) throw new IOException("the Downloads entry does not open");
            }
            reportFile = resolver.openFileDescriptor(target, "wa");
            reportUri = target;
        } catch (Throwable t) {
            Log.i(TAG, "report: not in Downloads through MediaStore - " + t);
            reportBackingFile = diagFile(REPORT_NAME);
            if (reportBackingFile == null) return;
            try {
                new FileOutputStream(reportBackingFile).close();
                reportFile = ParcelFileDescriptor.open(reportBackingFile,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_APPEND);
            } catch (Throwable e) {
                Log.i(TAG, "report: " + reportBackingFile + " did not open - " + e);
            }
        }
    }

    /** Copies the previous report into Downloads, and once more as the crash report when it holds a crash. */
    private void keepPrevious(ContentResolver resolver, Uri downloads, Uri report) {
        // The whole previous report is read into memory first, because the same bytes are written
        // out once or twice and searched for the crash marker.
        try {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            try (InputStream in = resolver.openInputStream(report)) {
                // A null stream means the report could not be opened, and nothing is written.
                if (in == null) return;
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) all.write(buf, 0, n);
            }
            byte[] bytes = all.toByteArray();
            writeDownload(resolver, downloads, REPORT_PREVIOUS, bytes);
            // The text is decoded as UTF-8 only to search for "CRASH:"; the bytes written are the
            // raw ones.
            if (new String(bytes, "UTF-8").contains("CRASH:")) writeDownload(resolver, downloads, REPORT_CRASH, bytes);
        } catch (Throwable t) {
            // Any failure is logged and swallowed, so keeping the old report never stops the
            // startup.
            Log.e(TAG, "the previous report was not kept", t);
        }
    }

    /** Writes a text file into Downloads, over the one of the same name if there is one. */
    private static void writeDownload(ContentResolver resolver, Uri downloads, String name, byte[] bytes) throws IOException {
        // The lookup and insert follow the same pattern as copyDiag: reuse the entry with this
        // display name, or create a text/plain one.
        Uri target = null;
        try (Cursor c = resolver.query(downloads, new String[]{"_id"}, "_display_name=?", new String[]{name}, null)) {
            if (c != null && c.moveToFirst()) target = ContentUris.withAppendedId(downloads, c.getLong(0));
        }
        if (target == null) {
            ContentValues v = new ContentValues();
            v.put("_display_name", name);
            v.put("mime_type", "text/plain");
            target = resolver.insert(downloads, v);
        }
        // If the insert fails there is nowhere to write, and the method returns without an error.
        if (target == null) return;
        try (OutputStream out = resolver.openOutputStream(target, "wt")) {
            if (out != null) out.write(bytes);
        }
    }

    /** One line into the startup report. */
    private void say(String line) {
        // Each line opens, appends and closes the target, in mode "wa" for the Downloads copy, so
        // every line already written survives a sudden process end.
        try {
            byte[] bytes = (line + "\n").getBytes("UTF-8");
            // The Downloads copy wins over the backing file; with neither set, the line is
            // dropped.
            if (reportUri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(reportUri, "wa")) {
                    if (out != null) out.write(bytes);
                }
            } else if (reportBackingFile != null) {
                try (OutputStream out = new FileOutputStream(reportBackingFile, true)) {
                    out.write(bytes);
                }
            }
        } catch (Throwable ignored) {}
    }

    private void writeFailure(String what, Throwable t) {
        // Writes the throwable's own line, then every stack frame indented by four spaces, then
        // only the first cause's message, without the cause's own frames.
        say(what + ": " + t);
        for (StackTraceElement e : t.getStackTrace()) say("    " + e);
        Throwable cause = t.getCause();
        if (cause != null) say("  cause: " + cause);
    }

    private void showFailure(String why) {
        // Replaces the whole content view, so after a load failure only this text is on screen.
        TextView v = new TextView(this);
        v.setText("The game did not start.\n\n" + why + "\n\nThe details are in Downloads/" + REPORT_NAME);
        v.setTextColor(Color.WHITE);
        v.setBackgroundColor(Color.BLACK);
        v.setPadding(40, 80, 40, 40);
        v.setTextSize(14f);
        setContentView(v);
    }

    /** The first writable place for a diagnostic file: Downloads, next to the mods folder, the app's own folder. */
    private File diagFile(String name) {
        // Candidates are tried in order: public Downloads from API 30, the parent of the mods
        // folder, then the app's external files folder.
        List<File> dirs = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 30) dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        File mods = Mods.dir(this);
        // getParentFile can return null; such an entry is skipped by the null check in the loop.
        if (mods != null) dirs.add(mods.getParentFile());
        dirs.add(getExternalFilesDir(null));
        for (File dir : dirs) {
            if (dir == null) continue;
            File f = new File(dir, name);
            try {
                // Opening in append mode and closing at once tests writability without losing
                // content, though it creates an empty file when none was there.
                new FileOutputStream(f, true).close();
                return f;
            } catch (Throwable ignored) {}
        }
        // Null means that no candidate folder could be written to.
        return null;
    }

    private static String stamp(long time) {
        // Formats the time in the device's default time zone, with dashes and an underscore so the
        // result is safe in a file name; a new formatter is made on each call because
        // SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date(time));
    }

    private native void appPause();
    private native void appResume();
    private native void soundPause(boolean p);
    /** A phone call is on - the sound is paused. */
    private boolean inCall;
    /** The audio mode listener (API 31 on). */
    private Object modeListener;

    /** The call state changed: the sound follows it. */
    private void callState(boolean busy) {
        // Only a real change passes: the second "busy" in a row is dropped.
        if (busy == inCall) return;
        inCall = busy;
        // While the game is paused the sound is already paused, so nothing is sent; on resume,
        // startPlaying unpauses the sound and watchCalls(true) re-reads the mode, pausing it again
        // if a call is still on.
        if (layerLoaded && playing) soundPause(busy);
    }

    /**
     * Follows the phone calls while the game plays: through the audio
     * mode from API 31 on, through the phone state before.
     */
    @SuppressWarnings("deprecation")
    private void watchCalls(boolean on) {
        // Nothing is watched before the layer is loaded, since callState would have nothing to
        // pause.
        if (!layerLoaded) return;
        if (Build.VERSION.SDK_INT >= 31) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            if (on) {
                // The listener is created and added only once, and it runs on the main executor,
                // so callState always runs on the UI thread in this branch.
                if (modeListener == null) {
                    AudioManager.OnModeChangedListener ml = m -> callState(busyMode(m));
                    am.addOnModeChangedListener(getMainExecutor(), ml);
                    modeListener = ml;
                }
                // a call may already be on
                callState(busyMode(am.getMode()));
            } else if (modeListener != null) {
                am.removeOnModeChangedListener((AudioManager.OnModeChangedListener) modeListener);
                modeListener = null;
                // Resetting inCall means the next watchCalls(true) always acts on the fresh mode,
                // even if it matches the state before the pause.
                inCall = false;
            }
        } else {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (tm == null) return;
            try {
                if (on) {
                    // One PhoneStateListener is created lazily and reused; any state other than
                    // IDLE, ringing or off-hook, counts as busy.
                    if (callListener == null) callListener = new PhoneStateListener() {
                        @Override public void onCallStateChanged(int state, String number) { callState(state != TelephonyManager.CALL_STATE_IDLE); }
                    };
                    tm.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
                } else if (callListener != null) {
                    // LISTEN_NONE stops the updates without dropping the listener object, so a
                    // later resume reuses it.
                    tm.listen(callListener, PhoneStateListener.LISTEN_NONE);
                    inCall = false;
                }
            } catch (SecurityException e) { /* no permission, no call watching */ }
        }
    }
    private PhoneStateListener callListener;

    @Override
    protected void onResume() {
        // The bars are hidden, then startPlaying unpauses the sound, and watchCalls runs last so
        // that a call still on pauses the sound again right away.
        super.onResume();
        hideBars();
        startPlaying();
        watchCalls(true);
    }

    /** Starts the video, the sound and the game clock again. */
    private void startPlaying() {
        // Only a prepared player is started; an unprepared one starts itself from its prepared
        // listener, which checks playing.
        if (videoPlayer != null && videoPrepared && !videoPlayer.isPlaying()) videoPlayer.start();
        // The flag check makes a repeated resume a no-op, so appResume is never sent twice in a
        // row.
        if (layerLoaded && !playing) {
            playing = true;
            // The sound is unpaused before the clock resumes, the reverse of the order stopPlaying
            // uses.
            soundPause(false);
            appResume();
        }
    }

    /* --------------------------------------------- hide the bars -- */

    /** The bars are hidden again when the window gets its focus back. */
    @Override
    public void onWindowFocusChanged(boolean focus) {
        // Dialogs and other windows can bring the system bars back, so they are hidden again
        // whenever focus returns.
        super.onWindowFocusChanged(focus);
        if (focus) hideBars();
    }

    /* ------------------------------------------------ keyboard -- */

    private EditText field;
    /**
     * True between showKeyboard(true) and showKeyboard(false); watchKeyboard reports a dismissal
     * only while it is set.
     */
    private boolean keyboardWanted; // the game asked for the keyboard
    /** The game's last knowledge of the field's text - the diff's base. */
    private String lastText = "";

    private EditText makeField() {
        EditText f = new EditText(this);
        f.setAlpha(0f);                 // invisible
        f.setFocusable(false);          // focusable only while the keyboard is wanted
        // Suggestions are turned off, so the keyboard sends plain typed text rather than composing
        // words that it might later replace.
        f.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // No fullscreen extract editor, so in landscape the keyboard does not cover the game with
        // its own text box.
        f.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        f.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every text change becomes a diff against lastText; since showKeyboard sets lastText
            // before calling setText, its own setText diffs to nothing and sends nothing.
            @Override public void afterTextChanged(Editable s) { handDown(lastText, s.toString()); }
        });
        // The editor action sends a newline.
        f.setOnEditorActionListener((v, a, e) -> { imeText("\n"); return true; });
        // Some keyboards send Enter only as a key event.
        f.setOnKeyListener((v, key, ev) -> {
            // Only ACTION_DOWN is handled, so a press and release of Enter sends one newline, not
            // two.
            if (ev.getAction() == KeyEvent.ACTION_DOWN
                && (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                imeText("\n");
                return true;
            }
            // A backspace on an empty field changes no text, so it goes to the game directly.
            if (ev.getAction() == KeyEvent.ACTION_DOWN
                && (key == KeyEvent.KEYCODE_DEL || key == KeyEvent.KEYCODE_FORWARD_DEL)
                && f.getText().length() == 0) {
                // The field is empty, so afterTextChanged would never fire; sending the backspace
                // here still lets the game delete its own text, e.g. a name prefilled on the
                // game's side but cleared in the field.
                imeBackspace();
                return true;
            }
            // Any other key is left to the EditText.
            return false;
        });
        return f;
    }

    /**
     * Hands the change of the field's text to the game: backspaces for
     * what was taken away after the shared start, then the new characters.
     */
    private void handDown(String old, String text) {
        // The shared start of both texts is counted in chars, e.g. old "cat" and new "cart" share
        // "ca", so common is 2.
        int common = 0, max = Math.min(old.length(), text.length());
        while (common < max && old.charAt(common) == text.charAt(common)) common++;
        // If the shared start ends on the first half of a surrogate pair, it steps back one char,
        // so the whole code point is deleted and sent again rather than split.
        if (common > 0 && Character.isHighSurrogate(old.charAt(common - 1))) common--;
        // Backspaces are counted in code points, so an emoji made of two chars costs one
        // backspace; for "cat" to "cart" this gives 1 backspace, for the "t".
        int back = old.codePointCount(common, old.length());
        while (back-- > 0) imeBackspace();

        int cp;
        // Each new code point is sent as its own string, in order: for "cat" to "cart" these are
        // "r" then "t".
        for (int i = common; i < text.length(); i += Character.charCount(cp)) {
            cp = text.codePointAt(i);
            imeText(new String(Character.toChars(cp)));
        }
        // The new text becomes the base for the next diff.
        lastText = text;
    }

    /** Height of the keyboard in window pixels - 0 if no keyboard is seen. */
    private int imeHeight = -1;

    /** The keyboard is shown. */
    private boolean imeVisible;

    /**
     * The window is not resized for the keyboard; from API 30 on the
     * keyboard's frame goes to the game, and the game learns when the
     * player closed the keyboard it asked for.
     */
    private void watchKeyboard(View root) {
        // With ADJUST_NOTHING the window keeps its size when the keyboard opens, so the game
        // surface is never resized by it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Insets for the keyboard as a type exist only from API 30; older systems stop here, so
        // the game gets no keyboard frame.
        if (Build.VERSION.SDK_INT < 30) return;
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // The keyboard's height is the bottom inset of the ime type, and 0 when it is hidden.
            boolean vis = insets.isVisible(WindowInsets.Type.ime());
            int h = vis ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
            boolean shifted = vis != imeVisible;
            boolean hidden = imeVisible && !vis;
            // The first pass always goes through because imeHeight starts at -1, so even a hidden
            // keyboard with height 0 is reported once; after that, unchanged insets return early.
            if (!shifted && h == imeHeight) return insets;
            imeVisible = vis;
            imeHeight = h;
            // The fields are updated before this check, so a later change compares against the
            // latest values.
            if (!layerLoaded) return insets;
            imeFrame(vis, h);
            // showKeyboard(false) clears keyboardWanted before hiding the keyboard, so only a
            // keyboard closed by the player, while the game still wants it, counts as dismissed.
            if (hidden && keyboardWanted) imeDismissed();
            return insets;
        });
    }

    /**
     * Pairs a mod's folder name with its title. label shows only the folder when the title is
     * empty or the same as the folder, otherwise "Title (folder)"; e.g. title "Foo" in folder
     * "foo_1" gives "Foo (foo_1)", with " — N%" added when a check exists whose noProject is
     * false.
     */
    private static final class InstalledMod {
        final String folder, title;
        InstalledMod(String folder, String title) { this.folder = folder; this.title = title; }
        String label() {
            ModCheck c = ModCheck.of(folder);
            String base = title.isEmpty() || title.equals(folder) ? folder : title + " (" + folder + ")";
            return c == null || c.noProject ? base : base + " — " + c.score() + "%";
        }
    }

    /* ----------------------------------------- videos and labels -- */

    /** A cutscene is played by Android's MediaPlayer on its own surface above the game. */
    private MediaPlayer videoPlayer;
    /** The player is prepared and may be started. */
    private boolean videoPrepared;
    /**
     * Created in startGame and made visible only while a cutscene is wanted.
     */
    private SurfaceView videoSurface;
    /** The content root the video and the labels are laid out in. */
    private FrameLayout videoRoot;
    /**
     * The asset name and the byte range within it that holds the video.
     */
    private String videoAsset;
    /**
     * videoStartPending adds videoOffset to the asset's own start offset and plays exactly
     * videoLength bytes.
     */
    private long videoOffset, videoLength;
    /**
     * Set and cleared by the video surface's callbacks; videoStartPending waits for it.
     */
    private boolean videoSurfaceReady;

    /**
     * Callable from any thread, since it posts to the UI thread; a running video is released
     * first, so a new call replaces the old cutscene.
     */
    public void videoPlay(String asset, long offset, long length) {
        runOnUiThread(() -> {
            videoRelease();
            videoAsset = asset; videoOffset = offset; videoLength = length;
            // The surface is there already: start at once.
            if (videoSurface.getVisibility() == View.VISIBLE && videoSurfaceReady) {
                videoStartPending();
            } else {
                // Making the view visible builds its surface, and its surfaceCreated callback
                // calls videoStartPending, which finds the stored asset.
                videoSurface.setVisibility(View.VISIBLE); // builds the surface, surfaceCreated starts the video
            }
        });
    }

    public void videoStop() {
        // videoAsset is cleared first, so a later surfaceCreated cannot restart the video;
        // videoEnded is not sent here, unlike in videoFinished.
        runOnUiThread(() -> { videoAsset = null; videoRelease(); videoSurface.setVisibility(View.GONE); });
    }

    /** Starts the pending video once its surface is ready. */
    private void videoStartPending() {
        // Nothing starts without a pending asset and a ready surface, or while a player already
        // exists.
        if (videoAsset == null || !videoSurfaceReady || videoPlayer != null) return;
        try {
            android.content.res.AssetFileDescriptor afd = getAssets().openFd(videoAsset);
            MediaPlayer mp = new MediaPlayer();
            // The asset may lie at an offset within the APK, so the video's own offset is added to
            // it and the video plays as a byte slice of that file.
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() + videoOffset, videoLength);
            // MediaPlayer duplicates the descriptor it is given, so the asset descriptor can be
            // closed right after setDataSource.
            afd.close();
            mp.setDisplay(videoSurface.getHolder());
            // prepareAsync ends here on the UI thread; the surface is fitted to the video's real
            // size, and the video starts only while the game plays, so a prepare that finishes
            // during a pause waits for startPlaying.
            mp.setOnPreparedListener(p -> {
                videoPrepared = true;
                videoFit(p.getVideoWidth(), p.getVideoHeight());  // keep the aspect
                if (playing) p.start();
            });
            mp.setOnCompletionListener(p -> videoFinished());
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and videoFinished runs only once.
            mp.setOnErrorListener((p, w, e) -> { videoFinished(); return true; });
            videoPlayer = mp;
            // The new player counts as unprepared until its prepared listener fires.
            videoPrepared = false;
            mp.prepareAsync();
        } catch (Exception e) {
            // An asset that cannot be opened or set up is treated as a finished video, so the game
            // is told the cutscene is over instead of waiting.
            videoFinished();
        }
    }

    /** Fits the video surface into the content root, keeping the aspect. */
    private void videoFit(int vw, int vh) {
        // Fits by width first, then by height if needed, e.g. a root of 2400x1080 and a 1920x1080
        // video give a height of 1350, which is too tall, so the size becomes 1080 high and 1920
        // wide, centred.
        int cw = videoRoot.getWidth(), ch = videoRoot.getHeight();
        // A zero size on either side, such as a root not yet laid out, leaves the layout
        // unchanged.
        if (vw <= 0 || vh <= 0 || cw <= 0 || ch <= 0) return;
        // The products are taken as long so that large sizes cannot overflow int before the
        // division.
        int w = cw, h = (int) ((long) cw * vh / vw);
        if (h > ch) { h = ch; w = (int) ((long) ch * vw / vh); }
        videoSurface.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    private void videoFinished() {
        // Cleared first so that the surface's callbacks cannot start the same video again.
        videoAsset = null;
        videoRelease();
        videoSurface.setVisibility(View.GONE);
        // the game learns that the cutscene is over
        if (layerLoaded) videoEnded();
    }

    private void videoRelease() {
        if (videoPlayer == null) return;
        // stop throws IllegalStateException in some player states, such as before prepare, so it
        // is wrapped; release always follows.
        try { videoPlayer.stop(); } catch (Exception ignored) {}
        videoPlayer.release();
        videoPlayer = null;
        // videoPlayer is set to null so that videoStartPending can create a new player.
        videoPrepared = false;
    }

    /** The caption label drawn over the video. */
    private TextView label;

    /** The label fonts taken out of the assets, by asset and offset. */
    private final HashMap<String, Typeface> labelFonts = new HashMap<>();

    /**
     * Empty or missing input uses the system font without touching the cache.
     */
    private Typeface labelFont(String asset, long offset, long length) {
        if (asset == null || asset.isEmpty() || length <= 0) return Typeface.DEFAULT;
        // The key is the asset and offset, so the same font is loaded once per activity, and a
        // failed one is stored as DEFAULT and not tried again.
        String key = asset + "@" + offset;
        Typeface ready = labelFonts.get(key);
        if (ready != null) return ready;
        Typeface nf = Typeface.DEFAULT;
        // The cache file is named by offset and length, e.g. offset 1000 and length 50000 give
        // "label-font-1000-50000.ttf".
        File out = new File(getCacheDir(), "label-font-" + offset + "-" + length + ".ttf");
        try {
            // A cache file of exactly the right length is reused as is; any other length,
            // including a missing file of length 0, is copied again.
            if (out.length() != length) { // the font is copied out of the asset once
                try (InputStream in = getAssets().openFd(asset).createInputStream();
                     OutputStream w = new FileOutputStream(out)) {
                    long skip = offset;
                    // skip may move less than asked, so it loops; a skip of 0 or less counts as
                    // the asset ending early.
                    while (skip > 0) {
                        long s = in.skip(skip);
                        if (s <= 0) throw new IOException("the asset ended before the font");
                        skip -= s;
                    }
                    byte[] buf = new byte[65536];
                    long left = length;
                    while (left > 0) {
                        // Each read is capped at what is left, so exactly length bytes are written
                        // even when the asset goes on past the font.
                        int r = in.read(buf, 0, (int) Math.min(buf.length, left));
                        if (r < 0) throw new IOException("the asset ended inside the font");
                        w.write(buf, 0, r);
                        left -= r;
                    }
                }
            }
            nf = Typeface.createFromFile(out);
            Log.i(TAG, "labels: font of " + length + " bytes at " + offset + " in " + asset + " loaded");
        } catch (Exception e) {
            Log.w(TAG, "labels: the font at " + offset + " in " + asset + " did not load - the system font draws", e);
            // A partial file is deleted so that its wrong length cannot look like a finished font
            // to a later run.
            out.delete();
        }
        labelFonts.put(key, nf);
        return nf;
    }

    public void labelShow(boolean text, byte[] utf8, float x, float y, float w, float h,
                          float fontSize, int color, float scaleX, int just, String fontAsset, long fontOffset, long fontLength) {
        // The text is decoded on the calling thread, before posting, so the UI code works on a
        // String.
        String t = new String(utf8, StandardCharsets.UTF_8);
        runOnUiThread(() -> {
            // A call with text false only hides the label; it keeps its font and position for the
            // next show.
            if (!text) {
                if (label != null) label.setVisibility(View.GONE);
                return;
            }
            // Before startGame has built the root there is nowhere to place the label.
            if (videoRoot == null) return;
            // The label is created lazily, added once at the top left with a wrapped size, and
            // after that moved with setX and setY.
            if (label == null) {
                label = new TextView(this);
                label.setIncludeFontPadding(false);
                label.setBackgroundColor(Color.TRANSPARENT);
                label.setClickable(false);
                label.setFocusable(false);
                videoRoot.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
            }
            // The game's coordinates are scaled to the content root.
            int rw = videoRoot.getWidth(), rh = videoRoot.getHeight();
            // The game's coordinate space is scaled to the root, e.g. a game width of 1024 in a
            // root 2048 pixels wide gives sx 2; a zero size on either side keeps a scale of 1.
            float sx = (w > 0 && rw > 0) ? rw / w : 1f;
            float sy = (h > 0 && rh > 0) ? rh / h : 1f;
            label.setTypeface(labelFont(fontAsset, fontOffset, fontLength));
            // The font size follows the vertical scale in plain pixels, e.g. a size of 20 with sy
            // 2 gives 40 px.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * sy);
            label.setTextColor(color);
            // just: 0 left, 1 center, 2 right
            label.setGravity(just == 1 ? Gravity.CENTER_HORIZONTAL : just == 2 ? Gravity.RIGHT : Gravity.LEFT);
            label.setText(t);
            // scaleX stretches the drawn text sideways without changing the measured width used
            // below.
            label.setScaleX(scaleX);
            label.setVisibility(View.VISIBLE);

            // The width is capped at the root's width, so long text wraps there; before layout,
            // 65536 is used as a loose cap.
            label.measure(View.MeasureSpec.makeMeasureSpec(rw > 0 ? rw : 65536, View.MeasureSpec.AT_MOST),
                          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int lw = label.getMeasuredWidth(), lh = label.getMeasuredHeight();

            float left = x * sx;
            // For centred text half the width is taken off the left edge, for right-aligned text
            // all of it, e.g. x 512, sx 2 and a width of 300 centred give 1024 - 150 = 874.
            if (just == 1) left -= lw / 2f; else if (just == 2) left -= lw;
            label.setX(left);
            label.setY(y * sy - lh);     // y is the label's bottom
        });
    }

    /* --------------------------------------------------- keyboard -- */

    /** Shows the keyboard on the field with the game's text - or hides it. */
    public void showKeyboard(boolean show, String text) {
        // Posted to the UI thread, so the game may call this from its own thread.
        runOnUiThread(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm == null || field == null) return;
            // Set before either branch, so the insets listener already knows whether a hide that
            // follows was asked for by the game.
            keyboardWanted = show;
            if (show) {
                // lastText is set before setText, so the watcher diffs the new text against itself
                // and sends nothing to the game.
                lastText = text != null ? text : "";
                field.setText(lastText);
                // The cursor goes to the end, so typing appends to the game's text and backspace
                // deletes from its end.
                field.setSelection(field.getText().length());
                // The field is focusable only while the keyboard is wanted, so at other times it
                // cannot take focus from the game.
                field.setFocusable(true);
                field.setFocusableInTouchMode(true);
                field.requestFocus();
                // SHOW_IMPLICIT asks for the keyboard without forcing it to stay open.
                imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            } else {
                // The keyboard is hidden, focus dropped and the field made unfocusable again.
                imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                field.clearFocus();
                field.setFocusable(false);
                // The bars are hidden again once the keyboard is put away.
                hideBars();
            }
        });
    }

    /* ---------------------------------------------- the screen -- */

    public void keepScreenOn(boolean on) {
        // Window flags are changed on the UI thread, so the game can call this from any thread.
        runOnUiThread(() -> {
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    private void hideBars() {
        // From API 30 the window draws behind the bars, hides them, and lets a swipe show them
        // only briefly.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController wic = getWindow().getInsetsController();
            if (wic != null) {
                wic.hide(WindowInsets.Type.systemBars());
                wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // 5894 = LAYOUT_STABLE | LAYOUT_HIDE_NAVIGATION | LAYOUT_FULLSCREEN |
            // HIDE_NAVIGATION | FULLSCREEN | IMMERSIVE_STICKY.
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /* ------------------------------------------------------- input -- */

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The activity receives touches no view under them handled, and before the layer loads
        // they go to the default handling.
        if (!layerLoaded) return super.onTouchEvent(e);
        // phases: 0 down, 1 move, 3 up, 4 cancel
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // On DOWN and POINTER_DOWN only the pointer at the action index changed, so only
                // that one is sent with phase 0.
                int i = e.getActionIndex();
                touch(e.getPointerId(i), 0, e.getX(i), e.getY(i));
                return true;
            }
            // MOVE events carry every pointer that is down, so each one is sent with phase 1.
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++)
                    touch(e.getPointerId(i), 1, e.getX(i), e.getY(i));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // On UP and POINTER_UP only the pointer at the action index has lifted, and it is
                // sent with phase 3.
                int i = e.getActionIndex();
                touch(e.getPointerId(i), 3, e.getX(i), e.getY(i));
                return true;
            }
            // CANCEL ends every pointer, so each one is sent with phase 4.
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < e.getPointerCount(); i++)
                    touch(e.getPointerId(i), 4, e.getX(i), e.getY(i));
                return true;
            default:
                // Other actions, such as hover, go to the default handling.
                return super.onTouchEvent(e);
        }
    }

    /* ===========================================  SurfaceHolder.Callback == */

    private native void touch(int pointer, int phase, float x, float y);
    /**
     * Called with null from surfaceDestroyed, so the native layer has to accept a missing surface.
     */
    private native void setSurface(Surface surface);
    /** The video has ended. */
    private native void videoEnded();
    private native void imeInit();
    private native void imeText(String text);
    private native void imeBackspace();
    // The player closed the keyboard.
    private native void imeDismissed();
    /** The keyboard's visibility and height in window pixels. */
    private native void imeFrame(boolean visible, int height);
    private native void modsImportDone();
    /**
     * Runs the game on the calling thread and returns only when the game ends, which is why the
     * game thread logs "finished by itself" right after it.
     */
    private native String probe(byte[] image, String home, int width, int height, float density, String docs);
    private native void setAssets(AssetManager assets, String docs);
    private native void setLocale(String tag);
    private native void setModsDir(String dir);
    private native void setReport(int fd);
    private native void setSavesDir(String dir);
    private native void setScreenClass(int smallestWidthDp, float xdpi, float ydpi, int densityDpi);

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // No surface is handed over while the layer is not loaded.
        if (!layerLoaded) return;
        // The display mode is chosen before the surface reaches the native layer.
        fixRefreshRate(holder.getSurface());
        setSurface(holder.getSurface());
    }

    /**
     * Asks for a 60 Hz display mode at the current resolution and, from
     * API 30, for a fixed 60 frame rate on the surface; what was asked
     * for goes into the report.
     */
    @SuppressWarnings("deprecation")
    private void fixRefreshRate(Surface surface) {
        // Any failure here is only logged, so an odd display never stops the surface from being
        // handed on.
        try {
            Display disp = getWindowManager().getDefaultDisplay();
            Display.Mode cur = disp.getMode();
            int bestId = -1;
            // The first supported mode with the current physical size and a rate within 1 Hz of 60
            // wins, e.g. 59.94 or 60.0 qualifies, while 90 or 120 does not.
            for (Display.Mode m : disp.getSupportedModes()) {
                if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                    && m.getPhysicalHeight() == cur.getPhysicalHeight()
                    && Math.abs(m.getRefreshRate() - 60f) < 1f) { bestId = m.getModeId(); break; }
            }
            if (bestId != -1) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // The attributes are written only when the preferred mode actually changes.
                if (lp.preferredDisplayModeId != bestId) {
                    lp.preferredDisplayModeId = bestId;
                    getWindow().setAttributes(lp);
                }
            }
            String rate = "no 60 Hz mode (none at this resolution)";
            if (bestId != -1) {
                // The chosen mode is looked up again only to put its exact rate into the report.
                for (Display.Mode m : disp.getSupportedModes())
                    if (m.getModeId() == bestId) rate = "mode " + bestId + " at " + m.getRefreshRate() + " Hz";
            }
            // Surface.setFrameRate exists from API 30 and needs a valid surface; it is asked for
            // only when a 60 Hz mode was found.
            if (Build.VERSION.SDK_INT >= 30 && bestId != -1 && surface != null && surface.isValid()) {
                surface.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            }
            rate += bestId != -1 ? ", frame rate 60 fixed" : ", the frame rate left to Android";
            // The report line holds the current rate next to what was asked for.
            say("display: " + cur.getRefreshRate() + " Hz now; asked for " + rate);
        } catch (Throwable t) {
            Log.e(TAG, "the refresh rate was not fixed", t);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The surface is handed on after every size or format change, not only the first one.
        if (!layerLoaded) return;
        setSurface(holder.getSurface());
        // After the first change the worker already exists, so later changes only update the
        // surface.
        if (worker != null) return;
        // The game thread starts once, with the screen's real size.
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        // getRealMetrics gives the full display, bar areas included, and that size is the one
        // passed to probe.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        final int dispW = dm.widthPixels, dispH = dm.heightPixels;
        float density = getResources().getDisplayMetrics().density;
        // The thread is created with a 16 MB stack and named "dd-game".
        worker = new Thread(null, () -> {
            try {
                File home = new File(getFilesDir(), "home");
                home.mkdirs();
                File docs = new File(getFilesDir(), "DarkestDungeon.app");
                docs.mkdirs();
                // The saves folder is set only when external storage gives a folder; otherwise
                // setSavesDir is never called.
                File ext = getExternalFilesDir(null);
                if (ext != null) {
                    File saves = new File(ext, "saves");
                    saves.mkdirs();
                    setSavesDir(saves.getAbsolutePath());
                }
                // The mods steps run in this order before setAssets and probe, so the mods are
                // ready before the game reads its resources.
                File modsDir = Mods.dir(this);
                if (modsDir != null) {
                    setModsDir(modsDir.getAbsolutePath());
                    Mods.loadLayoutKeys(this);
                    Mods.loadMergeBase(this);
                    Textures.loadBase(this);
                    watchTextures();
                    // Each line returned by prepareAll is logged and reported with a "mods: "
                    // prefix.
                    for (String line : Mods.prepareAll(modsDir)) modsSay("mods: " + line);
                } else {
                    modsSay("mods: Android gave no folder in Android/media - no mods this time");
                }
                setLocale(Locale.getDefault().toLanguageTag());
                setScreenClass(getResources().getConfiguration().smallestScreenWidthDp,
                               dm.xdpi, dm.ydpi, dm.densityDpi);
                stage("surface is there, the thread has started");
                // The game's resources come from the APK through the AssetManager, with docs as
                // the folder path handed along.
                setAssets(getAssets(), docs.getAbsolutePath());
                stage("resources taken from the APK");
                // The whole image is read into memory, and its size is reported in whole MB.
                byte[] code = read(IMAGE);
                stage("image read, " + (code.length >> 20) + " MB");

                probe(code, home.getAbsolutePath(), dispW, dispH, density, docs.getAbsolutePath());
                stage("the game finished by itself");
            } catch (Throwable t) {
                // A failure anywhere above is reported as "BROKE OFF" and the thread ends; worker
                // stays set, so no second game thread starts in this process.
                writeFailure("BROKE OFF", t);
                Log.e(TAG, "broke off", t);
            }
        }, "dd-game", 1 << 24); // 16 MB stack
        worker.start();
    }

    /** One startup step into the report. */
    private void stage(String s) {
        // Every startup step goes into the report with a "stage: " prefix, so the last stage shown
        // tells how far the startup got.
        say("stage: " + s);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!layerLoaded) return;
        // The native layer is given null before the holder finishes destroying the surface, so it
        // stops drawing into it.
        setSurface(null);
    }

    /** The progress of a mod's textures being made ready for the phone. */
    private AlertDialog texturesWindow;

    private void watchTextures() {
        // The progress hook may run on any thread, so every update is posted to the UI thread.
        Textures.progress = (mod, done, total) -> runOnUiThread(() -> {
            // A count at or past the total closes the window, and the next progress opens a new
            // one.
            if (done >= total) {
                if (texturesWindow != null) { texturesWindow.dismiss(); texturesWindow = null; }
                return;
            }
            String msg = Mods.t("Мод «", "The mod \"") + mod + Mods.t("» готовится для телефона: текстуры ", "\" is being made ready for the phone: textures ")
                + done + " / " + total + Mods.t(". Это делается один раз.", ". This is done once.");
            if (texturesWindow == null) {
                // The window is created on the first update, cannot be cancelled, and hides the
                // bars again when dismissed.
                texturesWindow = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(Mods.t("Подготовка мода", "Preparing a mod"))
                    .setMessage(msg).setCancelable(false).create();
                texturesWindow.setOnDismissListener(d -> hideBars());
                texturesWindow.show();
            } else if (done % 5 == 0) {
                texturesWindow.setMessage(msg);
            }
        });
    }

    /* ------------------------------------------------------ mods -- */

    /** A line into the log and the report. */
    private void modsSay(String line) { Log.i(TAG, line); say(line); }

    /** The installed mods with their folders and titles. */
    private List<InstalledMod> installedMods() {
        // An empty list is returned when there is no mods folder or it cannot be listed.
        List<InstalledMod> mods = new ArrayList<>();
        File root = Mods.dir(this);
        File[] dirs = root == null ? null : root.listFiles();
        if (dirs == null) return mods;
        // Folders are sorted by path, so the overview and the delete list show the mods in the
        // same order.
        Arrays.sort(dirs);
        for (File d : dirs) {
            // Plain files and folders whose names start with a dot are not mods here.
            if (!d.isDirectory() || d.getName().startsWith(".")) continue;
            String title = d.getName();
            File proj = new File(d, "project.xml");
            if (proj.isFile()) {
                try {
                    String text = new String(Mods.readAll(proj), StandardCharsets.UTF_8);
                    // The first <Title> in project.xml is used, trimmed, e.g. "<Title>  My Mod
                    // </Title>" gives "My Mod"; an empty title or a read error keeps the folder
                    // name.
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("<Title>([^<]*)</Title>").matcher(text);
                    if (m.find() && !m.group(1).trim().isEmpty()) title = m.group(1).trim();
                } catch (Throwable ignored) {}
            }
            mods.add(new InstalledMod(d.getName(), title));
        }
        return mods;
    }

    /** The mods overview: import and delete. */
    public void importMods() {
        runOnUiThread(() -> {
            // A running import or deletion stops the overview here with a toast.
            if (modsBusy) {
                Toast.makeText(this, Mods.t("Моды сейчас импортируются или удаляются - подождите", "Mods are being imported or deleted - wait a moment"), Toast.LENGTH_LONG).show();
                return;
            }
            List<InstalledMod> installed = installedMods();
            StringBuilder msg = new StringBuilder();
            if (installed.isEmpty()) msg.append(Mods.t("Модов пока нет.", "No mods yet."));
            for (InstalledMod mod : installed) {
                msg.append("• ").append(mod.label());
                ModCheck c = ModCheck.of(mod.folder);
                // The check's verdict is added only when a check exists whose noProject is false.
                if (c != null && !c.noProject) msg.append(": ").append(c.verdict());
                msg.append('\n');
            }
            msg.append('\n').append(Mods.t("Мод включается у ячейки сохранения, кнопкой с молотком.", "A mod is switched on at a save slot, with the hammer button."));
            AlertDialog.Builder dlg = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Mods.t("Моды", "Mods"))
                .setMessage(msg.toString().trim())
                .setPositiveButton(Mods.t("Импорт", "Import"), (d, i) -> pickModZips())
                .setNegativeButton(Mods.t("Закрыть", "Close"), null);
            // The Delete button is offered only when at least one mod is installed.
            if (!installed.isEmpty())
                dlg.setNeutralButton(Mods.t("Удалить", "Delete"), (d, i) -> chooseModsToDelete(installed));
            AlertDialog window = dlg.create();
            // Closing the overview hides the bars again.
            window.setOnDismissListener(d -> hideBars());
            window.show();
        });
    }

    private void chooseModsToDelete(List<InstalledMod> installed) {
        String[] labels = new String[installed.size()];
        // picked follows the checkboxes through the callback, so it holds the choices when Delete
        // is pressed.
        boolean[] picked = new boolean[installed.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = installed.get(i).label();
        AlertDialog window = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(Mods.t("Какие моды удалить?", "Which mods to delete?"))
            .setMultiChoiceItems(labels, picked, (d, which, on) -> picked[which] = on)
            .setPositiveButton(Mods.t("Удалить", "Delete"), (d, i) -> {
                List<InstalledMod> chosen = new ArrayList<>();
                for (int k = 0; k < picked.length; k++) if (picked[k]) chosen.add(installed.get(k));
                // Pressing Delete with nothing ticked does nothing.
                if (!chosen.isEmpty()) confirmModsDelete(chosen);
            })
            .setNegativeButton(Mods.t("Отмена", "Cancel"), null)
            .create();
        window.setOnDismissListener(d -> hideBars());
        window.show();
    }

    /** Warns that the saves with these mods on lose the mods' content. */
    private void confirmModsDelete(List<InstalledMod> mods) {
        StringBuilder msg = new StringBuilder();
        // The warning lists titles, not folders.
        for (InstalledMod mod : mods) msg.append("• ").append(mod.title).append('\n');
        msg.append('\n').append(Mods.t("Сохранения, где эти моды включены, потеряют их содержимое: героев, предметы, подземелья мода. Большой мод (новые классы, здания) может сделать такой сейв незагружаемым.", "Saves with these mods on lose their content: the mods' heroes, items, dungeons. A big mod (new classes, buildings) may leave such a save unable to load."));
        AlertDialog window = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(Mods.t("Удалить моды?", "Delete the mods?"))
            .setMessage(msg.toString().trim())
            .setPositiveButton(Mods.t("Удалить", "Delete"), (d, i) -> deleteMods(mods))
            .setNegativeButton(Mods.t("Отмена", "Cancel"), null)
            .create();
        window.setOnDismissListener(d -> hideBars());
        window.show();
    }

    private void deleteMods(List<InstalledMod> mods) {
        File root = Mods.dir(this);
        // Without a mods folder nothing is deleted, and modsBusy stays unchanged.
        if (root == null) return;
        // Busy is set before the thread starts and cleared only on the UI thread after every mod
        // has been tried.
        modsBusy = true;
        AlertDialog window = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(Mods.t("Удаление модов", "Deleting mods"))
            .setMessage(Mods.t("Подсчёт файлов...", "Counting the files..."))
            .setCancelable(false).create();
        window.setOnDismissListener(d -> hideBars());
        window.show();
        new Thread(() -> {
            StringBuilder report = new StringBuilder();
            int gone = 0;
            for (InstalledMod mod : mods) {
                String title = mod.title;
                // Each mod's deletion reports its file count, and the count is posted to the
                // progress window.
                boolean ok = Mods.deleteMod(root, mod.folder, (done, total) -> runOnUiThread(() ->
                    window.setMessage(title + "\n\n" + Mods.t("Удалено файлов: ", "Files deleted: ") + done + " / " + total)));
                if (ok) { report.append("✓ ").append(mod.title).append('\n'); gone++; }
                else report.append("✗ ").append(mod.title).append(Mods.t(": не удалось удалить\n", ": could not be deleted\n"));
                // A failed mod is logged with "FAILED" and the loop goes on with the next one.
                modsSay("mods: delete " + mod.folder + (ok ? "" : " FAILED"));
            }
            // A final copy of the count, for use inside the lambda.
            int removed = gone;
            runOnUiThread(() -> {
                window.dismiss();
                modsBusy = false;
                AlertDialog.Builder done = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(removed > 0 ? Mods.t("Моды удалены", "Mods deleted") : Mods.t("Моды не удалены", "No mods deleted"))
                    .setMessage(report.toString().trim() + (removed > 0
                        ? "\n\n" + Mods.t("Игра читает моды при запуске - перезапустите её.", "The game reads mods when it starts - restart it.") : ""))
                    .setCancelable(false);
                // Restart is offered only when at least one mod was removed; otherwise there is
                // just OK.
                if (removed > 0) {
                    done.setPositiveButton(Mods.t("Перезапустить", "Restart"), (dd, i) -> restartGame());
                    done.setNegativeButton(Mods.t("Позже", "Later"), null);
                } else {
                    done.setPositiveButton("OK", null);
                }
                AlertDialog w = done.create();
                w.setOnDismissListener(d -> hideBars());
                w.show();
            });
        }, "dd-mods").start();
    }

    private void pickModZips() {
        runOnUiThread(() -> {
            // A second picker cannot open while one is busy.
            if (modsBusy) return;
            try {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                // The type is left open, with three zip-like MIME types suggested, so zips that a
                // provider labels as plain binary can be picked too.
                i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/zip", "application/x-zip-compressed", "application/octet-stream"});
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // Busy is set just before the picker opens, and onActivityResult clears it.
                modsBusy = true;
                startActivityForResult(i, REQ_MODS);
            } catch (Throwable t) {
                // If the picker cannot open, busy is cleared and the game is told the import is
                // over, so it does not wait for a result that will never come.
                modsBusy = false;
                modsSay("mods: the picker did not open - " + t);
                Toast.makeText(this, Mods.t("Не удалось открыть выбор файла: ", "Could not open the file picker: ") + t.getMessage(),
                    Toast.LENGTH_LONG).show();
                // the game learns that the import is over
                if (layerLoaded) modsImportDone();
            }
        });
    }

    /* ----------------------------------------------------- saves -- */

    private volatile boolean savesBusy; // a saves picker or copy is under way

    private AlertDialog.Builder dialog() {
        // Every dialog in the saves part uses this device default alert theme.
        return new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }
    private void show(AlertDialog.Builder b) {
        AlertDialog w = b.create();
        // Each dialog shown through here hides the bars again when it closes.
        w.setOnDismissListener(d -> hideBars());
        w.show();
    }

    /** The saves: import and export, with the slots shown. */
    public void manageSaves() {
        runOnUiThread(() -> {
            // While a picker or copy is under way, the dialog is simply not shown.
            if (savesBusy) return;
            File root = Saves.root(this);
            StringBuilder msg = new StringBuilder(Mods.t(
                "Импорт: выберите папку с сохранениями - с ПК это папка profile_N (Steam: userdata/<id>/262060/remote) или папка, в которой они лежат. Занятая ячейка не теряется - старое уходит в saves/Darkest/replaced.\n\nЭкспорт: выберите папку - в ней появится копия всех сохранений.",
                "Import: pick a folder with saves - from the PC, a profile_N folder (Steam: userdata/<id>/262060/remote) or the folder holding them. A taken slot is not lost - the old one goes to saves/Darkest/replaced.\n\nExport: pick a folder - a copy of all the saves appears in it."));
            if (root != null) {
                msg.append("\n\n").append(Mods.t("Ячейки: ", "Slots: "));
                // Slots 0 to 8 are shown numbered 1 to 9, filled when taken, e.g. "1● 2○ … 9○",
                // with no space after the last one.
                for (int i = 0; i < Saves.SLOTS; i++)
                    msg.append(i + 1).append(Saves.taken(root, i) ? "●" : "○").append(i + 1 < Saves.SLOTS ? " " : "");
            }
            show(dialog()
                .setTitle(Mods.t("Сохранения", "Manage Saves"))
                .setMessage(msg.toString())
                .setPositiveButton(Mods.t("Импорт", "Import"), (d, i) -> pickFolder(REQ_SAVES_IN))
                .setNeutralButton(Mods.t("Экспорт", "Export"), (d, i) -> pickFolder(REQ_SAVES_OUT))
                .setNegativeButton(Mods.t("Отмена", "Cancel"), null));
        });
    }

    /** The folder picker - ACTION_OPEN_DOCUMENT_TREE. */
    private void pickFolder(int req) {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Write access is asked for only for export; import needs only read access.
            i.addFlags((req == REQ_SAVES_OUT ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0)
                     | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Busy is set before the picker opens and cleared again if it fails to open.
            savesBusy = true;
            startActivityForResult(i, req);
        } catch (Throwable t) {
            savesBusy = false;
            modsSay("saves: the folder picker did not open - " + t);
            Toast.makeText(this, Mods.t("Не удалось открыть выбор папки: ", "Could not open the folder picker: ") + t.getMessage(),
                Toast.LENGTH_LONG).show();
        }
    }

    /** Looks for profiles in the picked folder, off the UI thread. */
    private void savesPicked(int req, Uri chosen) {
        // A cancelled picker arrives here as a null uri and only clears busy.
        if (chosen == null) { savesBusy = false; return; }
        // Export needs no search, so it goes straight to the copy.
        if (req == REQ_SAVES_OUT) { savesExport(chosen); return; }
        new Thread(() -> {
            List<Saves.Node> profiles = new ArrayList<>();
            Saves.Node top = null;
            String error = null;
            boolean directSlot = false;
            try {
                top = Saves.top(this, chosen);
                // A picked folder whose name gives no slot but which is itself a profile leads to
                // asking the player for the slot; any other folder is searched for profiles.
                if (Saves.slotOf(top.name) < 0 && Saves.isProfile(this, top)) {
                    // a profile in a folder with no slot name: the player picks the slot
                    directSlot = true;
                } else {
                    Saves.findProfiles(this, top, 3, profiles);
                }
            } catch (Throwable e) { error = String.valueOf(e.getMessage()); }
            // Final copies of the search results, for use inside the UI lambda.
            Saves.Node found = top;
            boolean direct = directSlot;
            final String fail = error;
            runOnUiThread(() -> {
                // An error, or a search that found no profile, ends with a message and busy
                // cleared.
                if (fail != null || (!direct && profiles.isEmpty())) {
                    savesBusy = false;
                    show(dialog()
                        .setTitle(Mods.t("Сохранения не найдены", "No saves found"))
                        .setMessage(fail != null ? fail : Mods.t(
                            "В папке нет ни профиля (persist.game.json), ни папок profile_0..profile_8.",
                            "The folder has no profile (persist.game.json) and no profile_0..profile_8 folders."))
                        .setPositiveButton("OK", null));
                    return;
                }
                if (direct) { savesAskSlot(found); return; }
                // one profile per slot: the first one found is taken
                List<Saves.Node> unique = new ArrayList<>();
                List<Integer> slots = new ArrayList<>();
                for (Saves.Node p : profiles) {
                    int slot = Saves.slotOf(p.name);
                    if (slots.contains(slot)) continue;
                    unique.add(p); slots.add(slot);
                }
                savesConfirm(unique, slots);
            });
        }, "dd-saves").start();
    }

    /** A single profile folder: the player picks the slot. */
    private void savesAskSlot(Saves.Node folder) {
        File root = Saves.root(this);
        String[] items = new String[Saves.SLOTS];
        // Item i stands for slot i, shown as number i + 1, and a taken slot says where the old one
        // goes.
        for (int i = 0; i < Saves.SLOTS; i++)
            items[i] = Mods.t("Ячейка ", "Slot ") + (i + 1) + (root != null && Saves.taken(root, i)
                ? Mods.t(" - занята, старое уйдёт в replaced", " - taken, the old one goes to replaced") : "");
        show(dialog()
            .setTitle(Mods.t("В какую ячейку: ", "Into which slot: ") + folder.name)
            .setItems(items, (d, slot) -> {
                List<Saves.Node> f = new ArrayList<>();
                List<Integer> s = new ArrayList<>();
                f.add(folder); s.add(slot);
                // setItems gives the 0-based index, which is the slot number itself, and
                // savesImport clears busy when it ends.
                savesImport(f, s);
            })
            .setNegativeButton(Mods.t("Отмена", "Cancel"), (d, i) -> savesBusy = false)
            .setOnCancelListener(d -> savesBusy = false));
    }

    /** Confirms the import, with the slot each profile goes into. */
    private void savesConfirm(List<Saves.Node> folders, List<Integer> slots) {
        File root = Saves.root(this);
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < folders.size(); i++) {
            int slot = slots.get(i);
            // Each line reads as folder → slot, e.g. "profile_0 → slot 1", with a note when that
            // slot is taken.
            msg.append(folders.get(i).name).append(" → ").append(Mods.t("ячейка ", "slot ")).append(slot + 1);
            if (root != null && Saves.taken(root, slot))
                msg.append(Mods.t(" (занята: старое уйдёт в replaced)", " (taken: the old one goes to replaced)"));
            msg.append('\n');
        }
        show(dialog()
            .setTitle(Mods.t("Импортировать сохранения?", "Import the saves?"))
            .setMessage(msg.toString().trim())
            .setPositiveButton(Mods.t("Импорт", "Import"), (d, i) -> savesImport(folders, slots))
            .setNegativeButton(Mods.t("Отмена", "Cancel"), (d, i) -> savesBusy = false)
            .setOnCancelListener(d -> savesBusy = false));
    }

    private void savesImport(List<Saves.Node> folders, List<Integer> slots) {
        new Thread(() -> {
            File root = Saves.root(this);
            StringBuilder report = new StringBuilder();
            int imported = 0;
            // One stamp is used for the whole batch, so all the slots set aside in this import
            // share it.
            String stamp = Saves.stamp();
            for (int i = 0; i < folders.size(); i++) {
                Saves.Node folder = folders.get(i);
                int slot = slots.get(i);
                try {
                    if (root == null) throw new IOException(Mods.t("нет папки сохранений", "no saves folder"));
                    // The slot's current content is set aside before the copy, and the path it
                    // went to is shown when there was one.
                    File old = Saves.setAside(root, slot, stamp);
                    File target = new File(root, "profile_" + slot);
                    int files = Saves.copyIn(this, folder, target);
                    report.append("✓ ").append(folder.name).append(" → ")
                          .append(Mods.t("ячейка ", "slot ")).append(slot + 1)
                          .append(" (").append(files).append(Mods.t(" файлов)", " files)")).append('\n');
                    if (old != null) report.append("    ").append(Mods.t("старое: ", "the old one: ")).append(old.getPath()).append('\n');
                    modsSay("saves: import " + folder.name + " -> profile_" + slot + ", " + files
                        + " files" + (old != null ? ", the old one in " + old : ""));
                    imported++;
                } catch (Throwable t) {
                    report.append("✗ ").append(folder.name).append(": ").append(t.getMessage()).append('\n');
                    modsSay("saves: import " + folder.name + " -> profile_" + slot + " FAILED: " + t);
                }
            }
            int done = imported;
            runOnUiThread(() -> {
                // Busy is cleared on the UI thread only after every folder has been tried.
                savesBusy = false;
                AlertDialog.Builder w = dialog()
                    .setTitle(done > 0 ? Mods.t("Сохранения импортированы", "Saves imported") : Mods.t("Сохранения не импортированы", "No saves imported"))
                    .setMessage(report.toString().trim() + (done > 0
                        ? "\n\n" + Mods.t("Игра читает ячейки при запуске - перезапустите её.", "The game reads the slots when it starts - restart it.") : ""))
                    .setCancelable(false);
                if (done > 0) {
                    w.setPositiveButton(Mods.t("Перезапустить", "Restart"), (dlg, i) -> restartGame());
                    w.setNegativeButton(Mods.t("Позже", "Later"), null);
                } else {
                    w.setPositiveButton("OK", null);
                }
                show(w);
            });
        }, "dd-saves").start();
    }

    private void savesExport(Uri chosen) {
        new Thread(() -> {
            String report;
            boolean ok;
            try {
                File root = Saves.root(this);
                if (root == null || !root.isDirectory())
                    throw new IOException(Mods.t("сохранений ещё нет", "there are no saves yet"));
                // The picker returns a tree uri, and createDocument needs the document uri of the
                // tree's top folder as the parent.
                Uri tree = DocumentsContractCompat.top(chosen);
                // A new folder named with the stamp is made on each export, so an earlier export
                // is not overwritten.
                String name = "DarkestDungeon saves " + Saves.stamp();
                Uri folder = DocumentsContract.createDocument(
                    getContentResolver(), tree,
                    DocumentsContract.Document.MIME_TYPE_DIR, name);
                // A null result from createDocument is turned into an error shown to the player.
                if (folder == null) throw new IOException(Mods.t("не удалось создать папку", "could not make the folder"));
                int files = Saves.copyOut(this, root, folder);
                report = Mods.t("Скопировано файлов: ", "Files copied: ") + files + "\n\n" + Mods.t("Папка: ", "Folder: ") + name;
                modsSay("saves: export -> " + name + ", " + files + " files");
                ok = true;
            } catch (Throwable t) {
                report = String.valueOf(t.getMessage());
                ok = false;
                modsSay("saves: export FAILED: " + t);
            }
            String text = report;
            boolean success = ok;
            runOnUiThread(() -> {
                // Busy is cleared before the result dialog appears.
                savesBusy = false;
                show(dialog()
                    .setTitle(success ? Mods.t("Сохранения выгружены", "Saves exported") : Mods.t("Экспорт не удался", "Export failed"))
                    .setMessage(text).setPositiveButton("OK", null));
            });
        }, "dd-saves").start();
    }

    /** The results of the mod and folder pickers. */
    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req == REQ_SAVES_IN || req == REQ_SAVES_OUT) {
            // The saves pickers are always sent on, even when cancelled, with a null uri, so
            // savesPicked can clear busy.
            Uri chosen = result == RESULT_OK && data != null ? data.getData() : null;
            savesPicked(req, chosen);
            return;
        }
        // Results for any other request code are ignored.
        if (req != REQ_MODS) return;
        List<Uri> picked = new ArrayList<>();
        if (result == RESULT_OK && data != null) {
            // Several picked files come as ClipData, and a single file may come only through
            // getData.
            ClipData clip = data.getClipData();
            if (clip != null)
                for (int i = 0; i < clip.getItemCount(); i++) picked.add(clip.getItemAt(i).getUri());
            else if (data.getData() != null) picked.add(data.getData());
        }
        // Nothing picked, whether by cancelling or by an empty result, ends the import: busy is
        // cleared and the game is told.
        if (picked.isEmpty()) {
            modsBusy = false;
            if (layerLoaded) modsImportDone();
            return;
        }
        AlertDialog prepare = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(Mods.t("Импорт модов", "Importing mods"))
            .setMessage(Mods.t("Проверка архива...", "Looking into the archive..."))
            .setCancelable(false).create();
        prepare.setOnDismissListener(d -> hideBars());
        prepare.show();
        // Mods that are installed already are found before the import.
        new Thread(() -> {
            File root = Mods.dir(this);
            // Each row holds the title, the installed version, the new version and the installed
            // folder.
            List<String[]> dups = new ArrayList<>(); // title, installed version, new version, installed folder
            List<String> replace = new ArrayList<>();
            if (root != null)
                for (Uri zip : picked) {
                    try {
                        for (Mods.ModInfo incoming : Mods.zipMods(this, zip)) {
                            Mods.ModInfo installed = Mods.sameInstalled(root, incoming);
                            if (installed == null) continue;
                            dups.add(new String[]{incoming.title, installed.version, incoming.version, installed.folder});
                            // Only an installed copy in a different folder from the incoming one
                            // is queued for deletion before the update.
                            if (!installed.folder.equals(incoming.folder)) replace.add(installed.folder);
                        }
                    } catch (Throwable t) {
                        // A zip that cannot be looked into is only logged; it is still passed to
                        // the import.
                        modsSay("mods: could not look into " + zip + " - " + t);
                    }
                }
            runOnUiThread(() -> {
                prepare.dismiss();
                // With no duplicates the import starts at once, without asking.
                if (dups.isEmpty()) { importModZips(picked); return; }
                StringBuilder msg = new StringBuilder(Mods.t("Уже установлены:\n", "Installed already:\n"));
                for (String[] d : dups) {
                    msg.append("• ").append(d[0]);
                    // Versions are shown when either side has one, with "?" for a missing one,
                    // e.g. installed "" and new "1.2" give ": version ? → 1.2".
                    if (!d[1].isEmpty() || !d[2].isEmpty())
                        msg.append(Mods.t(": версия ", ": version "))
                           .append(d[1].isEmpty() ? "?" : d[1]).append(" → ").append(d[2].isEmpty() ? "?" : d[2]);
                    msg.append('\n');
                }
                msg.append('\n').append(Mods.t("Обновить их на версии из архива?", "Update them to the archive's versions?"));
                AlertDialog w = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(Mods.t("Мод уже установлен", "The mod is installed already"))
                    .setMessage(msg.toString())
                    .setPositiveButton(Mods.t("Обновить", "Update"), (d, i) -> {
                        // The queued old folders are deleted on a worker thread before the import
                        // starts.
                        new Thread(() -> {
                            if (root != null) for (String folder : replace) Mods.deleteMod(root, folder);
                            runOnUiThread(() -> importModZips(picked));
                        }, "dd-mods").start();
                    })
                    .setNegativeButton(Mods.t("Отмена", "Cancel"), (d, i) -> {
                        // Cancel ends the import the same way as an empty pick.
                        modsBusy = false;
                        if (layerLoaded) modsImportDone();
                    })
                    .setCancelable(false).create();
                w.setOnDismissListener(d -> hideBars());
                w.show();
            });
        }, "dd-mods").start();
    }

    /** Unpacks the picked zips, showing the progress. */
    private void importModZips(List<Uri> picked) {
        AlertDialog progress = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(Mods.t("Импорт модов", "Importing mods"))
            .setMessage(Mods.t("Распаковка и подготовка для телефона...", "Unpacking and making ready for the phone..."))
            .setCancelable(false).create();
        progress.setOnDismissListener(d -> hideBars());
        progress.show();
        // The unpack hook is set only for this import and reset to null when the thread ends;
        // while the counts are below the total they are shown, and after that the preparing text.
        Mods.unpackCounter = (f, t) -> runOnUiThread(() -> progress.setMessage(
            f < t ? Mods.t("Распаковка: файлов ", "Unpacking: files ") + f + " / " + t
                  : Mods.t("Подготовка для телефона...", "Making ready for the phone...")));
        new Thread(() -> {
            List<Mods.Result> results = new ArrayList<>();
            File mods = Mods.dir(this);
            for (Uri zip : picked) {
                Mods.Result r;
                // Without a mods folder each zip gets a failure result, so the final dialog still
                // lists it.
                if (mods == null) {
                    r = new Mods.Result(Mods.labelOf(this, zip));
                    r.failure = Mods.t("Android не дал папку в Android/media", "Android gave no folder in Android/media");
                } else {
                    r = Mods.importZip(this, zip, mods);
                }
                // Each zip is logged with its added mods or its failure, followed by any notes.
                modsSay("mods: import " + r.source + " -> "
                    + (r.failure != null ? "FAILED: " + r.failure : r.added)
                    + (r.notes.isEmpty() ? "" : "; " + String.join("; ", r.notes)));
                results.add(r);
            }
            Mods.unpackCounter = null;
            // The progress window closes before the result dialog opens.
            runOnUiThread(() -> { progress.dismiss(); modsResult(results, mods); });
        }, "dd-mods").start();
    }

    private void modsResult(List<Mods.Result> results, File modsDir) {
        // The result dialog is shown first, then busy is cleared and the game is told the import
        // is over.
        showModsResult(results, modsDir);
        modsBusy = false;
        if (layerLoaded) modsImportDone();
    }

    private void showModsResult(List<Mods.Result> results, File modsDir) {
        StringBuilder msg = new StringBuilder();
        StringBuilder detail = new StringBuilder();
        int added = 0;
        for (Mods.Result r : results) {
            if (r.failure != null) {
                msg.append("✗ ").append(r.source).append(": ").append(r.failure).append('\n');
                continue;
            }
            // Added names and folders are matched by index, and a name with no folder at its index
            // gets no check.
            for (int i = 0; i < r.added.size(); i++) {
                added++;
                ModCheck c = i < r.folders.size() ? ModCheck.of(r.folders.get(i)) : null;
                msg.append("✓ ").append(r.added.get(i));
                if (c != null) {
                    msg.append(" — ").append(c.score()).append("%: ")
                       .append(c.verdict()).append('\n');
                    for (String reason : c.reasons())
                        msg.append("    ").append(reason).append('\n');
                    // The detailed reports of several mods are joined with blank lines.
                    if (detail.length() > 0) detail.append("\n\n");
                    detail.append(c.details());
                } else {
                    msg.append('\n');
                }
            }
        }
        if (added > 0)
            msg.append('\n').append(Mods.t("Игра читает моды при запуске - перезапустите её, чтобы они подключились. Включается мод у ячейки сохранения, кнопкой с молотком.", "The game reads mods when it starts - restart it to bring them in. A mod is switched on at a save slot, with the hammer button."));
        if (modsDir != null)
            msg.append("\n\n").append(Mods.t("Папка модов: ", "The mods folder: ")).append(modsDir.getAbsolutePath());
        AlertDialog.Builder w = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(added > 0 ? Mods.t("Моды добавлены", "Mods added") : Mods.t("Моды не добавлены", "No mods added"))
            .setMessage(msg.toString().trim())
            .setCancelable(false);
        // Restart is offered only when at least one mod was added.
        if (added > 0) {
            w.setPositiveButton(Mods.t("Перезапустить", "Restart"), (d, i) -> restartGame());
            w.setNegativeButton(Mods.t("Позже", "Later"), null);
        } else {
            w.setPositiveButton("OK", null);
        }
        String full = detail.toString();
        // The Details button appears only when at least one check gave details.
        if (!full.isEmpty()) w.setNeutralButton(Mods.t("Подробнее", "Details"), (d, i) -> {
            // The full compatibility report; Back returns to the result.
            AlertDialog dw = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Mods.t("Отчёт о совместимости", "Compatibility report"))
                .setMessage(full)
                .setPositiveButton(Mods.t("Назад", "Back"), (dd, j) -> showModsResult(results, modsDir))
                .setCancelable(false).create();
            dw.setOnDismissListener(dd -> hideBars());
            dw.show();
        });
        AlertDialog w2 = w.create();
        w2.setOnDismissListener(d -> hideBars());
        w2.show();
    }

    /** Restart asked for by the game. */
    public void restartFromGame() { runOnUiThread(this::restartGame); }

    /** Starts RestartActivity with this process's id, then ends this process. */
    private void restartGame() {
        modsSay("mods: restart asked for");
        Intent i = new Intent(this, RestartActivity.class);
        // The current pid goes along as the "pid" extra.
        i.putExtra("pid", android.os.Process.myPid());
        // FLAG_ACTIVITY_NEW_TASK is added because the process that starts the activity is about to
        // end.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        // the process ends shortly after RestartActivity was started
        new Thread(() -> {
            // The 600 ms wait runs on its own thread, so the UI thread is not blocked while the
            // process winds down.
            try { Thread.sleep(600); } catch (InterruptedException ignored) {}
            android.os.Process.killProcess(android.os.Process.myPid());
        }, "dd-restart").start();
    }

    /**
     * Reads a whole asset into memory in 64 KB chunks.
     */
    private byte[] read(String name) throws Exception {
        try (InputStream in = getAssets().open(name)) {
            // The buffer starts at 1 << 25, 33,554,432 bytes, and grows as needed for a larger
            // image.
            ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 25);
            byte[] b = new byte[1 << 16];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            // The returned array is exactly as long as the asset.
            return out.toByteArray();
        }
    }

    private static final class DocumentsContractCompat {
        /** The document uri of a picked tree's top folder. */
        static Uri top(Uri tree) {
            // Turns a picked tree uri into the document uri of its top folder, using the tree's
            // own document id.
            return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        }
    }
}
