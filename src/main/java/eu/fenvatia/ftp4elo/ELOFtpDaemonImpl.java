/*
 * Starts the daemon from the config file named by the first argument. It builds one repository per
 * configured alias, publishes the instance as the singleton and starts the shared TaskRunner. Each
 * enabled job without enableTaskScheduler gets its own ImportDirThread. Finally it starts the web
 * server with a shutdown hook that stops it.
 */
package eu.fenvatia.ftp4elo;

import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThread;
import eu.fenvatia.ftp4elo.http.Ftp4EloMiniWebServer;
import eu.fenvatia.ftp4elo.tasks.TaskRunner;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The daemon: reads the configuration, starts the import jobs and the web server.
 */
public class ELOFtpDaemonImpl {
	private static ELOFtpDaemonImpl singleton = null;
	private final Map<String, ELOFtpRepository> repositories = new LinkedHashMap<>();
	private TaskRunner taskRunner = null;

	public static ELOFtpDaemonImpl getSingleton() {
		return singleton;
	}

	public Map<String, ELOFtpRepository> getRepositories() {
		return repositories;
	}

	public TaskRunner getTaskRunner() {
		return taskRunner;
	}

	public static void main(String[] args) throws IOException {
		ELOFtpConfig config = ELOFtpConfig.load(new File(args[0]));
		ELOFtpDaemonImpl daemon = new ELOFtpDaemonImpl();
		for (ELOFtpConfig.RepositorySettings settings : config.getRepositories()) {
			// Keyed by alias in config order; a repeated alias keeps the later entry, and
			// ImportDir looks repositories up by this key.
			daemon.repositories.put(settings.getAlias(), new ELOFtpRepositoryImpl(settings));
		}
		// Set before any job thread starts, since runImport reaches the repositories through
		// getSingleton.
		singleton = daemon;

		daemon.taskRunner = new TaskRunner(config);
		daemon.taskRunner.start();
		for (ImportDir idir : config.importdirs()) {
			if (idir.isFileBasedJob()) {
				new File(idir.getPath()).mkdirs();
			}
			if (idir.isEnabled() && !idir.isEnableTaskScheduler()) {
				new ImportDirThread(idir).start();
			}
		}

		Ftp4EloMiniWebServer webServer = new Ftp4EloMiniWebServer(config, daemon);
		webServer.start();
		Runtime.getRuntime().addShutdownHook(new Thread(webServer::stop));
	}
}
