package oracle.cloudstorage.api.post;

import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Builds a POST of the account (container("")), a container or an object.
 */
public interface IPostRequestBuilder {

	ConnectTimeout retry(DefaultRetry retry);

	interface ConnectTimeout extends Header {
	}

	interface Header {
		Header header(oracle.cloudstorage.api.header.Header header);

		Header header(oracle.cloudstorage.api.header.Map headers);

		Container container(String container);
	}

	interface Container {
		Object object(String object);

		IPostContainerReply send() throws RetryException, InterruptedException;
	}

	interface Object {
		IPostObjectReply send() throws RetryException, InterruptedException;
	}
}
