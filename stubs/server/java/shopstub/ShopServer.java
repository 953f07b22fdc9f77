/*
 * Stand-in for the shop backend (not the real server): a small HTTP server on 127.0.0.1 at a free
 * port, reached as the JVM's HTTP and HTTPS proxy, so the app's URLs stay as written. It takes
 * absolute-URI requests for http, and answers CONNECT for https with "200" and then speaks TLS as
 * the server, with the key pair in the PKCS12 file named by system property stub.keystore
 * (storepass "changeit"). Shop holds the data and the rules; the data file is given by system
 * property stub.data (default stubs/server/shop-data.json).
 */
package shopstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public final class ShopServer {

	/** Commodities and orders per page. */
	public static final int PAGE_SIZE = Shop.PAGE_SIZE;

	private static Shop shop;
	private static ServerSocket server;
	private static SSLSocketFactory tls;
	private static final Set<Socket> open = ConcurrentHashMap.newKeySet();

	private ShopServer() {
	}

	/** Starts the server once (later calls return the same port) and returns its port. */
	public static synchronized int start() {
		if (server == null) {
			try {
				shop = new Shop(new File(System.getProperty("stub.data", "stubs/server/shop-data.json")));
				server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			final ServerSocket listening = server;
			Thread accept = new Thread(() -> {
				while (!listening.isClosed()) {
					try {
						Socket s = listening.accept();
						open.add(s);
						Thread t = new Thread(() -> serve(s), "shop-stub-connection");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}, "shop-stub");
			accept.setDaemon(true);
			accept.start();
		}
		return server.getLocalPort();
	}

	/** Stops the server and closes its connections. */
	public static synchronized void stop() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				// already closed
			}
			server = null;
			for (Socket s : open) {
				close(s);
			}
		}
	}

	/** Reloads the data file: users, orders and version as shipped, no tokens, no failure, no calls. */
	public static void reset() {
		shop.reset();
	}

	/** The user's stored record (store fields, password, orders left); changes take effect at once. */
	public static ObjectNode user(String userName) {
		return shop.user(userName);
	}

	/** The stored newest Version; changes take effect at once. */
	public static ObjectNode version() {
		synchronized (shop) {
			return (ObjectNode) shop.data.get("version");
		}
	}

	/** The user's stored orders, newest first (orderId, orderTime, orderType, items [{commodityId, num, price, optional commodityType}]). */
	public static List<ObjectNode> orders(String userName) {
		return shop.orders(userName);
	}

	/** The next call whose path ends with path fails: with msg as success "0", or with HTTP 500 when msg is null. */
	public static void failNext(String path, String msg) {
		shop.failNext(path, msg);
	}

	/** The next call whose path ends with path succeeds with data as it is, whatever it asks. */
	public static void answerNext(String path, JsonNode data) {
		shop.answerNext(path, data);
	}

	/** The stored categories, each with its childCategory list; changes take effect at once. */
	public static ArrayNode categories() {
		synchronized (shop) {
			return (ArrayNode) shop.data.get("categories");
		}
	}

	/** The paths called over https since the last reset, in order. */
	public static List<String> httpsCalls() {
		synchronized (shop) {
			return new ArrayList<String>(shop.httpsCalls);
		}
	}

	/** The paths called since the last reset, in order. */
	public static List<String> calls() {
		synchronized (shop) {
			return new ArrayList<String>(shop.calls);
		}
	}

	// ---- the proxy and HTTP/1.1 ----

	private static void serve(Socket socket) {
		Socket s = socket;
		String tunnelHost = null;
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			for (;;) {
				String line = readLine(in);
				if (line == null) {
					return;
				}
				String[] request = line.split(" ");
				if (request.length < 3) {
					continue;
				}
				Map<String, String> headers = readHeaders(in);
				OutputStream out = s.getOutputStream();
				if ("CONNECT".equals(request[0]) && tunnelHost == null) {
					SSLSocketFactory factory = tls();
					if (factory == null) {
						write(out, new Shop.Reply(502, "text/plain", "no stub.keystore".getBytes(StandardCharsets.UTF_8)), true);
						return;
					}
					out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					tunnelHost = request[1].split(":")[0];
					SSLSocket ssl = (SSLSocket) factory.createSocket(s, tunnelHost, s.getPort(), true);
					ssl.setUseClientMode(false);
					s = ssl;
					in = new BufferedInputStream(ssl.getInputStream());
					continue;
				}
				if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
				byte[] body = readBody(in, headers);
				// http through the proxy: absolute URI; inside a tunnel: path, host from CONNECT
				String target = request[1];
				String host = tunnelHost != null ? tunnelHost : headers.getOrDefault("host", "");
				if (target.startsWith("http://") || target.startsWith("https://")) {
					target = target.substring(target.indexOf("//") + 2);
					int slash = target.indexOf('/');
					host = slash < 0 ? target : target.substring(0, slash);
					target = slash < 0 ? "/" : target.substring(slash);
				}
				host = host.split(":")[0];
				int q = target.indexOf('?');
				String path = q < 0 ? target : target.substring(0, q);
				String query = q < 0 ? "" : target.substring(q + 1);
				boolean close = "close".equalsIgnoreCase(headers.get("connection"))
						|| "close".equalsIgnoreCase(headers.get("proxy-connection"))
						|| "HTTP/1.0".equals(request[2]);
				if (tunnelHost != null) {
					synchronized (shop) {
						shop.httpsCalls.add(path);
					}
				}
				write(out, shop.answer(request[0], host, path, query, body), close);
				if (close) {
					return;
				}
			}
		} catch (IOException | GeneralSecurityException e) {
			// the peer went away or the handshake failed: the connection ends
		} finally {
			close(s);
			open.remove(socket);
		}
	}

	private static synchronized SSLSocketFactory tls() throws IOException, GeneralSecurityException {
		String file = System.getProperty("stub.keystore");
		if (tls == null && file != null) {
			char[] password = "changeit".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(kmf.getKeyManagers(), null, null);
			tls = context.getSocketFactory();
		}
		return tls;
	}

	private static void write(OutputStream out, Shop.Reply reply, boolean close) throws IOException {
		String head = "HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\n"
				+ "Content-Type: " + reply.type + "\r\n"
				+ "Content-Length: " + reply.body.length + "\r\n"
				+ (close ? "Connection: close\r\n" : "") + "\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(reply.body);
		out.flush();
	}

	/** A line without its CRLF, or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		return in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
