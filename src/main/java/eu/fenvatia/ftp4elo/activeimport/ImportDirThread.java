package eu.fenvatia.ftp4elo.activeimport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job's own thread: runs the job every interval seconds and at once on runNow().
 */
public class ImportDirThread extends Thread {
	protected Logger m_logger = LoggerFactory.getLogger(ImportDirThread.class);
	private final ImportDir importDir;
	private volatile boolean busy = false;

	public ImportDirThread(ImportDir importDir) {
		super("ImportDirThread-" + importDir.getAlias());
		this.importDir = importDir;
		importDir.setImportDirThread(this);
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
						wait(importDir.getInterval() * 1000L);
					}
					busy = true;
				}
				try {
					importDir.runImport();
				} catch (RuntimeException ex) {
					m_logger.error("Import job " + importDir.getAlias() + " failed: ", ex);
				} finally {
					busy = false;
				}
			}
		} catch (InterruptedException ex) {
			m_logger.info("Import job thread ended: " + importDir.getAlias());
		}
	}
}
