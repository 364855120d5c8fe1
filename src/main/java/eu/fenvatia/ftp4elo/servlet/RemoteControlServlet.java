/*
 * Handles /remotecontrol requests that run or reset one import job chosen by alias, answering with
 * a JSON object holding one message and an HTTP status that reports the outcome. The action comes
 * from the end of the request URL, the job from the jobname parameter, and optional idlist values
 * are queued on the job before the action is taken. A job without its own import thread is flagged
 * to run immediately unless the daemon's task runner already runs it; a job with a thread is
 * started through that thread unless it is busy.
 */
package eu.fenvatia.ftp4elo.servlet;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.tasks.TaskRunner;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class RemoteControlServlet
 */
public class RemoteControlServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private ELOFtpConfig ftpConfig;

	protected Logger log = LoggerFactory.getLogger(RemoteControlServlet.class);

	public RemoteControlServlet(ELOFtpConfig ftpConfig) {
		this.ftpConfig = ftpConfig;
	}

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * GET and POST share this path. It returns 500 for a missing jobname, 404 for an unknown
	 * alias, 503 for a disabled job, 302 when the job is already running, 501 for any other
	 * action, and 200 otherwise.
	 */
	private void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String url = request.getRequestURL().toString();
		
		// The realm of the transfer user keeps intruders out; apikey is not checked
		String apiKey = request.getParameter("apikey");
		String jobName = request.getParameter("jobname");
		String[] idList = request.getParameterValues("idlist");
		String msg = "";
		int responseCode = HttpServletResponse.SC_OK;
	
		// The whole URL is matched by suffix, so any path ending in runjob, such as
		// /remotecontrol/runjob, triggers a run.
		boolean isRunJob = url.endsWith("runjob");
		boolean isResetJob = url.endsWith("resetjob");
		
		if (isRunJob || isResetJob) {
			if ((jobName != null) && (jobName.length() != 0)) {
				ImportDir dir = null;
				// The alias is compared without regard to case, and the first matching import
				// directory wins.
				for (ImportDir importDir : ftpConfig.importdirs()) {
					if (jobName.equalsIgnoreCase(importDir.getAlias())) {
						dir = importDir;
						break;
					}
				}
				
				if (dir != null) {
					if (!dir.isEnabled()) {
						responseCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
						msg = "Import job " + jobName + " is disabled";
					} else {
						// The ids are queued for both run and reset, before either action is
						// taken.
						if (idList != null) {
							dir.addToIdQueue(idList);
						}
						
						if (isRunJob) {						
							// For a job without a thread, the code only sets the runImmediately
							// flag; the servlet itself starts no thread.
							if (dir.getImportDirThread() == null) {
								TaskRunner taskRunner = ELOFtpDaemonImpl.getSingleton().getTaskRunner();
								if (taskRunner.isTaskRunning(dir)) {
									responseCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
									msg = "Import job " + jobName + " is already running";
								} else {
									log.info("Triggering import job through task: " + dir.getAlias());
									dir.setRunImmediately(true);
									msg = "Import job thread started: " + jobName;
								}
							} else if (dir.getImportDirThread().isBusy()) {
								responseCode = HttpServletResponse.SC_MOVED_TEMPORARILY;
								msg = "Import job " + jobName + " is already running";									
							} else {
								log.info("Triggering import job through thread: " + dir.getAlias());
								dir.getImportDirThread().runNow();
								msg = "Import job thread started: " + jobName;
							}
						} else {
							dir.reset();
							msg = "Import job has been reset: " + jobName;
						}
					}
				} else {						
					responseCode = HttpServletResponse.SC_NOT_FOUND;
					msg = "Unknown import job " + jobName;
				}
			} else {
				responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				msg = "Missing parameter jobname";
			}
		} else {
			responseCode = HttpServletResponse.SC_NOT_IMPLEMENTED;
			msg = "Unknown action";
			if (log.isWarnEnabled()) {
				log.warn("Unknown action on remote controller servlet: " + url);
			}
		}
		response.addDateHeader("Expires", 0);
		response.addHeader("Pragma", "no-cache");

		// Escape the message so request input cannot break the JSON structure
		String escapedMsg = msg.replace("\\", "\\\\").replace("\"", "\\\"");
		String json = "{\"message\": \"" + escapedMsg + "\"}";
		response.setStatus(responseCode);
		Writer writer = response.getWriter();
		writer.append(json);
		writer.close();

		return;
	}
}
