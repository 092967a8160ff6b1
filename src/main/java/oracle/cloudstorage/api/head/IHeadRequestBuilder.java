package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Builds a HEAD of the account, a container or an object.
 */
public interface IHeadRequestBuilder {

	ConnectTimeout retry(DefaultRetry retry);

	interface ConnectTimeout extends QueryParam {
	}

	interface QueryParam {
		QueryParam param(oracle.cloudstorage.api.queryparam.QueryParam param);

		Container container(String container);

		IHeadAccountReply send() throws RetryException, InterruptedException;
	}

	interface Container {
		Object object(String object);

		IHeadContainerReply send() throws RetryException, InterruptedException;
	}

	interface Object {
		IHeadObjectReply send() throws RetryException, InterruptedException;
	}
}
