/*
 * Holds the daemon's settings as Gson fills them from a UTF-8 JSON file: the web server's port and
 * credentials, the repositories, and the import jobs. Keys missing from the file keep the field
 * initializers below, because Gson builds the object through its implicit no-argument constructor.
 */
package eu.fenvatia.ftp4elo;

import com.google.gson.Gson;

import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of the daemon, read from a JSON file.
 */
public class ELOFtpConfig {
	private HttpServerSettings httpServerSettings = new HttpServerSettings();
	private List<RepositorySettings> repositories = new ArrayList<>();
	private List<ImportDir> importdirs = new ArrayList<>();
	/**
	 * Transient, so Gson neither reads nor writes it; load sets it afterwards so the same file can
	 * later be served again.
	 */
	private transient File configFile;

	public static ELOFtpConfig load(File file) throws IOException {
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			ELOFtpConfig config = new Gson().fromJson(reader, ELOFtpConfig.class);
			config.configFile = file;
			return config;
		}
	}

	public HttpServerSettings getHttpServerSettings() {
		return httpServerSettings;
	}

	public List<RepositorySettings> getRepositories() {
		return repositories;
	}

	public List<ImportDir> importdirs() {
		return importdirs;
	}

	public File getConfigFile() {
		return configFile;
	}

	public static class HttpServerSettings {
		/**
		 * Kept when the JSON has no port key; userName and password then stay null.
		 */
		private int port = 8080;
		private String userName;
		private String password;

		public int getPort() {
			return port;
		}

		public String getUserName() {
			return userName;
		}

		public String getPassword() {
			return password;
		}
	}

	public static class RepositorySettings {
		private String alias;
		private boolean enabled = true;
		private String type;
		private String repositoryUrl;

		public String getAlias() {
			return alias;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public String getType() {
			return type;
		}

		public String getRepositoryUrl() {
			return repositoryUrl;
		}
	}
}
