package oracle.cloudstorage.api.put;

import java.io.InputStream;

import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Builds a PUT of a container, or of an object with its data.
 */
public interface IPutRequestBuilder {

	ConnectTimeout retry(DefaultRetry retry);

	interface ConnectTimeout extends Header {
		ConnectTimeout chunk(int chunk);
	}

	interface Header extends QueryParam {
		Header header(oracle.cloudstorage.api.header.Header header);

		Header header(oracle.cloudstorage.api.header.Map headers);
	}

	interface QueryParam {
		QueryParam param(oracle.cloudstorage.api.queryparam.QueryParam param);

		Container container(String container);
	}

	interface Container {
		Object object(String object);

		IPutContainerReply send() throws RetryException, InterruptedException;
	}

	interface Object {
		/**
		 * The body is streamed from the current position of the stream, in chunks.
		 */
		Data data(InputStream data);

		Data data(String data);
	}

	interface Data {
		IPutObjectReply send() throws RetryException, InterruptedException;
	}
}
