/*
 * Sends form POSTs and GETs over HttpURLConnection and returns each reply body as UTF-8 text. post
 * URL-encodes the pairs into a form body, open gives every connection 30-second connect and read
 * timeouts, and read drains either the normal or the error stream. send and sendRequest forward to
 * post, and fetch forwards to get.
 */
package com.torrevex.cashewnut.network.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP calls to the app's servers: a form POST (post, send, sendRequest) or a GET (get,
 * fetch), each returning the reply body. Connection failures are thrown to the caller.
 */
public final class HttpClient {

	public final String post(String url, List<NameValuePair> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : params) {
			// Pairs are joined as name=value with '&' between them, and a null value is sent as an
			// empty string, so [("a","1"),("b",null)] gives "a=1&b=".
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = open(url);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The try-with-resources block closes the request stream before read asks for the response
		// code.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		return read(connection);
	}

	public final String send(String url, List<NameValuePair> params) throws IOException {
		return post(url, params);
	}

	public final String sendRequest(String url, List<NameValuePair> params) throws IOException {
		return post(url, params);
	}

	public final String get(String url) throws IOException {
		return read(open(url));
	}

	public final String fetch(String url) throws IOException {
		return get(url);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		return connection;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		// Codes of 400 or more are read from the error stream, so an HTTP error returns the
		// server's error body as a string instead of throwing; only connection and read failures
		// reach the caller as IOException.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copying stops when read returns 0 or -1, and a null stream leaves the body empty, so the
		// method returns "".
		for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
		if (in != null) in.close();
		return body.toString("UTF-8");
	}
}
