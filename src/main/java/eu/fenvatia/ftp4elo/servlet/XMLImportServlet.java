/*
 * Accepts an XML document as the POST body and stores it as a new file in the directory of the
 * import job named by the jobname query parameter. It answers with a JSON message and a status
 * code. Before anything is written, the body is checked only for well-formedness, using a SAX
 * handler that does nothing.
 */
package eu.fenvatia.ftp4elo.servlet;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLImportServlet extends HttpServlet {
	
	private ELOFtpConfig ftpConfig = null;
	private ELOFtpDaemonImpl ftpDaemon = null;

	public XMLImportServlet() {
		super();
	}

	public XMLImportServlet(ELOFtpConfig ftpConfig, ELOFtpDaemonImpl ftpDaemon) {
		super();
		this.ftpConfig = ftpConfig;
		this.ftpDaemon = ftpDaemon;
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// The body is the document, not form data: jobname comes from the query string alone
		byte[] document = request.getInputStream().readAllBytes();
		String query = request.getQueryString();
		// parseQueryString maps each name to a String array, and only the first jobname value is
		// used, so ?jobname=a&jobname=b selects a.
		String[] jobName = (query != null) ? (String[]) HttpUtils.parseQueryString(query).get("jobname") : null;
		String msg;
		int responseCode = HttpServletResponse.SC_OK;

		ImportDir dir = null;
		if (jobName != null) {
			for (ImportDir importDir : ftpConfig.importdirs()) {
				// The alias is compared without regard to case, and the first match wins.
				if (jobName[0].equalsIgnoreCase(importDir.getAlias())) {
					dir = importDir;
					break;
				}
			}
		}

		// It returns 500 for a missing jobname, 404 for an unknown alias, 400 when the body does
		// not parse, and 200 when the file is stored.
		if (jobName == null) {
			responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			msg = "Missing parameter jobname";
		} else if (dir == null) {
			responseCode = HttpServletResponse.SC_NOT_FOUND;
			msg = "Unknown import job " + jobName[0];
		} else {
			try {
				SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(document), new DefaultHandler());
				// createTempFile picks a unique name starting with xmlimport and ending in .xml
				// inside the job's path, so concurrent uploads do not overwrite each other. I/O
				// errors here, such as a missing directory, propagate as IOException.
				File file = File.createTempFile("xmlimport", ".xml", new File(dir.getPath()));
				Files.write(file.toPath(), document);
				msg = "XML document stored for import job " + jobName[0] + ": " + file.getName();
			} catch (SAXException ex) {
				responseCode = HttpServletResponse.SC_BAD_REQUEST;
				msg = "The body is no XML document";
			} catch (ParserConfigurationException ex) {
				throw new ServletException(ex);
			}
		}

		response.setStatus(responseCode);
		// JSONObject escapes the message, which can contain the job name taken from the query.
		response.getWriter().append(new JSONObject().put("message", msg).toString()).close();
	}
}
