/*
 * Reports a repository online only when a GET of its URL answers 200, with five seconds allowed to
 * connect and five to read; any other status, or an IOException such as a refused connection,
 * gives false.
 */
package eu.fenvatia.ftp4elo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The connection of a repository's user: online when the repository answers.
 */
public class ELOFtpUserManager {
	private final String repositoryUrl;

	public ELOFtpUserManager(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	public boolean isOnline() {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(repositoryUrl).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			return con.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException ex) {
			return false;
		}
	}
}
