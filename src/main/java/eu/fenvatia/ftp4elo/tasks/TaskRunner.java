/*
 * Runs, on one daemon thread, each enabled job marked enableTaskScheduler whenever it is due,
 * checking all jobs in config order every 200 ms. isTaskRunning tells whether a given job is the
 * one running now.
 */
package eu.fenvatia.ftp4elo.tasks;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

/**
 * One thread for the jobs with enableTaskScheduler: runs each enabled one when it is flagged or
 * its interval has passed.
 */
public class TaskRunner extends Thread {
	private final ELOFtpConfig config;
	private volatile ImportDir runningDir = null;

	public TaskRunner(ELOFtpConfig config) {
		super("TaskRunner");
		this.config = config;
		setDaemon(true);
	}

	public boolean isTaskRunning(ImportDir dir) {
		return runningDir == dir;
	}

	private boolean isDue(ImportDir dir) {
		if (dir.isRunImmediately()) {
			return true;
		}
		long interval = dir.getInterval() * 1000L;
		// A job is due when flagged. With an interval above 0 it is also due when it never
		// finished, or finished at least that long ago: interval 1 reruns once 1000 ms have
		// passed, and interval 0 waits for the flag.
		return (interval > 0) && ((dir.getLastFinishTime() == null) || (System.currentTimeMillis() - dir.getLastFinishTime().getTime() >= interval));
	}

	@Override
	public void run() {
		while (true) {
			for (ImportDir dir : config.importdirs()) {
				if (dir.isEnabled() && dir.isEnableTaskScheduler() && isDue(dir)) {
					runningDir = dir;
					try {
						dir.runImport();
					} finally {
						runningDir = null;
					}
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}
}
