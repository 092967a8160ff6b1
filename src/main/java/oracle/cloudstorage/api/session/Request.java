/*
 * Collects the parts of one storage request through chained builder calls and turns them into a
 * Sendable when the session sends it. Each setter stores its value and returns the same object, so
 * this one class serves every builder stage of auth, GET, HEAD, PUT, POST and DELETE requests.
 * send() passes the request to Session.execute, which calls toSendable on each try with the token
 * and storage URL current at that moment, so a renewed sign-in reaches the next try. Bodies are
 * kept as IContent objects whose open() hands the data out again for a resend.
 */
package oracle.cloudstorage.api.session;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import oracle.cloudstorage.api.Reply;
import oracle.cloudstorage.api.auth.IAuthRequestBuilder;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.delete.IDeleteRequestBuilder;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.head.IHeadRequestBuilder;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.post.IPostRequestBuilder;
import oracle.cloudstorage.api.put.IPutRequestBuilder;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.Scope;
import oracle.cloudstorage.api.request.processor.IContent;
import oracle.cloudstorage.api.request.processor.Sendable;
import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * The one builder behind every stage of every request builder: each call records its part and
 * returns this, and send() hands the request to the session.
 */
class Request implements IAuthRequestBuilder,
		IGetRequestBuilder, IGetRequestBuilder.ConnectTimeout, IGetRequestBuilder.Container, IGetRequestBuilder.Object,
		IHeadRequestBuilder, IHeadRequestBuilder.ConnectTimeout, IHeadRequestBuilder.Container, IHeadRequestBuilder.Object,
		IPutRequestBuilder, IPutRequestBuilder.ConnectTimeout, IPutRequestBuilder.Container, IPutRequestBuilder.Object,
		IPutRequestBuilder.Data,
		IPostRequestBuilder, IPostRequestBuilder.ConnectTimeout, IPostRequestBuilder.Container, IPostRequestBuilder.Object,
		IDeleteRequestBuilder, IDeleteRequestBuilder.ConnectTimeout, IDeleteRequestBuilder.Container,
		IDeleteRequestBuilder.Object {

	private static final String AUTH_PATH = "/auth/v1.0";

	private final Session session;
	private final Method method;
	/**
	 * True for a sign-in request, which goes to the auth URL with user and password headers
	 * instead of the storage URL and token.
	 */
	private final boolean auth;
	private final Map headers = new Map();
	private final oracle.cloudstorage.api.queryparam.Map params = new oracle.cloudstorage.api.queryparam.Map();
	private DefaultRetry retry;
	private ReAuthOnResponseStatus keepAlive;
	private String authUrl;
	private String user;
	private String password;
	/**
	 * Zero or less means the session's default chunk is used when sending.
	 */
	private int chunk;
	private String container;
	private String object;
	/**
	 * Null when no data() call was made; each data() call replaces the body set before.
	 */
	private IContent content;

	Request(Session session, Method method, boolean auth) {
		this.session = session;
		this.method = method;
		this.auth = auth;
	}

	@Override
	public Request retry(DefaultRetry retry) {
		this.retry = retry;
		return this;
	}

	@Override
	public Request keepAlive(ReAuthOnResponseStatus keepAlive) {
		this.keepAlive = keepAlive;
		return this;
	}

	@Override
	public Request url(String url) {
		this.authUrl = url;
		return this;
	}

	@Override
	public Request user(String service, String identityDomain, String user) {
		// Joins the parts as service-identityDomain:user, so "Storage", "acme" and "user1" give
		// "Storage-acme:user1".
		this.user = service + "-" + identityDomain + ":" + user;
		return this;
	}

	@Override
	public Request user(String user) {
		this.user = user;
		return this;
	}

	@Override
	public Request password(String password) {
		this.password = password;
		return this;
	}

	@Override
	public Request chunk(int chunk) {
		this.chunk = chunk;
		return this;
	}

	@Override
	public Request param(oracle.cloudstorage.api.queryparam.QueryParam param) {
		params.put(param);
		return this;
	}

	@Override
	public Request param(oracle.cloudstorage.api.queryparam.Map params) {
		this.params.putAll(params);
		return this;
	}

	@Override
	public Request header(oracle.cloudstorage.api.header.Header header) {
		headers.put(header);
		return this;
	}

	@Override
	public Request header(Map headers) {
		// Copies the entries one by one into this request's own map, so later changes to the given
		// map do not reach the request.
		for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
			this.headers.put(header.getKey(), header.getValue());
		}
		return this;
	}

	@Override
	public Request container(String container) {
		this.container = container;
		return this;
	}

	@Override
	public Request object(String object) {
		this.object = object;
		return this;
	}

	@Override
	public Request data(InputStream data) {
		this.content = new StreamContent(data);
		return this;
	}

	@Override
	public Request data(String data) {
		this.content = new StringContent(data);
		return this;
	}

	@Override
	public Reply send() throws RetryException, InterruptedException {
		// Blocks while the session tries, retries and signs in again, until it has a final reply
		// or throws.
		return session.execute(this);
	}

	Method getMethod() {
		return method;
	}

	boolean isAuth() {
		return auth;
	}

	DefaultRetry getRetry() {
		return retry;
	}

	ReAuthOnResponseStatus getKeepAlive() {
		return keepAlive;
	}

	/**
	 * Only the body of a successful object GET is left to stream.
	 */
	boolean isStreamed() {
		// Relies on getScope, so a GET with a container but no object is a container listing and
		// is not streamed.
		return method == Method.GET && getScope() == Scope.OBJECT;
	}

	private Scope getScope() {
		// Sign-in wins over any container or object set; an empty container name counts as none,
		// so an object with container "" is still account scope.
		if (auth) {
			return Scope.AUTH;
		} else if (container == null || container.isEmpty()) {
			return Scope.ACCOUNT;
		} else if (object == null) {
			return Scope.CONTAINER;
		}
		return Scope.OBJECT;
	}

	/**
	 * The request as it is sent now, with the session's current token and storage URL. A name
	 * that holds a query ("c?jobs&amp;jobId=1") keeps it in the URL.
	 */
	Sendable toSendable(String token, String storageUrl, int defaultChunk, int connectTimeout, int readTimeout) {
		// Built fresh on each call so the token header added below is the current one and no
		// credential stays behind from an earlier try.
		Map sendHeaders = new Map();
		for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
			sendHeaders.put(header.getKey(), header.getValue());
		}
		String url;
		if (auth) {
			url = authUrl + AUTH_PATH;
			sendHeaders.put("X-Storage-User", user);
			sendHeaders.put("X-Storage-Pass", password);
		} else {
			url = storageUrl;
			if (container != null && !container.isEmpty()) {
				url += "/" + container;
				if (object != null) {
					url += "/" + object;
				}
			}
			// Before any sign-in the token is null and no token header is sent.
			if (token != null) {
				sendHeaders.put("X-Auth-Token", token);
			}
		}
		// A chunk set on this request wins; with chunk 0 and a session default of 65536 the
		// Sendable gets 65536.
		return new Sendable(method, getScope(), url, sendHeaders, params, content, chunk > 0 ? chunk : defaultChunk,
				connectTimeout, readTimeout);
	}

	private static class StringContent implements IContent {
		/**
		 * Encoded once as UTF-8, so getLength counts bytes, not characters: "é" has length 2.
		 */
		private final byte[] bytes;

		StringContent(String data) {
			this.bytes = data.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public long getLength() {
			return bytes.length;
		}

		@Override
		public InputStream open() {
			// A new stream over the same bytes on each call, so a resend starts again from the
			// first byte.
			return new ByteArrayInputStream(bytes);
		}
	}

	/**
	 * A body read from a stream, sent in chunks. To send it again, a file stream goes back to the
	 * position it had when first sent; any other stream is reset().
	 */
	private static class StreamContent implements IContent {
		private final InputStream data;
		/**
		 * Stays -1 until the first open(); after that it is the file position to return to, or 0
		 * for other streams as a sign that open() already ran.
		 */
		private long start = -1;

		StreamContent(InputStream data) {
			this.data = data;
		}

		@Override
		public long getLength() {
			return -1;
		}

		@Override
		public InputStream open() throws IOException {
			if (data instanceof FileInputStream) {
				if (start < 0) {
					// The first open records the channel's current position, so a stream the
					// caller has already advanced resends from that point, not from the file
					// start.
					start = ((FileInputStream) data).getChannel().position();
				} else {
					((FileInputStream) data).getChannel().position(start);
				}
			} else if (start < 0) {
				// Later opens call reset(); a stream that does not support mark() throws
				// IOException there.
				start = 0;
			} else {
				data.reset();
			}
			return data;
		}
	}
}
