// Stand-in for the ELO repository server, which these machines lack: not the real server.
// It answers a GET with 200 and stores the body of each PUT as a file of that name in DIR.
// Run: java stubs/EloServerStandIn.java PORT DIR
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class EloServerStandIn {
	public static void main(String[] args) throws IOException {
		File dir = new File(args[1]);
		dir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			if ("PUT".equals(exchange.getRequestMethod())) {
				String name = new File(exchange.getRequestURI().getPath()).getName();
				Files.copy(exchange.getRequestBody(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
}
