package oracle.cloudstorage.api.get;

import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Builds a GET of the account (container listing), of a container (object listing) or of an
 * object. Each stage offers the calls that may follow it.
 */
public interface IGetRequestBuilder {

	ConnectTimeout retry(DefaultRetry retry);

	IGetAccountReply send() throws RetryException, InterruptedException;

	interface ConnectTimeout extends QueryParam {
		ConnectTimeout chunk(int chunk);
	}

	interface QueryParam {
		QueryParam param(oracle.cloudstorage.api.queryparam.QueryParam param);

		QueryParam param(oracle.cloudstorage.api.queryparam.Map params);

		Container container(String container);

		IGetAccountReply send() throws RetryException, InterruptedException;
	}

	interface Container {
		Object object(String object);

		IGetContainerReply send() throws RetryException, InterruptedException;
	}

	interface Object {
		IGetObjectReply send() throws RetryException, InterruptedException;
	}
}
