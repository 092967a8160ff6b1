package oracle.cloudstorage.api.request.processor;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a request.
 */
public interface IContent {

	/**
	 * The body's length in bytes, or -1 when it is not known and the body is sent in chunks.
	 */
	long getLength();

	/**
	 * The body from its first byte. A later call, for a request sent again, starts over.
	 */
	InputStream open() throws IOException;
}
