package seltato;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server's log. Lines go to the log file that the start names with {@link #setLogFile(String)},
 * or to standard error while no file is set, and only up to the level set with {@link #setLevel(int)}.
 * A higher level value writes more: 10 errors, 20 warnings, 30 notices, 40 infos, 50 verbose, 60 debug.
 */
public class Log {

	public static final int ERROR = 10;
	public static final int WARN = 20;
	public static final int NOTICE = 30;
	public static final int INFO = 40;
	public static final int VERBOSE = 50;
	public static final int DEBUG = 60;

	private static final Log instance = new Log();

	private volatile int level = INFO;
	private String logFilePath;
	private PrintWriter out;

	public static Log getInstance() {
		return instance;
	}

	/** @return the current level value, see the constants. */
	public static int getLevel() {
		return instance.level;
	}

	public static void setLevel(int level) {
		instance.level = level;
	}

	/**
	 * Appends the log to the given file from now on; null writes to standard error again.
	 * @throws IOException if the file cannot be opened
	 */
	public static synchronized void setLogFile(String path) throws IOException {
		PrintWriter next = null;
		if (path != null) {
			File file = new File(path).getAbsoluteFile();
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			next = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8), true);
		}
		if (instance.out != null)
			instance.out.close();
		instance.out = next;
		instance.logFilePath = path == null ? null : new File(path).getAbsolutePath();
	}

	/** @return the absolute path of the log file, or null while the log goes to standard error. */
	public String getLogFilePath() {
		return logFilePath;
	}

	/** @return the folder of the log file, or the working folder while no file is set. */
	public File getLogDir() {
		return logFilePath == null ? new File(".").getAbsoluteFile() : new File(logFilePath).getParentFile();
	}

	public static boolean isEnabled(int lineLevel) {
		return lineLevel <= instance.level;
	}

	private static final String[] NAMES = { "ERROR", "WARN", "NOTICE", "INFO", "VERBOSE", "DEBUG" };

	private static void write(int lineLevel, String message, Throwable cause) {
		if (!isEnabled(lineLevel))
			return;
		StringBuilder line = new StringBuilder();
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ');
		line.append(NAMES[Math.max(0, Math.min(NAMES.length, lineLevel / 10) - 1)]).append(" [");
		line.append(Thread.currentThread().getName()).append("] ").append(message);
		if (cause != null) {
			StringWriter trace = new StringWriter();
			cause.printStackTrace(new PrintWriter(trace));
			line.append(System.lineSeparator()).append(trace.toString().trim());
		}
		synchronized (Log.class) {
			if (instance.out != null)
				instance.out.println(line);
			else
				System.err.println(line);
		}
	}

	public static void error(String message) { write(ERROR, message, null); }
	public static void error(Throwable cause) { write(ERROR, String.valueOf(cause), cause); }
	public static void error(Throwable cause, String message) { write(ERROR, message, cause); }
	public static void exception(Throwable cause) { error(cause); }
	public static void exception(Throwable cause, String message) { error(cause, message); }
	public static void logException(Throwable cause) { error(cause); }
	public static void logException(Throwable cause, String message) { error(cause, message); }
	public static void errorWithCause(Throwable cause, String message) { error(cause, message); }
	public static void exceptionWithMessage(Throwable cause, String message) { error(cause, message); }

	public static void warn(String message) { write(WARN, message, null); }
	public static void warning(String message) { warn(message); }

	public static void notice(String message) { write(NOTICE, message, null); }

	public static void info(String message) { write(INFO, message, null); }
	public static void logInfo(String message) { info(message); }
	public static void log(String message) { info(message); }

	public static void verbose(String message) { write(VERBOSE, message, null); }
	public static void detail(String message) { verbose(message); }
	public static void fine(String message) { verbose(message); }

	public static void debug(String message) { write(DEBUG, message, null); }
	public static void logDebug(String message) { debug(message); }
	public static void trace(String message) { debug(message); }
	public static void finer(String message) { debug(message); }
	public static void finest(String message) { debug(message); }
}
