/*
 * Sends a URL-encoded form by POST and returns the response body as UTF-8 text, or "" for any
 * failure. That includes error statuses, for which getInputStream throws. read is package-private
 * and is also used by UpdateManager to drain GET responses.
 */
package com.calvavex.aajizhang.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 表单 POST：UTF-8 编码，返回 UTF-8 响应正文；任何失败返回 ""
 */
public class HttpPoster {
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	public String post(String url, String[] names, String[] values) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			// names sets the field count, and with null names an empty body is still posted. A
			// short values array or a null entry sends an empty value, e.g. names {a,b} with
			// values {x} gives a=x&b=.
			int n = names == null ? 0 : names.length;
			for (int i = 0; i < n; i++) {
				if (i > 0)
					form.append('&');
				String value = values != null && i < values.length && values[i] != null ? values[i] : "";
				form.append(URLEncoder.encode(names[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
			byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length streaming needs the exact byte count, which is why the form is encoded
			// to bytes before the connection is opened.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			return read(conn.getInputStream());
		} catch (Exception e) {
			return "";
		} finally {
			// Runs on success and failure alike, after read has already closed the response
			// stream.
			if (conn != null)
				conn.disconnect();
		}
	}

	/** 读完并关闭流，按 UTF-8 返回文本 */
	static String read(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int len;
			while ((len = in.read(b)) != -1)
				buf.write(b, 0, len);
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
