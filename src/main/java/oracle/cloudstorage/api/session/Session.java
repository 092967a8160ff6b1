package oracle.cloudstorage.api.session;

import java.io.IOException;
import java.io.UncheckedIOException;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.Reply;
import oracle.cloudstorage.api.ReplyContext;
import oracle.cloudstorage.api.auth.IAuthRequestBuilder;
import oracle.cloudstorage.api.delete.IDeleteRequestBuilder;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.head.IHeadRequestBuilder;
import oracle.cloudstorage.api.post.IPostRequestBuilder;
import oracle.cloudstorage.api.put.IPutRequestBuilder;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.processor.IResponse;
import oracle.cloudstorage.api.request.processor.Sendable;
import oracle.cloudstorage.api.request.processor.StandardSender;
import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.RetryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * A session with the storage service. A successful sign-in keeps its token and storage URL for
 * the requests that follow, and the sign-in itself to renew the token when its keep-alive asks.
 * Requests run through send(): tries, retries and renewal happen here.
 */
public class Session implements ISession {

	private static final Logger logger = LoggerFactory.getLogger(Session.class);
	private static final Marker marker = MarkerFactory.getMarker("REST");

	private StandardSender sender = new StandardSender();
	private long connectTimeout = 120000;
	private long readTimeout = 120000;
	private int chunk = 64 * 1024;

	private volatile String token;
	private volatile String storageUrl;
	private volatile Request signIn;

	public Session() {
	}

	/**
	 * For a session made by a builder; it starts with the same defaults.
	 */
	public Session(boolean isBuilding) {
		this();
	}

	public void setSender(StandardSender sender) {
		this.sender = sender;
	}

	public void setConnectTimeout(long connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(long readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setChunk(int chunk) {
		this.chunk = chunk;
	}

	@Override
	public IAuthRequestBuilder auth() {
		return new Request(this, Method.GET, true);
	}

	@Override
	public IGetRequestBuilder get() {
		return new Request(this, Method.GET, false);
	}

	@Override
	public IHeadRequestBuilder head() {
		return new Request(this, Method.HEAD, false);
	}

	@Override
	public IPutRequestBuilder put() {
		return new Request(this, Method.PUT, false);
	}

	@Override
	public IPostRequestBuilder post() {
		return new Request(this, Method.POST, false);
	}

	@Override
	public IDeleteRequestBuilder delete() {
		return new Request(this, Method.DELETE, false);
	}

	@Override
	public void close() {
		signIn = null;
		token = null;
	}

	/**
	 * Sends the request. A reply whose status the keep-alive names makes the session sign in
	 * again and send the request once more. A status or exception the retry policy names is tried
	 * again after its delay while tries are left; then, or for any other exception, RetryException
	 * is thrown. Any other reply is returned.
	 */
	Reply execute(Request request) throws RetryException, InterruptedException {
		DefaultRetry retry = request.getRetry();
		long start = System.currentTimeMillis();
		boolean renewed = false;
		int attempts = 0;
		while (true) {
			String currentStorageUrl = storageUrl;
			Sendable sendable = request.toSendable(token, currentStorageUrl, chunk, (int) connectTimeout, (int) readTimeout);
			attempts++;
			IResponse response;
			try {
				response = sender.send(logger, marker, sendable);
			} catch (UncheckedIOException e) {
				IOException cause = e.getCause();
				long delay = (retry != null && retry.isRetried(cause)) ? retry.nextDelay(attempts, System.currentTimeMillis() - start) : -1;
				if (delay < 0) {
					throw new RetryException(ReplyContext.buildDetailedMessage(sendable.getMethod(), sendable.getUrl(), null, null,
							cause.toString()), cause);
				}
				logger.debug("Retrying " + sendable.getUrl() + " in " + delay + " ms after " + cause);
				Thread.sleep(delay);
				continue;
			}

			Reply reply = new Reply(sendable.getMethod(), sendable.getUrl(), currentStorageUrl, response, request.isStreamed());
			Request currentSignIn = signIn;
			if (!request.isAuth() && !renewed && currentSignIn != null && currentSignIn.getKeepAlive() != null
					&& currentSignIn.getKeepAlive().isReAuthRequired(reply.getStatus())) {
				logger.debug("Signing in again after " + reply.getStatus() + " from " + sendable.getUrl());
				renewed = true;
				attempts--;
				execute(currentSignIn);
				continue;
			}
			if (retry != null && retry.isRetried(reply.getStatus())) {
				long delay = retry.nextDelay(attempts, System.currentTimeMillis() - start);
				if (delay < 0) {
					throw new RetryException(reply.getContext().buildDetailedMessage());
				}
				logger.debug("Retrying " + sendable.getUrl() + " in " + delay + " ms after " + reply.getStatus());
				Thread.sleep(delay);
				continue;
			}
			if (request.isAuth() && reply.isSuccessful()) {
				token = reply.getHeader("x-auth-token");
				storageUrl = reply.getHeader("x-storage-url");
				signIn = request;
			}
			return reply;
		}
	}
}
