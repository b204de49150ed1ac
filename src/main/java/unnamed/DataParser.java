package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP helper: resolves paths against the API center server (SAPICENTER/SvrA)
 * and runs one request at a time, optionally through a proxy host.
 */
public final class DataParser {

	// When set, request returns the open response stream (closed by release) instead of its bytes.
	public boolean reading;
	// Set when reset() cancelled the running request.
	public volatile boolean aborted;

	private HttpConnection connection;
	private InputStream input;

	// An absolute URL is kept; a path is put after the first API center server.
	public static String resolveUrl(String path) {
		if (path == null || path.indexOf("://") > 0) {
			return path;
		}
		String[] servers = SyncConnection.centerServers;
		for (int i = 0; servers != null && i < servers.length; i++) {
			String server = servers[i];
			if (!TextUtil.isEmpty(server) && !"null".equals(server)) {
				if (server.endsWith("/")) {
					server = server.substring(0, server.length() - 1);
				}
				return server + (path.startsWith("/") ? "" : "/") + path;
			}
		}
		return null;
	}

	// GETs a path (or URL) and returns the reply as text.
	public static String parse(String path) throws IOException {
		String url = resolveUrl(path);
		if (TextUtil.isEmpty(url)) {
			return null;
		}
		byte[] data = (byte[]) new DataParser().request(MORANGE.instance.connection.getProxyUrl(), url, "GET", null, null, null);
		return data == null ? null : TextUtil.decodeUtf8(data);
	}

	/**
	 * Sends method to url, through the host proxy when given (with X-Online-Host).
	 * body is byte[] or a ResponseHandler; the reply headers named by the keys of
	 * extras are put in it. Returns the reply bytes, or the reply stream when reading.
	 */
	public Object request(String host, String url, String method, Hashtable headers, Object body, Hashtable extras) throws IOException {
		release();
		aborted = false;
		String target = url;
		String onlineHost = null;
		if (!TextUtil.isEmpty(host)) {
			String rest = url.substring(url.indexOf("://") + 3);
			int slash = rest.indexOf('/');
			onlineHost = slash < 0 ? rest : rest.substring(0, slash);
			target = "http://" + SyncConnection.stripProtocol(host.indexOf("://") > 0 ? host : "http://" + host)
				+ (slash < 0 ? "/" : rest.substring(slash));
		}
		try {
			HttpConnection http = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
			connection = http;
			http.setRequestMethod("POST".equals(method) ? HttpConnection.POST : HttpConnection.GET);
			if (onlineHost != null) {
				http.setRequestProperty("X-Online-Host", onlineHost);
			}
			if (headers != null) {
				for (Enumeration e = headers.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					http.setRequestProperty(key, (String) headers.get(key));
				}
			}
			if (body != null) {
				OutputStream out = http.openOutputStream();
				if (body instanceof byte[]) {
					out.write((byte[]) body);
				} else {
					((ResponseHandler) body).writeTo(out);
				}
				out.close();
			}
			int code = http.getResponseCode();
			if (aborted) {
				release();
				return null;
			}
			if (extras != null) {
				for (Enumeration e = extras.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					String value = http.getHeaderField(key);
					if (value != null) {
						extras.put(key, value);
					}
				}
			}
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			input = http.openInputStream();
			if (reading) {
				return input;
			}
			byte[] data = StreamUtil.readAll(input);
			release();
			return aborted ? null : data;
		} catch (IOException e) {
			release();
			if (aborted) {
				return null;
			}
			throw e;
		}
	}

	// Cancels the running request.
	public void reset() {
		aborted = true;
		release();
	}

	// Closes the reply stream and the connection.
	public synchronized void release() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
		input = null;
		connection = null;
	}
}
