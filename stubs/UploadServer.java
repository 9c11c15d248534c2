import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's upload server, on 127.0.0.1 (JDK HttpServer). A POST to any path stores
 * its body in the storage directory as "N-last segment" and answers with what it stored.
 * Usage: java UploadServer [port, 8080] [directory, uploads]
 */
public final class UploadServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = new File(args.length > 1 ? args[1] : "uploads");
		HttpServer server = start(port, dir);
		System.out.println("UploadServer on " + server.getAddress() + ", storing in " + dir.getAbsolutePath());
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free port, see getAddress(). */
	public static HttpServer start(int port, final File dir) throws IOException {
		dir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				if ("POST".equals(ex.getRequestMethod())) {
					File file = store(dir, path, ex.getRequestBody());
					String query = ex.getRequestURI().getRawQuery();
					reply(ex, 200, "stored " + file.getName() + " (" + file.length() + " bytes)"
						+ (query != null ? " query " + query : "") + "\n");
				} else {
					reply(ex, 404, "not found\n");
				}
			}
		});
		server.start();
		return server;
	}

	/** Writes the body to the first free "N-name" file, name being the path's last segment. */
	private static synchronized File store(File dir, String path, InputStream in) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.length() == 0) name = "upload";
		File file;
		int n = 1;
		while ((file = new File(dir, n + "-" + name)).exists()) n++;
		Files.copy(in, file.toPath());
		return file;
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
