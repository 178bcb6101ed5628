/*
 * Installed as an uncaught-exception handler, it turns the throwable's stack trace into text and
 * writes it to stderr and AppLogger. It then opens BugReportActivity with the trace in the
 * stacktrace extra and ends the process.
 */
package app.log;

import android.content.Context;
import android.content.Intent;

import com.quadevio.libs.log.BugReportActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        final Writer result = new StringWriter();//把報錯資訊轉化為String
        final PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        System.err.println(result.toString());
        AppLogger.error("Calculator", "Crash");
        AppLogger.error("Calculator", result.toString());

        Intent intent = new Intent(context, BugReportActivity.class);
        intent.putExtra("stacktrace", result.toString());
        context.startActivity(intent);

        // The process is ended rather than returning, so the crashed thread's state is not carried
        // on.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);

    }
}
