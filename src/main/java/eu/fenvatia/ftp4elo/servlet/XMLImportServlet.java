package eu.fenvatia.ftp4elo.servlet;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;

import javax.servlet.http.HttpServlet;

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
}
