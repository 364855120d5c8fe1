/*
 * Runs one job on a daemon thread. It waits interval seconds, or until runNow sets the job's flag
 * and notifies, and then runs the import; busy shows that a run is in progress.
 */
package eu.fenvatia.ftp4elo.activeimport;

/**
 * A job's own thread: runs the job every interval seconds and at once on runNow().
 */
public class ImportDirThread extends Thread {
	private final ImportDir importDir;
	private volatile boolean busy = false;

	public ImportDirThread(ImportDir importDir) {
		super("ImportDirThread-" + importDir.getAlias());
		this.importDir = importDir;
		importDir.importDirThread = this;
		setDaemon(true);
	}

	public boolean isBusy() {
		return busy;
	}

	public synchronized void runNow() {
		importDir.setRunImmediately(true);
		notifyAll();
	}

	@Override
	public void run() {
		try {
			while (true) {
				synchronized (this) {
					if (!importDir.isRunImmediately()) {
						// An interval of 0 makes wait(0) block until runNow; checking the flag
						// under the same lock as runNow keeps a call from being missed.
						wait(importDir.getInterval() * 1000L);
					}
					busy = true;
				}
				try {
					importDir.runImport();
				} finally {
					busy = false;
				}
			}
		} catch (InterruptedException ex) {
			return;
		}
	}
}
