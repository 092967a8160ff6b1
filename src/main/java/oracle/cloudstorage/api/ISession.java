package oracle.cloudstorage.api;

import oracle.cloudstorage.api.auth.IAuthRequestBuilder;
import oracle.cloudstorage.api.delete.IDeleteRequestBuilder;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.head.IHeadRequestBuilder;
import oracle.cloudstorage.api.post.IPostRequestBuilder;
import oracle.cloudstorage.api.put.IPutRequestBuilder;

/**
 * A session with the storage service. auth() signs in; the other builders send requests with the
 * token and storage URL the sign-in gave.
 */
public interface ISession {

	IAuthRequestBuilder auth();

	IGetRequestBuilder get();

	IHeadRequestBuilder head();

	IPutRequestBuilder put();

	IPostRequestBuilder post();

	IDeleteRequestBuilder delete();

	/**
	 * Ends the session: the token is dropped and no longer renewed.
	 */
	void close();
}
