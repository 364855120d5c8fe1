/*
 * Answers a GET with a zip holding one entry, named like the configuration file that
 * ELOFtpConfig.load read, with that file's bytes unchanged.
 */
package eu.fenvatia.ftp4elo.servlet;

import eu.fenvatia.ftp4elo.ELOFtpConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Download of the configuration file as a zip.
 */
public class ConfigFileServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private ELOFtpConfig ftpConfig;

	public ConfigFileServlet(ELOFtpConfig ftpConfig) {
		this.ftpConfig = ftpConfig;
	}

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		File configFile = ftpConfig.getConfigFile();
		response.setContentType("application/zip");
		// Closing the zip writes its central directory after the entry and then closes the
		// response stream.
		try (ZipOutputStream zip = new ZipOutputStream(response.getOutputStream())) {
			zip.putNextEntry(new ZipEntry(configFile.getName()));
			Files.copy(configFile.toPath(), zip);
			zip.closeEntry();
		}
	}
}
