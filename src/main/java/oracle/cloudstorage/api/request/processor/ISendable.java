package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.Scope;

/**
 * Everything a sender needs to send one request. getUrl() is the URL without the query
 * parameters of getQueryParams(), which the sender adds.
 */
public interface ISendable {

	int getChunk();

	int getConnectTimeout();

	IContent getContent();

	Map getHeaders();

	Method getMethod();

	oracle.cloudstorage.api.queryparam.Map getQueryParams();

	int getReadTimeout();

	Object getRequestLogEvent();

	Object getResponseLogEvent(IResponse response);

	Scope getScope();

	String getUrl();
}
