/*
 * Stand-in for the map download server: serves the files of a folder on a port of this machine,
 * and answers a Range request ("bytes=N-") with 206 and the rest of the file.
 * Start: java -cp target/classes mapserver.MapServer FOLDER PORT
 */
package mapserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

public class MapServer {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Only the start of the range is read. An end, as in bytes=0-99, is ignored and the
			// rest of the file is still sent, whereas HTTP servers send just that range.
			long from = range == null ? 0 : Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
			if (range != null)
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
			exchange.sendResponseHeaders(range == null ? 200 : 206, file.length() - from);
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
				in.seek(from);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0)
					out.write(buffer, 0, len);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on port " + args[1]);
	}
}
