package oracle.cloudstorage.api.retry;

/**
 * Thrown by send() when a request fails for good: a retried status or exception that used up the
 * attempts or the time allowed, or an exception that is not retried. The message is the detailed
 * message of the last try (lines "method:", "url:", "status:", "trans-id:", "message:"), with
 * "status: null" when no reply came.
 */
public class RetryException extends Exception {

	private static final long serialVersionUID = 1L;

	public RetryException(String detailedMessage) {
		super(detailedMessage);
	}

	public RetryException(String detailedMessage, Throwable cause) {
		super(detailedMessage, cause);
	}
}
