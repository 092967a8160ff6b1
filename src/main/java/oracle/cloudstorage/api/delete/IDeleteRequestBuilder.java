package oracle.cloudstorage.api.delete;

import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Builds a DELETE of a container or an object.
 */
public interface IDeleteRequestBuilder {

	ConnectTimeout retry(DefaultRetry retry);

	interface ConnectTimeout extends QueryParam {
	}

	interface QueryParam {
		QueryParam param(oracle.cloudstorage.api.queryparam.QueryParam param);

		Container container(String container);
	}

	interface Container {
		Object object(String object);

		IDeleteContainerReply send() throws RetryException, InterruptedException;
	}

	interface Object {
		IDeleteObjectReply send() throws RetryException, InterruptedException;
	}
}
