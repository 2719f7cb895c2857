/*
 * Stand-in for the album's audio host, which can't be had here: a small HTTP server on 127.0.0.1
 * that serves the files under one directory, each with a content type from its name, and answers
 * 404 for any other path.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

public final class AudioHost implements Closeable {
	private final HttpServer server;

	/**
	 * Serves root on the given port; port 0 takes a free one.
	 */
	public AudioHost(int port, Path root) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				String type = URLConnection.guessContentTypeFromName(file.toString());
				exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/**
	 * The address of a path under root.
	 */
	public String address(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
