package oracle.cloudstorage.api.request.processor;

import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.Scope;

/**
 * One request, ready to send.
 */
public class Sendable implements ISendable {

	private final Method method;
	private final Scope scope;
	private final String url;
	private final Map headers;
	private final oracle.cloudstorage.api.queryparam.Map queryParams;
	private final IContent content;
	private final int chunk;
	private final int connectTimeout;
	private final int readTimeout;

	public Sendable(Method method, Scope scope, String url, Map headers, oracle.cloudstorage.api.queryparam.Map queryParams,
			IContent content, int chunk, int connectTimeout, int readTimeout) {
		this.method = method;
		this.scope = scope;
		this.url = url;
		this.headers = headers;
		this.queryParams = queryParams;
		this.content = content;
		this.chunk = chunk;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	@Override
	public int getChunk() {
		return chunk;
	}

	@Override
	public int getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public IContent getContent() {
		return content;
	}

	@Override
	public Map getHeaders() {
		return headers;
	}

	@Override
	public Method getMethod() {
		return method;
	}

	@Override
	public oracle.cloudstorage.api.queryparam.Map getQueryParams() {
		return queryParams;
	}

	@Override
	public int getReadTimeout() {
		return readTimeout;
	}

	@Override
	public Object getRequestLogEvent() {
		return method + " " + url + (queryParams.isEmpty() ? "" : " " + queryParams.toQueryString());
	}

	@Override
	public Object getResponseLogEvent(IResponse response) {
		return method + " " + url + " -> " + response.getStatusCode() + " " + response.getHeaders().get("x-trans-id");
	}

	@Override
	public Scope getScope() {
		return scope;
	}

	@Override
	public String getUrl() {
		return url;
	}
}
