package com.torvifen.lib.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * HTTP client over HttpURLConnection. Each execute opens one connection; the Response it returns
 * holds it until free() is called.
 */
public class RestClient {
	/** Defaults of the time-outs, in milliseconds. */
	private static final int TIMEOUT_CONNECTION = 15000;
	private static final int TIMEOUT_SOCKET = 30000;

	public enum RequestMethod {
		GET, POST
	}

	private final int mConnectionTimeout;
	private final int mSocketTimeout;

	public RestClient() {
		this(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
	}

	public RestClient(int connection_timeout, int socket_timeout) {
		mConnectionTimeout = connection_timeout;
		mSocketTimeout = socket_timeout;
	}

	/**
	 * @param params URL-encoded parameters or null. They are the body of a POST, and the query of
	 * a GET.
	 */
	public Response execute(RequestMethod method, String url, String params, List<NameValuePair> headers) throws IOException, URISyntaxException {
		boolean has_body = method == RequestMethod.POST;
		if ((params != null) && !has_body) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + params;
		}
		HttpURLConnection connection = open(method, url, headers);
		if ((params != null) && has_body) {
			byte[] body = params.getBytes("UTF-8");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
		}
		return new Response(connection);
	}

	/**
	 * Sends the entity as the body, labelled with the entity's own content type (it replaces any
	 * Content-Type among the headers).
	 */
	public Response execute(RequestMethod method, String url, MultipartEntity entity, List<NameValuePair> headers) throws IOException, URISyntaxException {
		HttpURLConnection connection = open(method, url, headers);
		if (entity != null) {
			connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
		}
		return new Response(connection);
	}

	private HttpURLConnection open(RequestMethod method, String url, List<NameValuePair> headers) throws IOException, URISyntaxException {
		HttpURLConnection connection = (HttpURLConnection) new URI(url).toURL().openConnection();
		connection.setRequestMethod(method.toString());
		connection.setConnectTimeout(mConnectionTimeout);
		connection.setReadTimeout(mSocketTimeout);
		connection.setUseCaches(false);
		if (headers != null) {
			for (NameValuePair header : headers) {
				connection.setRequestProperty(header.getName(), header.getValue());
			}
		}
		return connection;
	}

	/**
	 * The status and body of an answer.
	 */
	public static class Response {
		private final HttpURLConnection mConnection;
		private final int mCode;
		private InputStream mInputStream;

		Response(HttpURLConnection connection) throws IOException {
			mConnection = connection;
			mCode = connection.getResponseCode();
		}

		public int getCode() {
			return mCode;
		}

		/**
		 * The body; on an error status the error body, and an empty stream where there is none.
		 */
		public InputStream getInputStream() throws IOException {
			if (mInputStream == null) {
				mInputStream = mCode >= HttpURLConnection.HTTP_BAD_REQUEST ? mConnection.getErrorStream() : mConnection.getInputStream();
				if (mInputStream == null) {
					mInputStream = new ByteArrayInputStream(new byte[0]);
				}
			}
			return mInputStream;
		}

		/**
		 * Closes the body and releases the connection.
		 */
		public void free() {
			try {
				if (mInputStream != null) {
					mInputStream.close();
				}
			} catch (IOException e) {
				// Nothing is left to release.
			}
			mConnection.disconnect();
		}
	}
}
