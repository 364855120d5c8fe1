/*
 * Runs an embedded HTTP server on the Acme Serve engine that hosts the job control, status, XML
 * import, config download and per-job file transfer servlets. start() runs serve() on its own
 * thread, because serve() configures the engine and then blocks in the engine's serve loop. When a
 * user name is configured, serve() builds a realm text with one line per protected path, and
 * parseRealms() turns it into the engine's path-to-realm dictionary. stop() shuts the engine down
 * and destroys its servlets on another thread, using the instance that serve() stored in srv.
 */
package eu.fenvatia.ftp4elo.http;

import Acme.Serve.Serve;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.servlet.ConfigFileServlet;
import eu.fenvatia.ftp4elo.servlet.Ftp4EloServlet;
import eu.fenvatia.ftp4elo.servlet.RemoteControlServlet;
import eu.fenvatia.ftp4elo.servlet.StatusMonitorServlet;
import eu.fenvatia.ftp4elo.servlet.XMLImportServlet;
import eu.fenvatia.servlet.filetransfer.FileTransferServlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ftp4EloMiniWebServer {
	protected Logger m_logger = LoggerFactory.getLogger(Ftp4EloMiniWebServer.class);
	private ELOFtpConfig config = null;
	private ELOFtpDaemonImpl ftpDaemon = null;
	/**
	 * Set by serve(); stop() works on this same instance.
	 */
	private Ftp4EloServImpl srv = null;
	
	/**
	 * Engine subclass whose three overrides only delegate to Serve unchanged.
	 */
	class Ftp4EloServImpl extends Serve {
		@Override
		public void setRealms(PathTreeDictionary ptd) {
			super.setRealms(ptd);
		}
		
		@Override
		public void setMappingTable(PathTreeDictionary mappingtable) {
			super.setMappingTable(mappingtable);
		}
		
		@Override
		public void addWarDeployer(String deployerFactory, String throttles) {
			super.addWarDeployer(deployerFactory, throttles);
		}
	}
	
	public Ftp4EloMiniWebServer(ELOFtpConfig config, ELOFtpDaemonImpl ftpDaemon) {
		this.config = config;
		this.ftpDaemon = ftpDaemon;
	}
	
	public void start() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}			
		});
		t.start();
	}
	
	/**
	 * Turns lines of the form name=path,user:password into the engine's realm dictionary. The
	 * tokenizer splits on '=', ',' and ':', so "realmname=/transfer/in,u1:pw1" yields name
	 * realmname, path /transfer/in, user u1 and password pw1. Lines starting with '#' and lines
	 * with fewer than four tokens are skipped, and tokens past the fourth are ignored.
	 */
	private Serve.PathTreeDictionary parseRealms(String str) {
		Hashtable realm = null;
		Serve.PathTreeDictionary realms = new Serve.PathTreeDictionary ();
		StringReader reader = new StringReader (str);
		try {
			BufferedReader in = new BufferedReader (reader);
			String realmstr;
			while (( realmstr = in.readLine()) != null)
				{
				if ( realmstr.startsWith( "#" ) ) continue;
				StringTokenizer rt = new StringTokenizer (realmstr, "=,:");
				if (!rt.hasMoreTokens())
					continue;
				String realmname = rt.nextToken();
				if (!rt.hasMoreTokens())
					continue;
				String path = rt.nextToken();
				if (!rt.hasMoreTokens())
					continue;
				String user =rt.nextToken();
				if (!rt.hasMoreTokens())
					continue;
				String password = rt.nextToken();
				// Several lines for the same path share one realm: the first line creates it, and
				// later lines only add their user to it.
				Object[] o = realms.get(path);
				if (o == null || o[0] == null) {
					// The realm type is a nested class of Serve reached by reflection;
					// setAccessible lets its String constructor be called even if it is not
					// public.
					Constructor<?> realmConstructor = Class.forName("Acme.Serve.Serve$BasicAuthRealm").getDeclaredConstructor(String.class);
					realmConstructor.setAccessible(true);
					realm = (Hashtable) realmConstructor.newInstance(realmname);
					realms.put(path, realm);
				}
				else
					realm = (Hashtable) o [0];
				// The realm is a Hashtable keyed by user name, so a user repeated on one path
				// keeps the last password given.
				realm.put(user, password);
				}
			}
		catch (IOException ioe) {System.err.println ("TJWS: I/O problem in reading realms file");}
		catch (ReflectiveOperationException roe) {System.err.println ("TJWS: cannot create realm: " + roe);}
		// On an I/O or reflection failure the message goes to stderr, and the realms parsed up to
		// that point are still returned.
		return realms;
	}
	
	public void serve() {
		try {
			srv = new Ftp4EloServImpl();
			Properties properties = new Properties();
			StringBuilder realms = new StringBuilder ();
			
			properties.put ("port", config.getHttpServerSettings().getPort());
			properties.setProperty ("nohup", "nohup");
			 
			srv.addDefaultServlets(null);
			srv.addServlet("/start", new Ftp4EloServlet());
			srv.addServlet("/xmlimport", new XMLImportServlet(config, ftpDaemon));
			srv.addServlet("/config.zip", new ConfigFileServlet(config));
			srv.addServlet("/status", new StatusMonitorServlet(config));
			srv.addServlet("/remotecontrol", new RemoteControlServlet(config));
			
			// Each import directory gets a file transfer servlet under /transfer/<alias>, and all
			// of them share the one configured user name and password.
			for (ImportDir idir : config.importdirs()) {
				String urlPath = new StringBuilder ("/transfer/").append (idir.getAlias()).toString();
				String userName = config.getHttpServerSettings().getUserName();
				String password = config.getHttpServerSettings().getPassword();
				// Without a configured user name no realm lines are written, so the transfer paths
				// and /remotecontrol get no authentication.
				if (userName != null && userName.length() > 0)
					realms.append ("realmname=").append(urlPath).append(",").append(userName).append(":").append(password).append("\r\n");
				srv.addServlet (urlPath, new FileTransferServlet(idir.getPath(), urlPath));
			}
			// /remotecontrol is protected only when at least one transfer line was written, that
			// is, when a user name is set and at least one import directory exists.
			if (realms.length() > 0)
				realms.append("realmname=/remotecontrol,").append(config.getHttpServerSettings().getUserName()).append(":").append(config.getHttpServerSettings().getPassword()).append("\r\n");
			
			if (realms.length() > 0) {
				Serve.PathTreeDictionary drealms = parseRealms(realms.toString());
				srv.setRealms(drealms);
			}
			
			// The properties are handed to the engine before init(), and serve() then runs the
			// engine on this thread until it stops.
			srv.arguments = properties;
			srv.init();
			srv.serve();
		} catch (Exception ex) {
			// Any setup or runtime failure is only logged and ends the server thread; nothing
			// reaches the caller of start().
			if (m_logger.isErrorEnabled()) {
				m_logger.error("Error installing HTTP server: ", ex);
			}
		}
	}
	
	public void stop() {
		// notifyStop and destroyAllServlets run on a new thread so that stop() returns at once;
		// servlets are still destroyed when notifyStop throws, because that exception is caught
		// and logged.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					srv.notifyStop();
				} catch (IOException ex) {
					m_logger.error("Error stopping HTTP server: ", ex);
				}
				srv.destroyAllServlets ();
			}			
		});
		t.start();
	}
}
