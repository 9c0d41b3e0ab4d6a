/*
 * Stand-in for the internet radio servers the station lists point at (a SHOUTcast v1 server and the web
 * server holding the playlist and download files). Serves, from the folder stubs/radio-server:
 *   /stream, /stream2 ...  a live stream looping files/track.wav with ICY headers, until the client goes;
 *   /7.html                the SHOUTcast v1 status page, computed from the open stream connections;
 *   any other path         the file of that name in this folder (stations.m3u, stations.pls, files/track.wav),
 *                          else 404.
 * Run: java stubs/radio-server/RadioServer.java [port]   (default 18000; from the project folder)
 * Tests: RadioServer.start(18000) ... RadioServer.stop()
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class RadioServer {
	public static final String TITLE = "Test Tone, 440 Hz, Mono";
	public static final int BITRATE = 64;
	static final int MAX_LISTENERS = 32;
	static final int CHUNK = BITRATE * 1000 / 8 / 10;
	static final int WAV_HEADER = 44;
	static final File DIR = new File("stubs/radio-server");

	private static HttpServer server;
	private static final List<InetAddress> listeners = new ArrayList<InetAddress>();
	private static int peakListeners;

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 18000);
		System.out.println("Radio server on http://localhost:" + port + "/ serving " + DIR.getAbsolutePath());
	}

	public static synchronized int start(int port) throws IOException {
		if (server != null) {
			return server.getAddress().getPort();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "radio-server");
				t.setDaemon(true);
				return t;
			}
		}));
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		synchronized (listeners) {
			listeners.clear();
			peakListeners = 0;
		}
	}

	static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/7.html")) {
			send(exchange, 200, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/stream")) {
			stream(exchange);
		} else {
			File file = new File(DIR, path);
			if (!file.isFile()) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
			}
		}
	}

	static String status() {
		synchronized (listeners) {
			// The fields follow the SHOUTcast v1 /7.html order: current, stream status, peak, max
			// and unique listeners, bitrate and song title. Here the stream status is always 1,
			// where SHOUTcast reports whether a source is connected.
			return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
					+ new HashSet<InetAddress>(listeners).size() + "," + BITRATE + "," + TITLE;
		}
	}

	static String contentType(String name) {
		if (name.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		} else if (name.endsWith(".pls")) {
			return "audio/x-scpls";
		} else if (name.endsWith(".wav")) {
			return "audio/x-wav";
		} else if (name.endsWith(".html")) {
			return "text/html";
		}
		return "application/octet-stream";
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	static void stream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(new File(DIR, "files/track.wav").toPath());
		exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
		exchange.getResponseHeaders().set("icy-name", "Radio Server " + exchange.getRequestURI().getPath());
		exchange.getResponseHeaders().set("icy-genre", "Test");
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
		exchange.getResponseHeaders().set("icy-pub", "0");
		// The Icy-MetaData request header is ignored and no icy-metaint is sent, so no in-stream
		// titles reach clients, unlike SHOUTcast, which interleaves them when asked.
		exchange.sendResponseHeaders(200, 0);
		InetAddress client = exchange.getRemoteAddress().getAddress();
		synchronized (listeners) {
			listeners.add(client);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			OutputStream out = exchange.getResponseBody();
			// the header once, then its samples over and over, at the bitrate
			for (int pos = 0; ; pos = pos + CHUNK < audio.length ? pos + CHUNK : WAV_HEADER) {
				out.write(audio, pos, Math.min(CHUNK, audio.length - pos));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away or the server stopped
		} finally {
			synchronized (listeners) {
				listeners.remove(client);
			}
		}
	}
}
