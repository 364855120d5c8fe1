/*
 * Answers a GET with a fixed HTML page linking the status page, the pretty-printed JSON status and
 * the configuration zip, all by absolute paths from the server root.
 */
package eu.fenvatia.ftp4elo.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Start page of the web interface.
 */
public class Ftp4EloServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
		PrintWriter writer = response.getWriter();
		writer.append("<html><head><title>FTP4ELO</title></head><body><h3>FTP4ELO</h3>\r\n");
		writer.append("<a href=\"/status\">Status</a><br><a href=\"/status/json?pretty=1\">Status as JSON</a><br>\r\n");
		writer.append("<a href=\"/config.zip\">Configuration</a></body></html>");
		// Closing the writer flushes and completes the page.
		writer.close();
	}
}
