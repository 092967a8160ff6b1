package oracle.cloudstorage.api.request.processor;

import java.io.IOException;
import java.io.InputStream;

import oracle.cloudstorage.api.header.Map;

/**
 * The raw response to a request: status, headers and body.
 */
public interface IResponse {

	int getStatusCode();

	/**
	 * The reason phrase the server sent, or null.
	 */
	String getReasonPhrase();

	Map getHeaders();

	/**
	 * The body; empty when there is none.
	 */
	InputStream getBody() throws IOException;

	/**
	 * Releases the body.
	 */
	void close();
}
