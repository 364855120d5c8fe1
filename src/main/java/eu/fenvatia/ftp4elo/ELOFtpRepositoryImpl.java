/*
 * Imports a file into an HTTP repository by sending its bytes in a PUT to the repository URL with
 * the encoded file name appended, and refuses when the repository is disabled. Its user manager
 * probes the same URL.
 */
package eu.fenvatia.ftp4elo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A repository reached over HTTP: a file is imported by a PUT of its bytes to the repository URL
 * followed by the file's name.
 */
public class ELOFtpRepositoryImpl implements ELOFtpRepository {
	private final ELOFtpConfig.RepositorySettings config;
	private final ELOFtpUserManager userManager;

	public ELOFtpRepositoryImpl(ELOFtpConfig.RepositorySettings config) {
		this.config = config;
		this.userManager = new ELOFtpUserManager(config.getRepositoryUrl());
	}

	public ELOFtpConfig.RepositorySettings getConfig() {
		return config;
	}

	@Override
	public ELOFtpUserManager getUserManager() {
		return userManager;
	}

	@Override
	public void importFile(File file) throws IOException {
		if (!config.isEnabled()) {
			throw new IOException("Repository " + config.getAlias() + " is disabled");
		}
		// URLEncoder encodes form style, so a space becomes '+'; swapping it for %20 gives a path
		// segment, e.g. 'my file.pdf' becomes 'my%20file.pdf'.
		String name = URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20");
		HttpURLConnection con = (HttpURLConnection) new URL(config.getRepositoryUrl() + name).openConnection();
		con.setRequestMethod("PUT");
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			Files.copy(file.toPath(), out);
		}
		int responseCode = con.getResponseCode();
		if ((responseCode < 200) || (responseCode > 299)) {
			throw new IOException("Repository " + config.getAlias() + " answered " + responseCode);
		}
	}
}
