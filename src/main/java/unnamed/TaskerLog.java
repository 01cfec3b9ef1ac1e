/*
 * A static logging facade. init binds the application context and reads the settings once, and
 * loadPreferences decides which outputs are active. debug, warn and error add a timestamp and tag
 * to each message before passing it on. Debug goes only to logcat or the external file, while
 * warnings and errors always go to logcat and also to the internal file, which stays unwritten
 * until init has run and a size is set. The file methods share one lock, so their reads and writes
 * never overlap. The short names d, w, e and exception simply forward.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

import net.ixletro.android.taskercupcake.R;

/**
 * Writes to logcat, an internal file capped at logMaxSize, and log.txt under the storage base
 * directory.
 */
public class TaskerLog {

	/**
	 * Null until init runs, so readLogFile gives "" and clearLog does nothing before then.
	 */
	private static String logFileName = null;
	/**
	 * Empty until init runs, so logcat lines written before then carry an empty tag.
	 */
	private static String logTag = "";	
	private static Context appContext = null;

	/**
	 * Zero turns the internal file off, and writeInternalLog checks it on every call.
	 */
	private static int logMaxSize = 0;

	/**
	 * Guards the file reads, writes and deletion. init and loadPreferences lock the class instead,
	 * which is a separate monitor.
	 */
	private static final Object lock = new Object();
	private static boolean initialized = false;
	private static boolean logEnabled = false;
	private static boolean dumpEnabled = false;

	public static String readLogFile() {
		synchronized (lock) {
			if (initialized && logFileName != null) {
				File f = new File(appContext.getFilesDir(), logFileName);
				// A missing or empty file gives "" without being read.
				if (f.exists() && f.length() > 0) return TaskerUtils.readInternalFile(appContext, logFileName);
				else return "";
			} else return "";
		}
	}

	public static void setMaxSize(int size) {
		logMaxSize = size;
	}

	/**
	 * Only the first call takes effect; later calls keep the first context.
	 */
	public static synchronized void init(Context context) {

		if (! initialized) {
			appContext = context;
			// The tag and file name come from string resources, so they exist only once a context
			// is given.
			logTag = context.getString(R.string.app_name);
			logFileName = context.getString(R.string.logfile_name);
			loadPreferences(TaskerUtils.getAppPreferences(context));
			initialized = true;
		}

	}

	public static synchronized void loadPreferences(SharedPreferences p) {

		// Internal logging is off (size 0) unless lEnable is set; its size defaults to 2048.
		if (p.getBoolean("lEnable", false))
			setMaxSize(p.getInt("lSize", 2048));
		else 
			setMaxSize(0);

		logEnabled = p.getBoolean("leEnle", false);
		dumpEnabled = p.getBoolean("dsd", false);

	}
	private static void logStackTrace(String tag, int level, Exception e) {
		StackTraceElement[] stack = e.getStackTrace();
		// Logs at most six frames, with an empty tag: level 0 as debug, 1 as warn, any other as
		// error.
		for (int f = 0; f < stack.length && f < 6; f++) {
			String mesg = stack[f].toString();

			switch (level) {
			case 0:
				TaskerLog.debug("", mesg);
				break;
			case 1:
				TaskerLog.warn("", mesg);
				break;
			default:
				TaskerLog.error("", mesg);
				break;
			}

		}
	}

	public static void debug(String tag, String mesg) {

		// Debug output is dropped unless logcat or external dump is enabled. Warnings and errors
		// always reach logcat.
		if (isLoggingEnabled()) {
			
			// The message is formatted only once some output will take it.
			mesg = formatMessage(tag, mesg);

			if (logEnabled)
				Log.d(logTag, mesg);
			if (dumpEnabled)
				writeExternalLog(tag, mesg);
		}
	}
	public static void debugException(String tag, String mesg, Exception e) {
		debug(tag, mesg + ": " + e.toString());
		logStackTrace(tag, 0, e);
	} 
	/**
	 * allowInternal false keeps a warning out of the internal file. warn always passes true.
	 */
	public static void logWarning(String tag, String mesg, boolean allowInternal) {
			
		// formatMessage gives the time with seconds, "#", the tag, ": " and then the message.
		mesg = formatMessage(tag, mesg);
		
		Log.w(logTag, mesg);
	
		if (allowInternal)
			writeInternalLog(tag, mesg);
			
		if (dumpEnabled)
			writeExternalLog(tag, mesg);
		
	}
	public static void clearLog() {
		synchronized (lock) {
			if (initialized && logFileName != null) appContext.deleteFile(logFileName);
		}
	}

	public static void error(String tag, String mesg ) {

		mesg = formatMessage(tag, mesg);
					
		Log.e(logTag, mesg);

		// Always attempted. writeInternalLog drops the entry itself before init or when logMaxSize
		// is 0.
		writeInternalLog(tag, mesg);

		if (dumpEnabled)
			writeExternalLog(tag, mesg);
	}

	public static void errorException(String tag, String mesg, Exception e) {
		error(tag, mesg + ": " + e.toString());
		logStackTrace(tag, 2, e);
	} 
	public static void warn(String tag, String mesg) { 
		logWarning(tag, mesg, true); 
	}
	public static void warnException(String tag, String mesg, Exception e) {
		warn(tag, mesg + ": " + e.toString());
		logStackTrace(tag, 1, e);
	} 

	public static void d(String tag, String mesg) { debug(tag, mesg); }
	public static void w(String tag, String mesg) { warn(tag, mesg); }
	public static void e(String tag, String mesg) { error(tag, mesg); }
	public static void exception(String tag, String mesg, Exception e) { errorException(tag, mesg, e); }

	public static boolean isLoggingEnabled() {
		// The internal file plays no part in this test, so debug output never reaches it.
		return logEnabled || dumpEnabled;
	}
	private static String formatMessage(String tag, String mesg) {
		return CalendarMonitor.formatTimeWithSeconds(CalendarMonitor.now()) + "#" + tag + ": " + mesg;
	}

	private static void writeExternalLog(String tag, String mesg) {

		synchronized (lock) {
			if (initialized && appContext != null) {

				// mesg already starts with the time and tag from formatMessage, so each line holds
				// the tag twice.
				String content = CalendarMonitor.formatDate(appContext, CalendarMonitor.now()) + " " + tag + ": " + mesg + "\n";

				// Nothing is written while no storage is mounted.
				if (TaskerUtils.getMountedStorage()  != null) {
					File dir = TaskerUtils.getSdBaseDir(TaskerUtils.getAppPreferences(appContext));
					// exists is checked again because mkdirs can fail.
					if (! dir.exists()) dir.mkdirs();
					if (dir.exists()) {
						File f = new File(dir, "log.txt");
						// The last argument is true only while log.txt exists and is under
						// 3,000,000 bytes.
						TaskerUtils.writeTextFile(content, f, f.exists() && f.length() < 3000000);
					}
				}
			}
		}
	}


	private static void writeInternalLog(String tag, String mesg) {

		synchronized (lock) {

			if (initialized && appContext != null && logMaxSize > 0) {

				// Internal lines put the tag before the already formatted message and end with a
				// newline.
				String content = tag + ": " + mesg + "\n";

				File logFile = new File(appContext.getFilesDir(), logFileName);

				// MODE_PRIVATE on its own replaces the file, and adding MODE_APPEND keeps its
				// contents.
				int flags = (Context.MODE_PRIVATE);

				// The file is appended to only while the result stays within logMaxSize. Otherwise
				// it is rewritten with just this entry. With a limit of 2048, a 2000-byte file and
				// a 60-character entry, the file restarts.
				if (logFile.exists() && ((logFile.length() + content.length()) <= logMaxSize)) flags |= Context.MODE_APPEND;

				TaskerUtils.writeStringToFile(appContext, content, logFileName, flags);
			}
		}
	}

}
