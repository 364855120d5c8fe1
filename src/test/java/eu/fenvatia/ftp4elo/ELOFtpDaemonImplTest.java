package eu.fenvatia.ftp4elo;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.fenvatia.ftp4elo.http.Ftp4EloMiniWebServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the daemon through its main() with the ELO stand-in of stubs/ and drives it over HTTP.
 */
public class ELOFtpDaemonImplTest {
	private static File root;
	private static File archive;
	private static File configFile;
	private static String base;
	private static Process standIn;
	private static int code;

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("ftp4elo").toFile();
		archive = new File(root, "archive");
		int port = freePort();
		int eloPort = freePort();
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EloServerStandIn.java", "" + eloPort, archive.getPath()).inheritIO().start();
		StringBuilder jobs = new StringBuilder();
		// alias, repository, enableTaskScheduler, interval
		String[] specs = {"tasks archive true 0", "thread archive false 0", "failing down true 0", "resets down false 0", "ids archive true 0",
				"timedtask archive true 1", "timedthread archive false 1", "disabled archive true 0", "xml archive false 0"};
		for (String spec : specs) {
			String[] s = spec.split(" ");
			jobs.append(String.format("{'alias':'%s','path':'%s','repository':'%s','enableTaskScheduler':%s,'interval':%s,'enabled':%b},",
					s[0], new File(root, s[0]).getPath(), s[1], s[2], s[3], !s[0].equals("disabled")));
		}
		jobs.setLength(jobs.length() - 1);
		configFile = writeConfig(port, ",'userName':'user','password':'secret'", String.format(
				"{'alias':'archive','repositoryUrl':'http://localhost:%d/'},{'alias':'down','repositoryUrl':'http://localhost:%d/'}", eloPort, freePort()), jobs);
		base = "http://localhost:" + port;
		waitForServer("http://localhost:" + eloPort + "/");
		ELOFtpDaemonImpl.main(new String[]{configFile.getPath()});
		waitForServer(base + "/status/json");
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	private static File writeConfig(int port, String user, Object repositories, Object jobs) throws IOException {
		File file = File.createTempFile("ftp4elo", ".json", root);
		Files.writeString(file.toPath(), String.format("{'httpServerSettings':{'port':%d%s},'repositories':[%s],'importdirs':[%s]}", port, user, repositories, jobs));
		return file;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static int waitForServer(String url) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
			} catch (IOException ex) {
				Thread.sleep(100);
			}
		}
		return -1;
	}

	// The body comes as ISO-8859-1, which keeps its bytes; the status is left in code
	private static String call(String method, String path, String body, String auth) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setRequestMethod(method);
		if (auth != null) {
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(ISO_8859_1)));
		}
		if (body != null) {
			con.setDoOutput(true);
			con.getOutputStream().write(body.getBytes(ISO_8859_1));
		}
		code = con.getResponseCode();
		InputStream in = (code < 400) ? con.getInputStream() : con.getErrorStream();
		return (in == null) ? "" : new String(in.readAllBytes(), ISO_8859_1);
	}

	private static String get(String path) throws IOException {
		return call("GET", path, null, "user:secret");
	}

	private static JSONObject job(String query, String alias) throws IOException {
		JSONArray jobs = new JSONObject(get("/status/json" + query)).getJSONArray("importjobs");
		for (int i = 0; i < jobs.length(); i++) {
			if (jobs.getJSONObject(i).getString("alias").equals(alias)) {
				return jobs.getJSONObject(i);
			}
		}
		return null;
	}

	private static void waitFor(String alias, String counter, int value) throws Exception {
		for (int i = 0; (i < 100) && (job("", alias).getInt(counter) != value); i++) {
			Thread.sleep(100);
		}
		assertEquals(value, job("", alias).getInt(counter));
	}

	private static File put(String alias, String name) throws IOException {
		return Files.writeString(new File(root, alias + "/" + name).toPath(), name).toFile();
	}

	@Test
	public void statusShowsRepositoriesAndJobs() throws Exception {
		JSONArray repositories = new JSONObject(get("/status/json?pretty=1")).getJSONArray("repositories");
		assertEquals("archive", repositories.getJSONObject(0).getString("alias"));
		assertTrue(repositories.getJSONObject(0).getBoolean("online"));
		assertFalse(repositories.getJSONObject(1).getBoolean("online"));
		assertTrue(job("", "tasks").getBoolean("taskScheduler"));
		assertFalse(job("", "thread").getBoolean("taskScheduler"));
		assertTrue(get("/status").contains("FTP4ELO Status page"));
	}

	@Test
	public void stopFreesThePortOfAServerWithoutUser() throws Exception {
		int port = freePort();
		String jobs = "{'alias':'free','path':'" + new File(root, "thread").getPath() + "'}";
		Ftp4EloMiniWebServer server = new Ftp4EloMiniWebServer(ELOFtpConfig.load(writeConfig(port, "", "", jobs)), ELOFtpDaemonImpl.getSingleton());
		server.start();
		assertEquals(200, waitForServer("http://localhost:" + port + "/transfer/free/"));
		server.stop();
		for (int i = 0; i < 50; i++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return;
			} catch (IOException ex) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("port " + port + " still taken");
	}

	@Test
	public void runJobImportsFileThroughTaskRunnerAndOwnThread() throws Exception {
		for (String alias : new String[]{"tasks", "thread"}) {
			File file = put(alias, alias + ".txt");
			get("/remotecontrol/runjob?jobname=" + alias);
			assertEquals(200, code);
			waitFor(alias, "importCount", 1);
			assertFalse(file.exists());
			assertEquals(alias + ".txt", Files.readString(new File(archive, alias + ".txt").toPath()));
			assertTrue(job("", alias).has("lastFinishTime"));
		}
	}

	@Test
	public void failedImportRenamesFileToErr() throws Exception {
		File file = put("failing", "bad.txt");
		get("/remotecontrol/runjob?jobname=failing");
		waitFor("failing", "errorCount", 1);
		assertTrue(new File(file.getPath() + ".err").exists());
		JSONObject job = job("?error=1", "failing");
		assertEquals("Error", job.getString("status"));
		assertEquals(1, job.getInt("errorFileCount"));
		assertTrue(job.getJSONArray("errorHistory").getString(0).startsWith("Import of bad.txt failed"));
		assertEquals(null, job("?error=1", "tasks"));
	}

	@Test
	public void idListLimitsRunAndWarnsOfMissingIds() throws Exception {
		put("ids", "a.txt");
		File other = put("ids", "b.txt");
		get("/remotecontrol/runjob?jobname=ids&idlist=a.txt&idlist=missing.txt");
		waitFor("ids", "importCount", 1);
		assertTrue(other.exists());
		assertEquals(1, job("", "ids").getInt("warnCount"));
		assertEquals("Warning", job("", "ids").getString("status"));
	}

	@Test
	public void resetJobAndStatusResetZeroCounters() throws Exception {
		put("resets", "one.txt");
		get("/remotecontrol/runjob?jobname=resets");
		waitFor("resets", "errorCount", 1);
		get("/remotecontrol/resetjob?jobname=resets");
		assertFalse(job("", "resets").has("errorHistory"));
		put("resets", "two.txt");
		get("/remotecontrol/runjob?jobname=resets");
		waitFor("resets", "errorCount", 1);
		assertEquals("OK", get("/status/reset"));
		assertEquals(0, job("", "resets").getInt("errorCount"));
	}

	@Test
	public void jobsWithIntervalRunByThemselves() throws Exception {
		put("timedtask", "t.txt");
		put("timedthread", "t.txt");
		waitFor("timedtask", "importCount", 1);
		waitFor("timedthread", "importCount", 1);
	}

	@Test
	public void remoteControlAnswersErrorsWithTheirStatus() throws Exception {
		assertEquals("{\"message\": \"Missing parameter jobname\"}", get("/remotecontrol/runjob"));
		assertEquals(500, code);
		get("/remotecontrol/runjob?jobname=nosuchjob");
		assertEquals(404, code);
		get("/remotecontrol/runjob?jobname=disabled");
		assertEquals(503, code);
		get("/remotecontrol/stopjob?jobname=tasks");
		assertEquals(501, code);
	}

	@Test
	public void fileTransferUploadsListsAndDownloads() throws Exception {
		call("PUT", "/transfer/disabled/invoice.pdf", "%PDF\u00ff\u0000", "user:secret");
		assertEquals(201, code);
		assertEquals("invoice.pdf\n", call("GET", "/transfer/disabled/", null, "user:secret"));
		assertEquals("%PDF\u00ff\u0000", call("GET", "/transfer/disabled/invoice.pdf", null, "user:secret"));
		call("GET", "/transfer/disabled/missing.pdf", null, "user:secret");
		assertEquals(404, code);
	}

	@Test
	public void transferAndRemoteControlAskForCredentials() throws Exception {
		for (String path : new String[]{"/transfer/disabled/", "/remotecontrol/resetjob?jobname=tasks"}) {
			call("GET", path, null, null);
			assertEquals(401, code);
		}
		call("PUT", "/transfer/disabled/x.pdf", "x", "user:wrong");
		assertEquals(401, code);
	}

	@Test
	public void startPageLinksStatusAndConfig() throws Exception {
		assertTrue(get("/start").matches("(?s).*\"/status\".*\"/status/json.*\"/config.zip\".*"));
	}

	@Test
	public void configZipHoldsTheConfigFile() throws Exception {
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get("/config.zip").getBytes(ISO_8859_1)));
		assertEquals(configFile.getName(), zip.getNextEntry().getName());
		assertEquals(Files.readString(configFile.toPath()), new String(zip.readAllBytes(), ISO_8859_1));
	}

	@Test
	public void xmlImportStoresDocumentForTheNextRun() throws Exception {
		call("POST", "/xmlimport?jobname=xml", "not xml", null);
		assertEquals(400, code);
		call("POST", "/xmlimport", "<order/>", null);
		assertEquals(500, code);
		call("POST", "/xmlimport?jobname=nosuchjob", "<order/>", null);
		assertEquals(404, code);
		call("POST", "/xmlimport?jobname=xml", "<order id=\"7\"/>", null);
		assertEquals(200, code);
		get("/remotecontrol/runjob?jobname=xml");
		waitFor("xml", "importCount", 1);
		assertTrue(Files.readString(archive.listFiles((dir, n) -> n.endsWith(".xml"))[0].toPath()).contains("id=\"7\""));
	}
}
