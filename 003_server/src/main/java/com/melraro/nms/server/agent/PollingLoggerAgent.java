/*
 * Buffers rows that could not be stored in the database as one-line XML files under a fixed
 * directory, and replays them into the database on a timer. Writes, file listing and deletions all
 * run on one single-thread executor, so currentFile, currentLines and logsFiles are only changed
 * on that thread after construction. On each timer tick, MyTimerTask collects the closed files,
 * parses their rows and deletes the files, then hands the rows to InsertTask. InsertTask passes
 * any rows that still fail back to backup, which writes them to new files. The agent also routes
 * log calls to a rotating file handler in the same directory.
 */
package com.melraro.nms.server.agent;

import com.melraro.nms.common.QueryExecutor;
import com.melraro.nms.common.TransientConnectionProvider;
import com.melraro.nms.model.Property;
import com.melraro.nms.server.ServerManager;
import com.melraro.nms.server.eclipselink.Persister;
import com.melraro.nms.server.eclipselink.SqlInsertableRowDescriptor;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class PollingLoggerAgent implements Agent {

	private static final String LOGPATH = "/opt/glassfish/domains/domain1/logs/polling/";

	/**
	 * Lower bound for linesPerFile as well as its default: setLinesPerFile ignores smaller values.
	 */
	private static final int DEFAULT_LINES_PER_FILE = 400;
	private static final String FILENAME_LOG_FORMAT = "yy_MM_dd_HH_mm";

	private static final Logger logger = Logger.getLogger(PollingLoggerAgent.class.getName());
	/**
	 * Eager singleton; the constructor already picks the first file name, because running is still
	 * false at that point.
	 */
	private static final PollingLoggerAgent INSTANCE = new PollingLoggerAgent();

	private File currentFile;
	private XStream xstream;
	private ExecutorService threadPool;
	private int linesPerFile;
	private int currentLines;
	private int rollingControlCounter;
	private long insertAnyMillis;
	private SimpleDateFormat dateFormat;
	private List<File> logsFiles;
	private Handler fileHandler;
	private Timer insertTimer;

	private boolean running;

	private PollingLoggerAgent() {
		this.running = false;
		this.xstream = new XStream(new DomDriver());
		this.xstream.allowTypes(new Class[] { SqlInsertableRowDescriptor.class });
		this.threadPool = Executors.newSingleThreadExecutor();
		this.dateFormat = new SimpleDateFormat(FILENAME_LOG_FORMAT);
		this.logsFiles = new ArrayList<File>();
		this.insertAnyMillis = TimeUnit.HOURS.toMillis(6);
		this.setLinesPerFile(DEFAULT_LINES_PER_FILE);
		this.currentLines = 0;
		this.generateNewFile();
	}

	private class MyTimerTask extends TimerTask {

		/**
		 * A line that fails to deserialize is printed and skipped, so one corrupt line loses only
		 * that row; a file that cannot be read yields an empty list.
		 */
		private List<SqlInsertableRowDescriptor> getRowDescriptors(File f) {

			List<SqlInsertableRowDescriptor> list = new ArrayList<SqlInsertableRowDescriptor>();

			try {
				List<String> lines = IOUtils.readLines(new FileInputStream(f));

				for (String line : lines) {
					try {
						SqlInsertableRowDescriptor d = (SqlInsertableRowDescriptor) xstream.fromXML(line);
						list.add(d);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return list;
		}

		@Override
		public void run() {

			// The files are deleted before the rows are inserted, so rows that fail to insert
			// survive only because InsertTask writes them back through backup.
			List<SqlInsertableRowDescriptor> list = new ArrayList<SqlInsertableRowDescriptor>();
			List<File> logFiles = getLogFiles();

			for (File f : logFiles)
				list.addAll(getRowDescriptors(f));

			deleteFiles(logFiles);

			threadPool.execute(new InsertTask(list));
		}
	}

	private class InsertTask implements Runnable {

		private List<SqlInsertableRowDescriptor> stats;

		public InsertTask(List<SqlInsertableRowDescriptor> stats) {
			this.stats = stats;
		}

		@Override
		public void run() {
			try {
				// If building the persister or persisting throws, the catch below writes the whole
				// batch back; otherwise only the rows persist reports as missed are written back.
				Persister statsPersister = new Persister(new QueryExecutor(new TransientConnectionProvider(ServerManager
						.getInstance().getDatabasePool())));

				try {
					// Rows that could not be persisted are written back to the log files
					List<SqlInsertableRowDescriptor> missedDescriptors = statsPersister.persist(stats);
					backup(missedDescriptors);
				} finally {
					statsPersister.dispose();
				}

			} catch (Exception e) {
				backup(stats);
			}
		}
	}

	private class DeleteFilesTask implements Runnable {

		private Collection<File> files;
		private CountDownLatch latch;

		public DeleteFilesTask(Collection<File> files, CountDownLatch latch) {
			this.files = files;
			this.latch = latch;
		}

		@Override
		public void run() {

			// Only files inside the polling log directory are deleted
			for (File file : files)
				if (LOGPATH.contains(file.getParent())) {
					try {
						file.delete();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			// Counted down even when deletes fail, so the thread waiting in deleteFiles is always
			// released.
			latch.countDown();
		}

	}

	private class FilesRequestTask implements Runnable {

		private CountDownLatch latch;

		public FilesRequestTask(CountDownLatch latch) {
			this.latch = latch;
		}

		@Override
		public void run() {
			// Moves writing to a fresh file first, so the file that was current can be collected;
			// if it holds no lines yet, it stays current and is excluded below.
			generateNewFile();

			File f = new File(LOGPATH);
			try {
				// listFiles returns null when the directory is missing; the resulting exception is
				// swallowed, and the latch still counts down with nothing collected.
				List<File> aux = new ArrayList<File>(Arrays.asList(f.listFiles()));
				aux.remove(currentFile);
				// The rotating handler's own log and lock files are not row files.
				for (File file : new ArrayList<File>(aux))
					if (file.getName().startsWith("polling.log"))
						aux.remove(file);
				logsFiles.addAll(aux);
			} catch (Exception e) {
			}

			latch.countDown();
		}
	}

	private class WriteTask implements Runnable {

		private Collection<SqlInsertableRowDescriptor> descriptors;
		private FileOutputStream output;

		public WriteTask(Collection<SqlInsertableRowDescriptor> descriptors) {
			this.descriptors = descriptors;
		}

		private void validateLogPath() {
			File logPath = new File(LOGPATH);
			if (!logPath.exists() || !logPath.isDirectory())
				logPath.mkdirs();
		}

		private void validateCurrentFile() {
			// Runs on the executor thread, after validateLogPath has created the directory the
			// file needs.
			if (!currentFile.exists() || !currentFile.isFile()) {
				try {
					currentFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void run() {
			validateLogPath();
			validateCurrentFile();

			try {
				output = new FileOutputStream(currentFile, true);

				for (SqlInsertableRowDescriptor descriptor : descriptors) {
					// One serialized descriptor per line
					String name = xstream.toXML(descriptor).replaceAll("[\n]", "").concat("\n");

					// With linesPerFile 400, the counter is checked as 399 lines are reached, and
					// generateNewFile resets it to 0 with the next name.
					if (currentLines >= getLinePerFile() - 1)
						generateNewFile();

					try {
						IOUtils.write(name, output);
					} catch (IOException ex) {
						ex.printStackTrace();
					}

					currentLines++;
				}

			} catch (FileNotFoundException e) {
			} finally {
				IOUtils.closeQuietly(output);
			}
		}
	}

	public void start() {

		if (isRunning())
			throw new IllegalStateException("PollingLoggerAgent already started");

		// A stopped agent shuts its executor down, so a restart needs a new one.
		if (threadPool.isShutdown())
			threadPool = Executors.newSingleThreadExecutor();

		insertTimer = new Timer("PollingTimer");
		// A delay of 0 replays leftover files at once; after that the task repeats every
		// insertAnyMillis, 21,600,000 ms by default (6 hours). The period is read only here, so a
		// later setProperties affects only the next start.
		insertTimer.scheduleAtFixedRate(new MyTimerTask(), 0, insertAnyMillis);

		try {
			// Rotates over 2 files of up to 5 * 1024^2 = 5,242,880 bytes each, appending to
			// existing ones; if the handler cannot be opened, the agent still starts without it.
			fileHandler = new FileHandler(LOGPATH.concat("polling.log"), (int) (5 * Math.pow(1024, 2)), 2, true);
			fileHandler.setFormatter(new MyLoggerFormatter());
			logger.addHandler(fileHandler);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		running = true;
	}

	public void stop() {
		if (isRunning()) {
			// shutdown lets queued write, list and delete tasks finish but rejects new ones until
			// start creates a new executor.
			threadPool.shutdown();

			insertTimer.cancel();
			insertTimer = null;

			if (fileHandler != null) {
				fileHandler.close();
				fileHandler = null;
			}

			running = false;
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setProperties(Map<String, Property> properties) {
		setLinesPerFile(Property.toInt(properties.get("linesPerFile"), DEFAULT_LINES_PER_FILE));
		insertAnyMillis = Property.toLong(properties.get("insertAnyMillis"), TimeUnit.HOURS.toMillis(6));
	}

	private void generateNewFile() {
		// While running, an empty current file is kept instead of starting another. The
		// constructor runs with running false, so it always gets a name.
		if (isRunning() && currentLines == 0)
			return;

		// Name pattern is yy_MM_dd_HH_mm, then "_", then the counter, then ".log"; the counter
		// keeps names distinct within the same minute, e.g. counter 7 gives a name ending
		// "_7.log".
		String fileName = dateFormat.format(new Date()).concat("_" + rollingControlCounter++).concat(".log");
		currentFile = new File(LOGPATH.concat(fileName));

		currentLines = 0;
	}

	public void log(String message) {
		logger.log(Level.WARNING, message);
	}

	public void log(Level level, String message) {
		logger.log(level, message);
	}

	public void log(Level level, String message, Throwable thrown) {
		logger.log(level, message, thrown);
	}

	public void backup(SqlInsertableRowDescriptor descriptor) {
		backup(Arrays.asList(descriptor));
	}

	public void backup(Collection<SqlInsertableRowDescriptor> descriptors) {
		if (descriptors == null || descriptors.size() == 0)
			return;

		this.threadPool.execute(new WriteTask(descriptors));
	}

	public void setLinesPerFile(int lines) {
		// For example, 250 leaves the current value in place, while 1000 replaces it.
		if (lines < DEFAULT_LINES_PER_FILE)
			return;

		linesPerFile = lines;
	}

	public int getLinePerFile() {
		return linesPerFile;
	}

	public List<File> getLogFiles() {
		ArrayList<File> list = new ArrayList<File>();
		CountDownLatch latch = new CountDownLatch(1);

		// Blocks the caller until FilesRequestTask has run on the executor; the latch also makes
		// that task's additions to logsFiles visible here.
		this.threadPool.execute(new FilesRequestTask(latch));

		try {
			// An interrupt is swallowed, and whatever logsFiles holds at that moment is returned.
			latch.await();
		} catch (InterruptedException ex) {
		}

		list.addAll(logsFiles);
		logsFiles.clear();

		return list;
	}

	public void deleteFiles(Collection<File> files) {
		CountDownLatch latch = new CountDownLatch(1);
		this.threadPool.execute(new DeleteFilesTask(files, latch));

		try {
			latch.await();
		} catch (InterruptedException ex) {
		}
	}

	public static PollingLoggerAgent getInstance() {
		return INSTANCE;
	}

	private class MyLoggerFormatter extends Formatter {

		@Override
		public String format(LogRecord record) {

			// Produces one XML-like line per record, holding the level, time in milliseconds,
			// message and, if present, the thrown message and stack trace.
			StringBuffer buf = new StringBuffer("<log>");

			buf.append("<level>").append(record.getLevel()).append("</level>");
			buf.append("<timestamp>").append(record.getMillis()).append("</timestamp>");
			buf.append("<message>").append(record.getMessage()).append("</message>");

			Throwable thrown = record.getThrown();

			if (thrown != null) {
				buf.append("<thrown>");
				buf.append("<message>").append(thrown.getMessage()).append("</message>");
				buf.append("<stacktrace>").append(Arrays.toString(thrown.getStackTrace())).append("</stacktrace>");
				buf.append("</thrown>");
			}

			buf.append("</log>").append('\n');

			return buf.toString();

		}

	}

}
