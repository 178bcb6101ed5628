/*
 * Checks what happens around failures and startup housekeeping: an uncaught exception opens the
 * bug report screen, the report's send, restart and back actions, dated log files and their
 * pruning, the one-time move of files from the old external folders, and the quit prompt and saved
 * credentials provided by both base activities. Test-only subclasses turn on the back-key prompt,
 * and a SecurityManager blocks System.exit while the crash handler runs.
 */
package com.quadevio.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.quadevio.calculator.base.BaseActivity;
import com.quadevio.calculator.base.BaseFragmentActivity;
import com.quadevio.libs.log.BugReportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.calculator.support.StoragePaths;
import app.calculator.support.StringHolder;
import app.log.AppLogger;
import app.log.CrashHandler;

public class CrashAndLoggingTest extends ScreenTestBase {

    /**
     * Keeps the test JVM alive through CrashHandler's System.exit.
     */
    @SuppressWarnings("removal")
    private static class NoExit extends SecurityManager {
        /**
         * Every other permission is allowed, so only exit is blocked.
         */
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Throwing here turns the crash handler's System.exit into an exception on the worker
            // thread, and the JVM keeps running.
            throw new SecurityException("exit " + status);
        }
    }

    @SuppressWarnings("removal")
    @Test
    public void uncaughtExceptionOpensTheBugReport() throws Exception {
        start();
        // start() has installed CrashHandler as the default handler, which is what receives the
        // worker's exception.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        System.setSecurityManager(new NoExit());
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            worker.start();
            // Waiting for the worker means the handler has already started the report before the
            // manager is removed and the intent is read.
            worker.join();
        } finally {
            // Removed in finally, so later tests can exit normally even if join fails.
            System.setSecurityManager(null);
        }
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(BugReportActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("stacktrace").contains("IllegalStateException: boom"));
    }

    @Test
    public void bugReportShowsTheReportAndSendsRestartsOrGoesHome() {
        // The lastCalc pref is copied into the report text just before the stack trace.
        prefs().edit().putString("lastCalc", "2 + 3").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BugReportActivity.class).putExtra("stacktrace", "TRACE");
        BugReportActivity report = Robolectric.buildActivity(BugReportActivity.class, intent).setup().get();
        String text = ((TextView) report.findViewById(R.id.report_text)).getText().toString();
        assertTrue(text.startsWith("Sorry, Calculator1.0 stopped"));
        assertTrue(text.endsWith("LastCalc: 2 + 3\n\nTRACE"));

        report.findViewById(R.id.send_report).performClick();
        Intent send = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        // With activity checking on, startActivity fails for intents that no installed activity
        // resolves, which leads the send action to the no-email toast. Checking is then turned off
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        report.findViewById(R.id.send_report).performClick();
        assertEquals("Error! Don't have email app", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        report.findViewById(R.id.restart_app).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        // Restart starts MainActivity and finishes the report.
        assertTrue(report.isFinishing());

        report = Robolectric.buildActivity(BugReportActivity.class, intent).setup().get();
        // A fresh report screen is built because the first one is already finishing. Back goes to
        // the home screen instead of returning to the crashed app.
        report.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(report).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(report.isFinishing());
    }

    @Test
    public void loggerWritesDatedFilesAndDeletesOldOnes() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("log"), "Calculator_log");
        dir.mkdirs();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long dayMillis = 24L * 60 * 60 * 1000;
        File today = new File(dir, "log_" + day.format(new Date()) + ".txt");
        File twoDaysAgo = new File(dir, "log_" + day.format(new Date(System.currentTimeMillis() - 2 * dayMillis)) + ".txt");
        File threeDaysAgo = new File(dir, "log_" + day.format(new Date(System.currentTimeMillis() - 3 * dayMillis)) + ".txt");
        for (File file : new File[]{twoDaysAgo, threeDaysAgo}) {
            file.createNewFile();
        }
        // init prunes by the date in the file name. A file from two days ago is kept and one from
        // three days ago is deleted.
        AppLogger.init(RuntimeEnvironment.getApplication());
        assertTrue(twoDaysAgo.exists());
        assertFalse(threeDaysAgo.exists());

        AppLogger.writeToFile("Tag", "hello");
        String written = new String(Files.readAllBytes(today.toPath()));
        // matches() must cover the whole file. It holds exactly a leading newline, the time as
        // [HH:mm:ss], the tag in brackets, the message and one line break, so today's file was
        // newly created.
        assertTrue(written.matches("(?s)\\n\\[\\d\\d:\\d\\d:\\d\\d\\]\\[Tag\\]hello\\R"));
    }

    @Test
    public void firstStartMovesOldFilesOnce() throws Exception {
        // Old per-package folder on external storage, with .temp and .data subfolders.
        String old = Environment.getExternalStorageDirectory() + "/Android/data/com.quadevio.calculator/";
        new File(old + ".temp").mkdirs();
        new File(old + ".data").mkdirs();
        Files.write(new File(old + ".temp/a.png").toPath(), "A".getBytes());
        Files.write(new File(old + ".data/icon.png").toPath(), "B".getBytes());
        start();
        assertEquals("A", new String(Files.readAllBytes(new File(StoragePaths.tempDir(activity), "a.png").toPath())));
        assertEquals("B", new String(Files.readAllBytes(new File(StoragePaths.dataDir(activity), "icon.png").toPath())));
        // Both files reach the new temp and data folders, and update is set to "1" so the move is
        // done only once.
        assertEquals("1", prefs().getString("update", ""));
    }

    @Test
    public void missingOldFoldersAreNoError() {
        start();
        // With no old folders, start() still sets the update flag.
        assertEquals("1", prefs().getString("update", ""));
    }

    public static class QuitPromptActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set after super.onCreate, so the flag is in place before any key reaches the base
            // class.
            backKeyIntercepted = true;
        }
    }

    public static class QuitPromptFragmentActivity extends BaseFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            backKeyIntercepted = true;
        }
    }

    @Test
    public void baseActivitiesPromptBeforeQuittingAndAnswerCredentials() throws Exception {
        prefs().edit().putString("username", "ann").putString("password", "secret").commit();
        // Both base classes are put through the same checks in turn.
        for (Class<? extends android.app.Activity> type : new Class[]{QuitPromptActivity.class, QuitPromptFragmentActivity.class}) {
            android.app.Activity base = Robolectric.buildActivity(type).setup().get();
            assertEquals("ann", StringHolder.username);
            // Goes through the java.net default Authenticator, which answers with the saved
            // username and password.
            PasswordAuthentication answer = Authenticator.requestPasswordAuthentication("host", null, 80, "http", "realm", "basic");
            assertEquals("ann", answer.getUserName());
            assertEquals("secret", new String(answer.getPassword()));

            // Back returns false and shows a prompt instead of finishing.
            assertFalse(base.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Quit Calculator?", shadowOf(prompt).getMessage().toString());
            assertFalse(base.isFinishing());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the positive button posted, and only then is
            // the activity finishing.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(base.isFinishing());
        }
    }
}
