/*
 * Reports the state of the daemon's repositories and the configured import jobs. It builds one
 * JSON document and sends it either as JSON or as an HTML page that carries the same JSON as
 * script text. processRequest writes a request section, an empty service section, then the
 * repositories and import jobs into one root object, using a JSONWriter over a string buffer. A
 * URL ending in /json returns the JSON, pretty-printed on request; a URL ending in /reset clears
 * every import job's counters and answers OK; any other URL gets the HTML page.
 */
package eu.fenvatia.ftp4elo.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.ELOFtpRepository;
import eu.fenvatia.ftp4elo.ELOFtpRepositoryImpl;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Servlet implementation class StatusMonitorServlet
 */
public class StatusMonitorServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
    
	private ELOFtpConfig ftpConfig = null;
	
    public StatusMonitorServlet(ELOFtpConfig ftpConfig) {
        super();
        this.ftpConfig = ftpConfig;
    }

    /**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * @see Servlet#getServletInfo()
	 */
	public String getServletInfo() {
		return "StatusMonitor Servlet";
	}
	
	/**
	 * Writes the page head with the status row styles and places scriptData unescaped as the body
	 * of a script element. The body is left open for sendFooter to close.
	 */
	private void sendHeader(PrintWriter writer, String scriptData) {
		writer.append("<html>");
		writer.append("<head>");
		writer.append("<title>FTP4ELO Status page</title>");
		writer.append("<style type=\"text/css\">\r\n");
		writer.append("body,td,th { font-family: arial,verdana; font-size: 10pt; }");
		writer.append("tr.StatusOnline { background-color: #00ff00; }");
		writer.append("tr.StatusOffline { background-color: #ff0000; }");
		writer.append("</style>\r\n");
		writer.append("<script language=\"JavaScript\">\r\n");
		writer.append(scriptData);	
		writer.append("</script>\r\n");
		writer.append("</head>\r\n");
		writer.append("<body>\r\n");
		writer.append("<h3>FTP4ELO Status page</h3>");		
	}
	
	private void sendFooter(PrintWriter writer) {
		writer.append("</body>");
		writer.append("</html>");		
	}
	
	/**
	 * Writes the service key with an empty object, so the key is present in every report.
	 */
	private void sendServiceStatusInfo(JSONWriter writer, boolean includeDisabled) throws JSONException {
		writer.key("service");
		writer.object();
		writer.endObject();
	}
	
	/**
	 * Lists the daemon's repositories as objects with alias, enabled flag, type, URL and online
	 * state; disabled ones appear only when includeDisabled is true. The cast throws
	 * ClassCastException if a registered repository is not an ELOFtpRepositoryImpl.
	 */
	private void sendRepositoryStatusInfo(JSONWriter writer, boolean includeDisabled) throws JSONException {
		ELOFtpDaemonImpl singleton = ELOFtpDaemonImpl.getSingleton();
		writer.key("repositories");
		writer.array();
		for (Map.Entry<String, ELOFtpRepository> entry : singleton.getRepositories().entrySet()) {
			ELOFtpRepositoryImpl rep = (ELOFtpRepositoryImpl)entry.getValue();
			if (rep.getConfig().isEnabled() || (includeDisabled)) {
				writer.object();
				writer.key("alias").value(entry.getKey());
				writer.key("enabled").value(rep.getConfig().isEnabled());
				writer.key("type").value(rep.getConfig().getType());
				writer.key("repositoryurl").value(rep.getConfig().getRepositoryUrl());
				writer.key("online").value(entry.getValue().getUserManager().isOnline());
				writer.endObject();				
			}
		}		
		writer.endArray();
	}
	
	/**
	 * Writes one object per listed import job with its counters, settings, derived status and the
	 * queued error and warning messages.
	 */
	private void sendImportDirStatusInfo(JSONWriter writer, boolean includeDisabled, boolean onlyError) throws JSONException {
		writer.key("importjobs");
		writer.array();
		// A new formatter is made per call, since SimpleDateFormat is not thread-safe and requests
		// can run concurrently. It yields 14 digits, year first, down to seconds.
		SimpleDateFormat sdfIso = new SimpleDateFormat("yyyyMMddHHmmss");
		for (ImportDir idir : ftpConfig.importdirs()) {
			if (idir.isEnabled() || (includeDisabled)) {
				int fileCount = 0;
				int errorFileCount = 0;
				boolean fileBasedJob = false;
				
				// A failure while asking whether the job is file based counts as not file based,
				// so one job cannot fail the whole report.
				try {
					fileBasedJob = idir.isFileBasedJob();
				} catch (Exception ex) {
					fileBasedJob = false;
				}
				
				// The filter is used only for its counters: the listing result is discarded,
				// counter 0 becomes errorFileCount and counter 1 becomes fileCount.
				ExtensionFilter extFilter = new ExtensionFilter (new String[]{".err", "*"}, true, 1);
				// A job with no path reports zero files. For a path that is not a directory, the
				// counters are read without any listing having run.
				if ((idir.getPath() != null) && (idir.getPath().length() > 0)) {
					File dir = new File (idir.getPath());
					
					if (dir.isDirectory()) {
						dir.listFiles (extFilter);	
					}
					
					fileCount = extFilter.getCounters()[1];
					errorFileCount = extFilter.getCounters()[0];
				}				
				
				String statusCode = "OK";
				boolean notOk = false;
				
				// Error takes precedence over Warning. For example, errorCount 0, errorFileCount 1
				// and warnCount 3 give "Error", while errorCount 0, errorFileCount 0 and warnCount
				// 3 give "Warning". notOk is true in both cases, so the error filter keeps warned
				// jobs too.
				if ((idir.getErrorCount() > 0) || (errorFileCount > 0)) {
					statusCode = "Error";
					notOk = true;
				} else if (idir.getWarnCount() > 0) {
					statusCode = "Warning";
					notOk = true;
				}
				
				if (!onlyError || notOk) {
					writer.object();
					writer.key("alias").value(idir.getAlias());
					writer.key("enabled").value(idir.isEnabled());
					writer.key("taskScheduler").value(idir.isEnableTaskScheduler());
					writer.key("fileBasedJob").value(fileBasedJob);
					writer.key("path").value(idir.getPath());
					writer.key("fileCount").value(fileCount);
					writer.key("importCount").value(idir.getImportCount());
					writer.key("errorCount").value(idir.getErrorCount());
					writer.key("warnCount").value(idir.getWarnCount());
					writer.key("errorFileCount").value(errorFileCount);
					writer.key("jobGroup").value(idir.getJobGroup());
					writer.key("loggerName").value(idir.getLoggerName());
					writer.key("description").value(idir.getDescription());
					writer.key("interval").value(idir.getInterval());
					writer.key("actionCount").value(idir.actions().size());
					
					// The key is omitted entirely while getLastFinishTime() is null.
					if (idir.getLastFinishTime() != null) {
						writer.key("lastFinishTime").value(sdfIso.format(idir.getLastFinishTime()));
					}
					
					writer.key("status").value(statusCode);
					
					// History arrays are written only when their queue holds entries, so readers
					// must treat a missing key as empty.
					if (idir.getErrorQueue().size() > 0) {
						writer.key("errorHistory");
						writer.array();
						for (String str : idir.getErrorQueue()) {
							writer.value(str);
						}										
						writer.endArray();
					}
					
					if (idir.getWarnQueue().size() > 0) {
						writer.key("warnHistory");
						writer.array();
						for (String str : idir.getWarnQueue()) {
							writer.value(str);
						}										
						writer.endArray();
					}

					writer.endObject();
				}
			}	
		}		
		writer.endArray();
	}
	
	private void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		PrintWriter writer = null;
		
		try {
			String url = request.getRequestURL().toString();
			String prettyParameter = request.getParameter("pretty");
			String errorParameter = request.getParameter("error");
			boolean isJsonRequest = url.endsWith("/json");
			boolean isResetRequest = url.endsWith("/reset");
			// This flag is never set to true here, so every report lists only enabled repositories
			// and jobs.
			boolean includeDisabled = false;
			// Both flags accept "1" or "true" in any letter case; any other value, or no value,
			// means false.
			boolean onlyError = (errorParameter != null) && (("1".equalsIgnoreCase(errorParameter)) || ("true".equalsIgnoreCase(errorParameter)));
			boolean pretty = (prettyParameter != null) && (("1".equalsIgnoreCase(prettyParameter)) || ("true".equalsIgnoreCase(prettyParameter)));
			StringWriter sw = new StringWriter();
			JSONWriter json = new JSONWriter(sw);
			
			// Write a little request meta data
			json.object();
			json.key("request");
			json.object();
			json.key("onlyError").value(onlyError);
			json.endObject();
			
			// The content type is set before getWriter() is called, because the writer's encoding
			// follows it. HTML and reset answers keep the container's default type.
			if (isJsonRequest) {
				response.setContentType("application/json");
			}
			
			response.setHeader("Expires", "0");
			response.setHeader("Pragma", "no-cache");
			writer = response.getWriter();
			
			sendServiceStatusInfo(json, includeDisabled);
			sendRepositoryStatusInfo(json, includeDisabled);			
			sendImportDirStatusInfo(json, includeDisabled, onlyError);
			
			json.endObject();
			
			if (isJsonRequest) {
				String jsonData = sw.toString();
				
				try {
					// Pretty printing re-parses the compact text with Gson; if that fails, the
					// compact text is sent unchanged.
					if (pretty) {
						JsonParser parser = new JsonParser();
						JsonObject  jo;
						jo = parser.parse( jsonData ).getAsJsonObject();
						
						Gson gson = new GsonBuilder().setPrettyPrinting().create();					    
						jsonData = gson.toJson( jo );
					}
				} catch (Exception ex) {
					// Ignore...
				}
				
				writer.append(jsonData);
			} else {						
				// A reset still builds the full report first and then drops it. The return leaves
				// the writer to be closed in the finally block.
				if (isResetRequest) {
					for (ImportDir idir : ftpConfig.importdirs()) {
						idir.resetCounters();
					}
					
					writer.append("OK");
					
					return;
				}
				
				// The page body holds only the heading; the report exists only as script text in
				// the head.
				sendHeader(writer, sw.toString());
				sendFooter(writer);
			}
		} catch (JSONException jex) {
			// JSON writer errors become a ServletException, and the finally block closes the
			// writer in every case once it has been obtained.
			throw new ServletException("Error generating JSON", jex);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
}
