package oracle.cloudstorage.api;

import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.http.Status;

/**
 * The service's reply to one request.
 */
public interface IReply {

	/**
	 * True for a 2xx status.
	 */
	boolean isSuccessful();

	Status getStatus();

	Map getHeaders();

	String getHeader(String name);

	/**
	 * The text of an error reply, or the reason phrase; never null.
	 */
	String getMessage();

	ReplyContext getContext();
}
