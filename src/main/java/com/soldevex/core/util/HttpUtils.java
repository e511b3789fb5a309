package com.soldevex.core.util;

import com.soldevex.core.handler.ErrorHandler;
import com.soldevex.core.handler.ProgressHandler;
import com.soldevex.core.handler.StatusHandler;
import com.soldevex.core.handler.StringHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP GET requests: a text answer handed to a StringHandler on a thread of its own, and a
 * download to a file with progress and cancel. When principal and digestKey are set, each request
 * carries "principal" and a "digest" (DigestUtils over all its query parameters).
 */
public class HttpUtils {

	public static String principal = null;
	public static String digestKey = null;

	private static final String TYPE = "GET";
	private static final int TIMEOUT = 15000;

	/**
	 * Asks url (with params added to its query) on a new thread and passes ("GET", body) to the
	 * handler. A failed request, an answer other than 2xx, or a handler that throws goes to the
	 * handler's error when it is an ErrorHandler.
	 */
	public static void GET(final String url, final Map<String, ?> params, final StringHandler handler) {
		new Thread("HttpUtils GET") {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = open(url, params);
					try {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						copy(in, out, null, 0, null);
						in.close();
						String body = new String(out.toByteArray(), charset(conn.getContentType()));
						if (handler != null) {
							handler.handler(TYPE, body);
						}
					} finally {
						conn.disconnect();
					}
				} catch (Exception ex) {
					if (handler instanceof ErrorHandler) {
						String msg = ex.getMessage();
						((ErrorHandler) handler).error("core." + TYPE.toLowerCase() + ".error",
								msg == null ? ex.toString() : msg);
					}
				}
			}
		}.start();
	}

	/**
	 * Downloads url into file on the calling thread, reporting progress(bytes so far, total bytes)
	 * to progressHandler after each block. Stops when statusHandler.isCancel() turns true. Returns
	 * true when the whole answer is in the file; otherwise false and no partial file is left.
	 */
	public static boolean GET(String url, File file, Map<String, ?> params,
							  ProgressHandler progressHandler, StatusHandler statusHandler) throws IOException {
		HttpURLConnection conn = open(url, params);
		boolean done = false;
		try {
			long length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				long read = copy(in, out, progressHandler, length, statusHandler);
				done = read >= 0 && (length < 0 || read == length);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
			if (!done) {
				file.delete();
			}
		}
		return done;
	}

	/**
	 * Copies in to out; returns the bytes copied, or -1 when cancelled.
	 */
	private static long copy(InputStream in, OutputStream out, ProgressHandler progressHandler,
							 long length, StatusHandler statusHandler) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		while (true) {
			if (statusHandler != null && statusHandler.isCancel()) {
				return -1;
			}
			n = in.read(buffer);
			if (n < 0) {
				break;
			}
			out.write(buffer, 0, n);
			total += n;
			if (progressHandler != null) {
				long max = length > 0 ? length : total;
				progressHandler.progress((int) total, (int) max);
			}
		}
		return total;
	}

	private static HttpURLConnection open(String url, Map<String, ?> params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(toUrl(url, params)).openConnection();
		conn.setRequestMethod(TYPE);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setInstanceFollowRedirects(true);
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " " + url);
		}
		return conn;
	}

	/**
	 * Adds params to url's query, and principal and digest when both are set.
	 */
	private static String toUrl(String url, Map<String, ?> params) throws IOException {
		Map<String, Object> query = new LinkedHashMap<String, Object>();
		if (params != null) {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					query.put(entry.getKey(), entry.getValue());
				}
			}
		}
		String sign = null;
		if (principal != null && digestKey != null) {
			query.put("principal", principal);
			Map<String, Object> all = new LinkedHashMap<String, Object>();
			int q = url.indexOf('?');
			if (q >= 0) {
				for (String pair : url.substring(q + 1).split("&")) {
					if (pair.length() == 0) continue;
					int e = pair.indexOf('=');
					String k = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8");
					String v = e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8");
					all.put(k, v);
				}
			}
			all.putAll(query);
			sign = DigestUtils.digest(digestKey, all);
		}
		StringBuilder sb = new StringBuilder(url);
		char sep = url.contains("?") ? '&' : '?';
		for (Map.Entry<String, Object> entry : query.entrySet()) {
			sb.append(sep).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
			sep = '&';
		}
		if (sign != null) {
			sb.append(sep).append("digest=").append(sign);
		}
		return sb.toString();
	}

	private static String charset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					return part.substring(8).replace("\"", "").trim();
				}
			}
		}
		return "UTF-8";
	}
}
