package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Builds a sign-in (auth v1.0). The user is "{service}-{identity domain}:{user}", or the user
 * name as given.
 */
public interface IAuthRequestBuilder {

	IAuthRequestBuilder retry(DefaultRetry retry);

	IAuthRequestBuilder keepAlive(ReAuthOnResponseStatus keepAlive);

	/**
	 * The auth URL without "/auth/v1.0", which is appended.
	 */
	IAuthRequestBuilder url(String url);

	IAuthRequestBuilder user(String service, String identityDomain, String user);

	IAuthRequestBuilder user(String user);

	IAuthRequestBuilder password(String password);

	IAuthReply send() throws RetryException, InterruptedException;
}
