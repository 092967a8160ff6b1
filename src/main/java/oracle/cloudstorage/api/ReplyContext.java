package oracle.cloudstorage.api;

import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.request.Method;

/**
 * What a reply answered: the request, its status and message, and the session's storage URL.
 */
public class ReplyContext {

	private final Method method;
	private final String url;
	private final Status status;
	private final String transId;
	private final String message;
	private final String storageUrl;

	public ReplyContext(Method method, String url, Status status, String transId, String message, String storageUrl) {
		this.method = method;
		this.url = url;
		this.status = status;
		this.transId = transId;
		this.message = message;
		this.storageUrl = storageUrl;
	}

	public String getStorageUrl() {
		return storageUrl;
	}

	public String buildDetailedMessage() {
		return buildDetailedMessage(method, url, status, transId, message);
	}

	/**
	 * One "key: value" line each for method, url, status (the Status name, or null when no reply
	 * came), trans-id and message.
	 */
	public static String buildDetailedMessage(Method method, String url, Status status, String transId, String message) {
		return "method: " + method + "\n"
				+ "url: " + url + "\n"
				+ "status: " + (status == null ? null : status.name()) + "\n"
				+ "trans-id: " + (transId == null ? "" : transId) + "\n"
				+ "message: " + (message == null ? "" : message);
	}
}
