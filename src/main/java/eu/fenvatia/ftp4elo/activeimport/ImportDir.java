/*
 * Holds one import job's settings as read from JSON together with its run state, and runs the job
 * by handing each chosen file in its folder to the named repository. The TaskRunner and an
 * ImportDirThread both call runImport, which is synchronized so one job never runs twice at once.
 * Callers can queue ids, set the run flag, and read or reset the counters and the ten-message
 * histories.
 */
package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.ELOFtpRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An import job: hands the files of its folder to its repository.
 */
public class ImportDir {
	private static final int HISTORY_SIZE = 10;

	private String alias;
	private String path;
	private String repository;
	private boolean enabled = true;
	private boolean enableTaskScheduler;
	private int interval;
	private String jobGroup;
	private String loggerName;
	private String description;
	private List<Object> actions = new ArrayList<>();

	/**
	 * Transient run state: Gson leaves it out of the JSON, and the queue initializers still run
	 * through the no-argument constructor.
	 */
	private transient volatile int importCount;
	private transient volatile int errorCount;
	private transient volatile int warnCount;
	private transient volatile Date lastFinishTime;
	private transient Queue<String> errorQueue = new ConcurrentLinkedQueue<>();
	private transient Queue<String> warnQueue = new ConcurrentLinkedQueue<>();
	private transient Queue<String> idQueue = new ConcurrentLinkedQueue<>();
	private transient volatile boolean runImmediately;
	transient ImportDirThread importDirThread;

	/**
	 * Imports the folder's files, or where ids were queued only the files of those names.
	 */
	public synchronized void runImport() {
		Logger logger = LoggerFactory.getLogger(loggerName != null ? loggerName : ImportDir.class.getName());
		Set<String> ids = new LinkedHashSet<>();
		// Draining into a set drops duplicate ids; an empty set means the whole folder is
		// imported.
		for (String id = idQueue.poll(); id != null; id = idQueue.poll()) {
			ids.add(id);
		}
		boolean allFiles = ids.isEmpty();
		// Names ending in .err match index 0 and are skipped, so files that failed before are not
		// retried; a job without a path, or a folder listFiles cannot read, yields no files.
		File[] files = isFileBasedJob() ? new File(path).listFiles(new ExtensionFilter(new String[]{".err", "*"}, true, 1)) : null;
		for (File file : (files != null) ? files : new File[0]) {
			// remove both filters the file and marks its id as found: ids {a.txt, missing.txt}
			// with files a.txt and b.txt import a.txt, skip b.txt and leave missing.txt to be
			// warned about.
			if (!allFiles && !ids.remove(file.getName())) {
				continue;
			}
			try {
				ELOFtpRepository rep = ELOFtpDaemonImpl.getSingleton().getRepositories().get(repository);
				if (rep == null) {
					throw new IOException("Unknown repository " + repository);
				}
				rep.importFile(file);
				// Deleted only after the repository accepted the file; a failing delete also lands
				// in the catch below.
				Files.delete(file.toPath());
				importCount++;
				logger.info("Imported " + file.getName() + " into " + repository);
			} catch (IOException ex) {
				String msg = "Import of " + file.getName() + " failed: " + ex.getMessage();
				errorCount++;
				addMessage(errorQueue, msg);
				logger.error(msg);
				// Renaming to .err keeps the file out of later runs through the filter above.
				file.renameTo(new File(file.getParentFile(), file.getName() + ".err"));
			}
		}
		for (String id : ids) {
			String msg = "No file for id " + id;
			warnCount++;
			addMessage(warnQueue, msg);
			logger.warn(msg);
		}
		// The finish time drives TaskRunner's interval check, and clearing the flag keeps either
		// runner from starting again at once.
		lastFinishTime = new Date();
		runImmediately = false;
	}

	private static void addMessage(Queue<String> queue, String msg) {
		queue.add(msg);
		// Keeps the newest HISTORY_SIZE messages: the eleventh add drops the oldest.
		while (queue.size() > HISTORY_SIZE) {
			queue.poll();
		}
	}

	public void resetCounters() {
		importCount = 0;
		errorCount = 0;
		warnCount = 0;
		errorQueue.clear();
		warnQueue.clear();
	}

	/**
	 * Unlike resetCounters, also drops queued ids and a pending immediate run.
	 */
	public void reset() {
		resetCounters();
		idQueue.clear();
		runImmediately = false;
	}

	public void addToIdQueue(String[] ids) {
		idQueue.addAll(Arrays.asList(ids));
	}

	public boolean isFileBasedJob() {
		return (path != null) && (path.length() > 0);
	}

	public String getAlias() {
		return alias;
	}

	public String getPath() {
		return path;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isEnableTaskScheduler() {
		return enableTaskScheduler;
	}

	public int getInterval() {
		return interval;
	}

	public String getJobGroup() {
		return jobGroup;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public String getDescription() {
		return description;
	}

	public List<Object> actions() {
		return actions;
	}

	public int getImportCount() {
		return importCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public int getWarnCount() {
		return warnCount;
	}

	public Date getLastFinishTime() {
		return lastFinishTime;
	}

	public Queue<String> getErrorQueue() {
		return errorQueue;
	}

	public Queue<String> getWarnQueue() {
		return warnQueue;
	}

	public boolean isRunImmediately() {
		return runImmediately;
	}

	public void setRunImmediately(boolean runImmediately) {
		this.runImmediately = runImmediately;
	}

	public ImportDirThread getImportDirThread() {
		return importDirThread;
	}
}
