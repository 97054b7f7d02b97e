// Stand-in for the remote media server the playlists' remote and live-stream tracks point at: a small
// HTTP server on this machine (host and port: system properties media.server.host and media.server.port,
// default 127.0.0.1:18089). It serves the files in stubs/media/ at /media/<file>, tone.ogg as a live
// stream at /stream, that stream's status line at /7.html and a small HTML page at /page.html.
package com.bravenix.baby.shark.tigabelascorp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class MediaServer {
	static final String HOST = System.getProperty("media.server.host", "127.0.0.1");
	static final int PORT = Integer.getInteger("media.server.port", 18089);
	private static final File MEDIA = new File("stubs/media");
	/** The stream plays this file over and over, one copy a second, this many times a connection. */
	private static final String STREAM_FILE = "tone.ogg";
	private static final int STREAM_COPIES = 30;
	private static final int MAX_LISTENERS = 32;

	private static HttpServer server;
	private static int listeners;
	private static int peakListeners;
	private static final Set<String> listenerHosts = new HashSet<>();

	private MediaServer() {
	}

	/**
	 * Starts the server once. When the port is already taken (by the server a Robolectric sandbox with
	 * another class loader started), that server is the one used.
	 */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
			s.createContext("/", MediaServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "MediaServer");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
		} catch (BindException e) {
			// Already served.
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/7.html")) {
				send(exchange, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/page.html")) {
				send(exchange, "text/html", "<html><head><title>Media</title></head><body><p>Media server</p></body></html>"
						.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/media/") && new File(MEDIA, new File(path).getName()).isFile()) {
				send(exchange, audioType(path), Files.readAllBytes(new File(MEDIA, new File(path).getName()).toPath()));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	/** Current listeners, status, peak, max, unique listeners, bitrate (kbps), song title. */
	private static synchronized String statusLine() throws IOException {
		byte[] song = Files.readAllBytes(new File(MEDIA, STREAM_FILE).toPath());
		return listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerHosts.size() + ","
				+ vorbisBitrate(song) / 1000 + "," + STREAM_FILE.substring(0, STREAM_FILE.lastIndexOf('.'));
	}

	/** The nominal bitrate in the Ogg Vorbis identification header that opens the file. */
	private static int vorbisBitrate(byte[] ogg) {
		int p = 27 + (ogg[26] & 0xff) + 20;
		return (ogg[p] & 0xff) | (ogg[p + 1] & 0xff) << 8 | (ogg[p + 2] & 0xff) << 16 | (ogg[p + 3] & 0xff) << 24;
	}

	private static void stream(HttpExchange exchange) throws IOException {
		byte[] song = Files.readAllBytes(new File(MEDIA, STREAM_FILE).toPath());
		synchronized (MediaServer.class) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			listenerHosts.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", audioType(STREAM_FILE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			for (int i = 0; i < STREAM_COPIES; i++) {
				out.write(song);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (MediaServer.class) {
				listeners--;
			}
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static String audioType(String name) {
		return "audio/" + name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}
}
