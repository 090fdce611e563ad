/*
 * A levelled logger that queues entries on a background daemon thread, which formats them and
 * writes them to a PrintWriter, or to the console when none is set. The log methods start that
 * thread lazily. stop interrupts it, waits for the queue to drain, and may close the writer.
 * setPrintWriter restarts the thread because the thread reads the writer only once, when it
 * starts. In file mode the thread picks a date-stamped file name, reopens it when the date period
 * ends or after 100000 entries, and moves aside a file that is over 256MB.
 */
package com.solrinix.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

/**
 * 日志输出器
 *
 */
@SuppressWarnings("unchecked")
public class LogWriter {

	public static final int NONE = 0;
	public static final int ERROR = 1;
	public static final int INFO = 2;
	public static final int DEBUG = 3;

	public static final String NONE_TEXT = "none";
	public static final String ERROR_TEXT = "error";
	public static final String INFO_TEXT = "info";
	public static final String DEBUG_TEXT = "debug";

	private PrintWriter pw;
	private final String owner;
	/**
	 * An entry is written when its severity is at most this value, so at NONE the ERROR, INFO and
	 * DEBUG entries are all dropped.
	 */
	private int logLevel = NONE;
	private volatile LogDaemon logThread;
	private final DateFormat dateFormat;

	//在logThread停止后，是否关闭PrintWriter
	private boolean closeAfterStop = false;
	private boolean debug;
	private boolean info;
	private boolean error;

	//以下按日期写出日志文件时使用
	private File logFileDir;//目录
	private String logFileName;//去掉{}部分后的文件名
	private transient String fileDatePart;//Date Format,例：yyyy-MM-dd
	private transient int insertIndexOfDatePart; //{}第一个字符。
	/**
	 * The Calendar field that is advanced by one to find the end of the current file period.
	 */
	private int nextTimeField;
	//下次更名时间
	private transient volatile long 下次更名时间;

	public boolean isCloseAfterStop() {
		return closeAfterStop;
	}

	public void setCloseAfterStop(boolean closeAfterStop) {
		this.closeAfterStop = closeAfterStop;
	}

	/**
	 * Matching ignores case. Null or unrecognised text yields ERROR.
	 */
	public static int getLogLevel(String levelText) {
		int level = ERROR;
		if (NONE_TEXT.equalsIgnoreCase(levelText)) {
			level = NONE;
		} else if (ERROR_TEXT.equalsIgnoreCase(levelText)) {
			level = ERROR;
		} else if (INFO_TEXT.equalsIgnoreCase(levelText)) {
			level = INFO;
		} else if (DEBUG_TEXT.equalsIgnoreCase(levelText)) {
			level = DEBUG;
		}

		return level;
	}

	/**
	 * File mode: pw starts null and logLevel stays NONE until setLogLevel is called. For example,
	 * "app{yyyy-MM-dd}.log" gives logFileName "app.log", insert index 3 and pattern yyyy-MM-dd,
	 * while "app.log" inserts the date before the dot with the same pattern.
	 */
	public LogWriter(String owner, File logFileDir, String fileName) {
		this.owner = owner;
		this.logFileDir = logFileDir;			
		this.closeAfterStop = true;
		int indexFormat = fileName.indexOf('{');
		// A '{' must be followed by a '}', or indexFormat2 is -1 and the substring call below
		// throws.
		int indexFormat2 = fileName.indexOf('}', indexFormat + 1);
		int indexDot= fileName.lastIndexOf('.');
		String fileDatePart;

		if (indexFormat >= 0) {
			fileDatePart = fileName.substring(indexFormat + 1, indexFormat2);
			this.logFileName = fileName.substring(0, indexFormat) + fileName.substring(indexFormat2 + 1);
			this.insertIndexOfDatePart= indexFormat;
		} else {
			this.logFileName = fileName;
			this.insertIndexOfDatePart= indexDot> 0 ? indexDot: fileName.length();
			fileDatePart = "yyyy-MM-dd";
		}
		
		this.fileDatePart = fileDatePart;
		String simpleDateFormat = "HH:mm:ss:SSS";		
		// The last letter of the pattern picks the rollover period and how much of the date each
		// line repeats. A day pattern logs only the time of day; a month pattern adds the day.
		// Week and any other ending add month and day, and any other ending rolls yearly.
		if (fileDatePart.endsWith("d")) { nextTimeField = Calendar.DAY_OF_MONTH ;}
		else if (fileDatePart.endsWith("M")) { simpleDateFormat = "dd "+ simpleDateFormat; nextTimeField = Calendar.MONTH; }
		else if (fileDatePart.endsWith("w")) { simpleDateFormat = "MM-dd "+ simpleDateFormat; nextTimeField = Calendar.WEEK_OF_YEAR;}
		else { simpleDateFormat = "MM-dd "+ simpleDateFormat; nextTimeField = Calendar.YEAR; }
		
		this.dateFormat = new SimpleDateFormat(simpleDateFormat);
	}


	/**
	 * Stream mode: logFileDir is null, so the daemon never renames. A null pw sends output to the
	 * console.
	 */
	public LogWriter(String owner, int logLevel, PrintWriter pw) {
		this.owner = owner;
		setLogLevel(logLevel);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		setPrintWriter(pw);
	}

	public LogWriter(String owner, int logLevel) {
		this(owner, logLevel, null);
	}

	public final int getLogLevel() {
		return logLevel;
	}

	protected PrintWriter getDefaultWriter() {
		return new PrintWriter(System.err);
	}

	public PrintWriter getPrintWriter() {
		return pw;
	}

	public final void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
		// The flags cascade downward. For example, INFO (2) gives debug false, info true and error
		// true.
		debug = logLevel >= DEBUG;
		info = debug || logLevel >= INFO;
		error = info || logLevel >= ERROR;
	}

	public boolean isDebugLevel() {
		return debug;
	}

	public boolean isInfoLevel() {
		return info;
	}

	public boolean isErrorLevel() {
		return error;
	}

	/**
	 * 写输出日志
	 * @param msg 要输出的消息
	 * @param severityLevel 重要级别
	 */

	public void log(String msg, int severityLevel) {
		log(null, msg, severityLevel);
	}

	/**
	 * 写输出调试级别的信息
	 * @param msg 要输出的消息
	 */
	public void debug(String msg) {
		log(null, msg, DEBUG);
	}

	/**
	 * 写输出一般级别的信息
	 * @param msg 要输出的消息
	 */
	public void info(String msg) {
		log(null, msg, INFO);
	}

	/**
	 * 写输出错误级别的信息
	 * @param msg 要输出的消息
	 */
	public void error(String msg) {
		log(null, msg, ERROR);
	}

	/**
	 * 写输出日志
	 * @param t 要输出的异常
	 * @param msg 要输出的消息
	 * @param severityLevel 重要级别
	 */
	public void log(Throwable t, String msg, int severityLevel) {

		// Double-checked lazy start: the volatile logThread makes sure one daemon is created and
		// that other threads see it.
		if (severityLevel <= logLevel) {
			LogDaemon daemon = logThread;
			if (daemon == null) {
				synchronized (this) {
					if ((daemon = logThread) == null) {
						daemon = logThread = new LogDaemon(owner);
						daemon.start();
					}
				}
			}
			daemon.pushEntry((byte) severityLevel, msg, t);
		}
	}

	public void setPrintWriter(PrintWriter pw) {
		// The same writer needs no restart.
		if (pw == this.pw) {
			return;
		}
		// The running daemon captured the old writer when it started, so it has to be stopped and
		// replaced. stop may close the old writer when closeAfterStop is set.
		boolean started = logThread != null;
		if (started) {
			stop();
		}
		this.pw = pw;
		if (started) {
			synchronized (this) {
				if (logThread == null) {
					logThread = new LogDaemon(owner);
					logThread.start();
				}
			}
		}
	}

	/**
	 * The overridden LogDaemon.interrupt ends the run loop, and join waits until the remaining
	 * entries have been written. Only then is the writer closed.
	 */
	public void stop() {
		if (logThread != null) {
			logThread.interrupt();
			try {
				logThread.join();//待写完队列中的日志再关闭
			} catch (InterruptedException e) {
			}
			logThread = null;
			if (pw != null && closeAfterStop) {
				pw.close();
				pw = null;
			}
		}
	}

	/**
	 * One queued message, time-stamped when it is created. Its fields are mutable so that
	 * pushEntry can recycle it.
	 */
	class LogEntry {

		String msg;
		Throwable t;
		byte level;
		long time;

		LogEntry(byte level, String msg, Throwable t) {
			super();
			this.level = level;
			this.msg = msg;
			this.t = t;
			time = System.currentTimeMillis();
		}

		private String getSeverityString(byte level) {
			String csev;
			switch (level) {
				case ERROR:
					csev = ERROR_TEXT;
					break;
				case INFO:
					csev = INFO_TEXT;
					break;
				case DEBUG:
					csev = DEBUG_TEXT;
					break;
				default:
					csev = "Unknown";
			}
			return csev;
		}

		/**
		 * Appends to the caller's buffer and returns its whole contents, for example
		 * "[HH:mm:ss:SSS]info: owner: text". The caller must reset the buffer afterwards.
		 */
		public String toString(StringBuffer message) {
			message.append('[');
			message.append(dateFormat.format(new Date(time)));
			message.append(']');
			message.append(getSeverityString(level));
			message.append(": ");
			message.append(owner);

			if (msg != null && msg.length() > 0) {
				message.append(": ").append(msg);
			}

			return message.toString();
		}

		private String toTrace(Throwable t) {
			if (t == null) {
				return "";
			} else {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println();
				t.printStackTrace(pw);
				pw.close();
				return sw.toString();
			}
		}
	}

	class LogDaemon extends Thread {

		/**
		 * The number of entries written to one file before a forced rollover.
		 */
		private static final int MAX_ENTRYS = 100000;
		private boolean valid = true;
		private final LinkedList<LogEntry> logQueue = new LinkedList<LogEntry>();
		/**
		 * The last entry the daemon wrote. The next push recycles it instead of allocating a new
		 * one.
		 */
		private LogEntry lastRemovedEntry;
		
		LogDaemon(String owner) {
			super("LogWriter." + owner);
			setDaemon(true);
		}

		public void pushEntry(byte severityLevel, String msg, Throwable t) {
			LinkedList logQueue = this.logQueue;
			LogEntry entry = lastRemovedEntry;
			if (entry != null) {
				synchronized (logQueue) {
					// Re-checks under the lock so that only one pusher claims the recycled entry;
					// any other pusher allocates a new one.
					if (entry == lastRemovedEntry) {
						entry.level = severityLevel;
						entry.msg = msg;
						entry.t = t;
						entry.time = System.currentTimeMillis();
						lastRemovedEntry = null;
					} else {
						entry = new LogEntry(severityLevel, msg, t);
					}
				}
			} else {
				entry = new LogEntry(severityLevel, msg, t);
			}
			
			synchronized (logQueue) {
				logQueue.addLast(entry);
				logQueue.notifyAll();
			}
			
		}

		@Override
		public void interrupt() {
			valid = false;
			synchronized (logQueue) {
				logQueue.notifyAll();
			}
			if (!logQueue.isEmpty()) {
				try {
					sleep(10);
				} catch (InterruptedException ex) {
				}
			}

			super.interrupt();
		}

		@Override
		public void run() {
			StringBuffer sb = new StringBuffer();//重复使用来存放格式化后的字符串			
			// Rollover happens only in file mode.
			boolean rename = logFileDir != null;
			PrintWriter pw = getPrintWriter();
			LinkedList logQueue = this.logQueue;
			int writeCount = 0;
			while (valid) {
				try {
					// Rolls over once the count is reached or the period has ended.
					if (rename && (writeCount >= MAX_ENTRYS || System.currentTimeMillis() >= 下次更名时间)) {
						pw = renameLogFile();
						writeCount = 0;
						System.gc();
					}

					if (!logQueue.isEmpty()) {
						int size = logQueue.size();
						writeCount += size;
						// The batch is cut so the file holds at most MAX_ENTRYS. For example,
						// writeCount 99990 plus size 50 gives 100040; real = 50 - 40 = 10, and
						// writeCount ends at 100000, so the next pass rolls over and writes the
						// remaining 40 to the new file.
						if (writeCount > MAX_ENTRYS) {
							int real = size - (writeCount - MAX_ENTRYS);
							writeCount -= size;
							writeCount += real;
							lastRemovedEntry = writeEntries(logQueue, real, pw, sb);
						} else {
							lastRemovedEntry = writeEntries(logQueue, size, pw, sb);
						}
						if ( pw != null){
							pw.flush();
						}
					}


					// The 60-second timeout lets the rollover time be checked even when nothing is
					// being logged; a push wakes the loop earlier.
					if (logQueue.isEmpty()) {
						synchronized (logQueue) {
							try {
								logQueue.wait(60000);
							} catch (InterruptedException ignore) {
							}
						}
					}
				} catch (Throwable ex) {
					// Any error is printed and the loop keeps going.
					ex.printStackTrace();
				}
			}

			// After stop, entries still queued are written to the last writer.
			if (!logQueue.isEmpty()) {
				System.out.println("线程 " + getName() + " 结束时，待写入日志项数目 " + logQueue.size());
				try {
					writeEntries(logQueue, logQueue.size(), pw, sb);
				} catch (Exception ignore) {
				}
			}
		}

		void pushEntry(LogEntry entry) {
			synchronized (logQueue) {
				logQueue.addLast(entry);
				logQueue.notifyAll();
			}
		}
	}

	/**
	 * 打开当前日志文件：文件超过256MB时，先将其改名为在文件名后加上日-时-分-秒的文件。
	 * 同时计算下次自动更名时间。
	 */
	private PrintWriter renameLogFile() {
		// One Calendar serves both to name the file and to compute the next rollover time.
		Calendar d = Calendar.getInstance();

		File f = getLogFile(d);
		try {
			if (!f.getParentFile().exists()) {
				boolean ok = f.getParentFile().mkdirs();
				if (!ok) {
					System.err.println("新建日志文件路径 " + f.getParent() + " 失败");
				}
			}

			// 如果已经有文件了,再次启动时不重重命了
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(f);
				if (fis.available() > 256 * 1024 * 1024) {
					fis.close();
					if (pw != null) {
						pw.flush();
						pw.close();
					}

					boolean ok = false;
					// This suffix is inserted before the extension of the dated name.
					String fileName_last = new SimpleDateFormat("_dd_HH_mm_ss").format(new Date());
					File renameTo = getLogFile(d, fileName_last);
					if (renameTo.exists()) {
						renameTo.delete();
					}
					// On success f is reset to the now-vacant dated name. On failure, logging
					// continues in the suffixed file.
					ok = f.renameTo(renameTo);
					if (ok) { // 重命名成功
						f.delete();
						f = getLogFile(d);
					} else {
						System.out.println(Thread.currentThread().getName() + " 重命名日志文件 " + renameTo + " 失败！");
						f = getLogFile(d, fileName_last);
					}
				} else {
					// A small existing file with an open writer keeps that writer and returns
					// before the next rollover time is computed.
					fis.close();
					if (pw != null) {
						return pw;
					}
				}
			} else {
				if (pw != null) {
					pw.flush();
					pw.close();
				}
			}

			// Opened in append mode with auto-flush, so restarts add to an existing file.
			pw = new PrintWriter(new FileWriter(f,true), true);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

		//计算下次自动更名时间
		SimpleDateFormat formatter = new SimpleDateFormat(this.fileDatePart);
		try {
			String dateStr = formatter.format(d.getTime());
			// Formatting and then parsing truncates the time to the start of the period; adding
			// one unit gives the next boundary. For example, yyyy-MM-dd at 15:30 becomes midnight
			// that day, then the next midnight.
			d.setTime(formatter.parse(dateStr));
			d.add(nextTimeField , 1);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

		下次更名时间 = d.getTime().getTime();
		return pw;
	}

	public File getLogFile(Calendar time) {
		String fileName = getFileName(time);
		return new File(logFileDir, fileName);
	}
	
	private String getFileName(Calendar time){
		String fileName =logFileName;
		// With logFileName "app.log" and index 3, this builds "app" + formatted date + ".log".
		fileName = fileName.substring(0, this.insertIndexOfDatePart)
			+ new SimpleDateFormat(this.fileDatePart).format(time.getTime())
			+ fileName.substring(this.insertIndexOfDatePart);
		return fileName;		
	}
	

	private File getLogFile(Calendar time, String append) {
		String fileName = getFileName(time);
		int indexDot= fileName.lastIndexOf('.');
		if (indexDot < 0){
			indexDot = fileName.length();
		}
		// The suffix goes before the last dot, or at the end when there is none.
		fileName = fileName.substring(0, indexDot) + append + fileName.substring(indexDot);
		
		return new File(logFileDir, fileName);
	}

	/**
	 * Removes up to size entries one at a time, locking each removal so pushes can interleave. Any
	 * exception, such as an empty queue, ends the batch. It returns the last entry taken, or null
	 * when size is 0.
	 */
	private static LogEntry writeEntries(LinkedList logQueue, int size, PrintWriter pw, StringBuffer sb) {
		LogEntry entry = null;
		for (int i = 0; i < size; i++) {
			try {
				synchronized (logQueue) {
					entry = (LogEntry) logQueue.removeFirst();
				}
				if (pw == null) { //未指定日志器时
					// The console splits output, sending ERROR to stderr and everything else to
					// stdout.
					PrintStream ps = (entry.level == ERROR) ? System.err : System.out;
					ps.println(entry.toString(sb));
					if (entry.t != null) {
						entry.t.printStackTrace(ps);
					}
				} else {
					pw.println(entry.toString(sb));
					if (entry.t != null) {
						entry.t.printStackTrace(pw);
					}
				}
				// The reset is required because toString appends to the shared buffer.
				sb.setLength(0);
			} catch (Exception ex) {
				break;
			}
		}
		return entry;
	}
}
