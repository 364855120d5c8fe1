/*
 * Serves one folder under a URL prefix. A GET of the bare prefix lists the folder's plain files,
 * one name per line, and a GET of a name sends that file's bytes or answers 404. A PUT stores the
 * body under that name, replacing any existing file, and answers 201.
 */
package eu.fenvatia.servlet.filetransfer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists, downloads and uploads the files of one folder below a URL prefix.
 */
public class FileTransferServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final File dir;
	private final String urlPrefix;

	public FileTransferServlet(String path, String urlPrefix) {
		this.dir = new File(path);
		this.urlPrefix = urlPrefix;
	}

	private String getFileName(HttpServletRequest request) {
		// Takes the decoded path after urlPrefix and keeps only its last segment, so with prefix
		// /transfer/x/ the URI /transfer/x/a/b.pdf maps to b.pdf, and the bare prefix gives an
		// empty name.
		String name = URI.create(request.getRequestURI()).getPath().substring(urlPrefix.length());
		return new File(name).getName();
	}

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String name = getFileName(request);
		if (name.length() == 0) {
			response.setContentType("text/plain");
			PrintWriter writer = response.getWriter();
			File[] files = dir.listFiles(File::isFile);
			for (File file : (files != null) ? files : new File[0]) {
				writer.println(file.getName());
			}
			writer.close();
			return;
		}
		File file = new File(dir, name);
		// Directories and missing names both get 404.
		if (!file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("application/octet-stream");
		Files.copy(file.toPath(), response.getOutputStream());
	}

	@Override
	protected void doPut(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Files.copy(request.getInputStream(), new File(dir, getFileName(request)).toPath(), StandardCopyOption.REPLACE_EXISTING);
		response.setStatus(HttpServletResponse.SC_CREATED);
	}
}
