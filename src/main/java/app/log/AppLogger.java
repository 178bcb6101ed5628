/*
 * Static logger that sends each message to logcat, to a per-day text file, or both, depending on
 * two static switches. init must run first: it loads the app_name string, which names the log
 * folder, and prunes old files. Until appName is set, writeToFile returns without writing. Files
 * live under the app's external "log" directory as <appName>_log/log_yyyyMMdd.txt, and only the
 * last three days are kept.
 */
package app.log;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.quadevio.calculator.MyApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class AppLogger {
  private static CharSequence appName;
  private static boolean logToLogcat;
  private static boolean logToFile;
  private static String defaultTag = "Calculator";

  public static void deleteOldLogs() {

    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd");
    String dateToday = fileFormat.format(calendar.getTime());
    // Subtracts one day in milliseconds (86,400,000, which fits in an int), so the three kept
    // dates are today, yesterday and the day before.
    calendar.setTimeInMillis(calendar.getTimeInMillis() - (1000 * 60 * 60 * 24));
    String dateYesterday = fileFormat.format(calendar.getTime());
    calendar.setTimeInMillis(calendar.getTimeInMillis() - (1000 * 60 * 60 * 24));
    String dateDayBeforeYesterday = fileFormat.format(calendar.getTime());

    File logDir = new File(MyApp.getAppContext().getExternalFilesDir("log").getPath() + "/" + appName + "_log");
    if (logDir.exists()) {

      for (File file : logDir.listFiles()) {
        // Strips the prefix and extension, so a file named log_yyyyMMdd.txt yields its date
        // string. Any file whose remainder is not one of the three kept dates is deleted,
        // including files with other names.
        String date = file.getName().replace("log_", "").replace(".txt", "");

        if (!date.equals(dateToday) && !date.equals(dateYesterday) && !date.equals(dateDayBeforeYesterday)) {
          file.delete();
          verbose(defaultTag, "LogFile::deletLogFile3DayMore::delet:: " + file.getName());
        }
      }
    }
  }

  public static void error(String tag, String msg) {

    if (tag == null) {
      tag = defaultTag;
    }

    if (logToLogcat) Log.e(tag, msg);
    if (logToFile) writeToFile(tag, msg);
  }

  // calls: index of the stack trace frame to report.
  private static String getCallerClassName(int calls) {
    String callerClassName = Thread.currentThread().getStackTrace()[calls].getClassName();

    // Keeps the text after the last dot: a.b.Outer$Inner gives Outer$Inner. A name with no dot is
    // returned whole, because lastIndexOf gives -1 and the substring starts at 0.
    return callerClassName.substring(callerClassName.lastIndexOf(".") + 1);
  }

  private static String getCallerMethodName(int calls) {
    return Thread.currentThread().getStackTrace()[calls].getMethodName();
  }

  public static void init(Context context) {
    Resources resources = context.getResources();
    // Resolves the string resource by name at run time, so the folder name follows whatever
    // app_name the running package defines.
    appName =
        resources.getText(resources.getIdentifier("app_name", "string", context.getPackageName()));
    deleteOldLogs();
  }

  public static void verbose(String tag, String msg) {
    if (tag == null) {
      tag = defaultTag;
    }

    if (logToLogcat) Log.v(tag, msg);
    if (logToFile) writeToFile(tag, msg);
  }

  public static void writeToFile(String tag, String str) {
    if (tag == null) {
      tag = defaultTag;
    }
    try {
      Calendar calendar = Calendar.getInstance();
      Date today = calendar.getTime();
      SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd");
      SimpleDateFormat logTime = new SimpleDateFormat("HH:mm:ss");
      // Without init there is no folder name, so the entry is dropped.
      if (appName == null) return;

      File logDir = new File(MyApp.getAppContext().getExternalFilesDir("log").getPath() + "/" + appName + "_log");

      if (!logDir.exists()) logDir.mkdirs();

      File saveFile = new File(MyApp.getAppContext().getExternalFilesDir("log").getPath() + "/" 
              + appName + "_log/log_" + fileFormat.format(today) + ".txt");

      if (!saveFile.exists()) saveFile.createNewFile();

      Writer writer = new FileWriter(saveFile, true);
      // Closing the buffered writer also closes the file writer, even when a write fails.
      try (BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
        // An entry at 09:05:03 with tag Calc and message x is written as a line break, then
        // [09:05:03][Calc]x, then another line break, so entries are separated by a blank line.
        String write = "\n[" +
                logTime.format(today) +
                "][" +
                tag +
                "]" +
                str;
        bufferedWriter.write(write);
        bufferedWriter.newLine();
        writer.flush();
      }
    } catch (Exception ex) {
      // Any failure while writing is reported to logcat only, so file logging does not throw to
      // its caller.
      Log.e(tag, "LogFile Exception, ex=\t\t" + ex);
    }
  }
    
  public static void logEnter(String tag){
    String callerClassName =  getCallerClassName(4);
    String callerMethodName =  getCallerMethodName(4);
    verbose(tag, callerClassName + "::" + callerMethodName + "::\t\tEnter");
  }
  
  public static void logCallerEnter(String tag){
    // Reads one stack frame further out than logEnter's index 4, for helpers that call this on
    // behalf of another method.
    String callerClassName =  getCallerClassName(5);
    String callerMethodName =  getCallerMethodName(5);
    verbose(tag, callerClassName + "::" + callerMethodName + "::\t\tEnter");
  }
  
  public static void logClick(String tag, String compName){
    String callerClassName =  getCallerClassName(4);
    String callerMethodName =  getCallerMethodName(4);
    verbose(tag, callerClassName + "::" + compName + "::" + callerMethodName + "::\t\tClick");
  }
  
  public static void logException(String tag, Exception e){  

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // The full trace, including causes, is rendered into one string so it goes to logcat and the
    // file as a single message.
    e.printStackTrace(pw);
    String msg = sw.toString();
    pw.close();

    if (tag == null) {
      tag = defaultTag;
    }

    if (logToLogcat) Log.e(tag, msg);
    if (logToFile) writeToFile(tag, msg);
  }
}
