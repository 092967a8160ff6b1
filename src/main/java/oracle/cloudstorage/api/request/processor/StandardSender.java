package oracle.cloudstorage.api.request.processor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.text.Strings;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Sends one request over HTTP and returns the raw response. A failure to connect, write or read
 * is thrown as UncheckedIOException.
 */
public class StandardSender {

	public IResponse send(Logger logger, Marker marker, ISendable sendable) {
		Map headers = sendable.getHeaders();
		Strings.updateUserAgent(headers);

		String url = sendable.getUrl();
		oracle.cloudstorage.api.queryparam.Map queryParams = sendable.getQueryParams();
		if (queryParams != null && !queryParams.isEmpty()) {
			url += (url.contains("?") ? "&" : "?") + queryParams.toQueryString();
		}
		logger.debug(marker, "Request: {}", sendable.getRequestLogEvent());

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(escapeIllegalCharacters(url)).openConnection();
			connection.setRequestMethod(sendable.getMethod().name());
			connection.setConnectTimeout(sendable.getConnectTimeout());
			connection.setReadTimeout(sendable.getReadTimeout());
			connection.setInstanceFollowRedirects(false);
			for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}

			IContent content = sendable.getContent();
			if (content != null) {
				connection.setDoOutput(true);
				if (content.getLength() >= 0) {
					connection.setFixedLengthStreamingMode(content.getLength());
				} else {
					connection.setChunkedStreamingMode(sendable.getChunk());
				}
				InputStream in = content.open();
				try (OutputStream out = connection.getOutputStream()) {
					byte[] buffer = new byte[sendable.getChunk()];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				}
			} else if (sendable.getMethod() == Method.PUT || sendable.getMethod() == Method.POST) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(0);
				connection.getOutputStream().close();
			}

			IResponse response = new HttpResponse(connection);
			logger.debug(marker, "Response: {}", sendable.getResponseLogEvent(response));
			return response;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Percent-encodes the characters a URL may not hold (spaces, controls, non-ASCII and
	 * "&lt;&gt;\^`{|}), so names and values given unencoded still make a valid request. Text that is
	 * already encoded stays as it is.
	 */
	private static String escapeIllegalCharacters(String url) {
		StringBuilder escaped = new StringBuilder(url.length());
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
				escaped.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			} else {
				escaped.append((char) c);
			}
		}
		return escaped.toString();
	}

	/**
	 * A response read from an HttpURLConnection.
	 */
	private static class HttpResponse implements IResponse {

		private final HttpURLConnection connection;
		private final int statusCode;
		private final String reasonPhrase;
		private final Map headers = new Map();
		private InputStream body;

		HttpResponse(HttpURLConnection connection) throws IOException {
			this.connection = connection;
			int code;
			String reason;
			try {
				code = connection.getResponseCode();
				reason = connection.getResponseMessage();
			} catch (HttpRetryException e) {
				// A 401 to a streamed body is thrown rather than returned; it is a reply all the same.
				code = e.responseCode();
				reason = null;
				body = new ByteArrayInputStream(new byte[0]);
			}
			this.statusCode = code;
			this.reasonPhrase = reason;
			for (java.util.Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				if (field.getKey() != null) {
					headers.put(field.getKey(), String.join(",", field.getValue()));
				}
			}
		}

		@Override
		public int getStatusCode() {
			return statusCode;
		}

		@Override
		public String getReasonPhrase() {
			return reasonPhrase;
		}

		@Override
		public Map getHeaders() {
			return headers;
		}

		@Override
		public InputStream getBody() throws IOException {
			if (body == null) {
				body = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
				if (body == null) {
					body = new ByteArrayInputStream(new byte[0]);
				}
			}
			return body;
		}

		@Override
		public void close() {
			try {
				getBody().close();
			} catch (IOException e) {
				connection.disconnect();
			}
		}
	}
}
