/*
 * Wraps a Sendable and passes every call straight to it except getUrl. getUrl returns a URL worked
 * out once in the constructor, in which a leading /v1/ path segment is replaced by /v0/.
 */
package oracle.cloudstorage.ftm.internal;

import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.Method;
import oracle.cloudstorage.api.request.Scope;
import oracle.cloudstorage.api.request.processor.IContent;
import oracle.cloudstorage.api.request.processor.IResponse;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.request.processor.Sendable;

/**
 * Wrapper class which will change the API version from v1 to v0
 *
 */

public class FtmSendable implements ISendable {


    /**
     * The wrapped request, which answers every call except getUrl.
     */
    private Sendable sendable;
    private String url;

    public FtmSendable(Sendable sendable) {
        this.sendable = sendable;
        // The rewritten URL is computed once here and cached.
        url = getV0Url(sendable.getUrl());
    }

    @Override
    public int getChunk() {
        return sendable.getChunk();
    }

    @Override
    public int getConnectTimeout() {
        return sendable.getConnectTimeout();
    }

    @Override
    public IContent getContent() {
        return sendable.getContent();
    }

    @Override
    public Map getHeaders() {
        return sendable.getHeaders();
    }

    @Override
    public Method getMethod() {
        return sendable.getMethod();
    }

    @Override
    public oracle.cloudstorage.api.queryparam.Map getQueryParams() {
        return sendable.getQueryParams();
    }

    @Override
    public int getReadTimeout() {
        return sendable.getReadTimeout();
    }

    @Override
    public Object getRequestLogEvent() {
        return sendable.getRequestLogEvent();
    }

    @Override
    public Object getResponseLogEvent(IResponse response) {
        return sendable.getResponseLogEvent(response);
    }

    @Override
    public Scope getScope() {
        return sendable.getScope();
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    private static String getV0Url(String v1Url) {

        // Separate proto, hostname and url with version
        String proto = v1Url.substring(0, v1Url.indexOf("://") + 3);
        String hostAndPath = v1Url.substring(v1Url.indexOf("://") + 3);
        // This expects a '/' after the host; a URL without one makes indexOf return -1, and
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        String hostName = hostAndPath.substring(0, hostAndPath.indexOf("/"));
        String path = hostAndPath.substring(hostAndPath.indexOf("/"));

        // Change v1 to v0  API Call
        if (path.startsWith("/v1/")) {
            // The path starts with /v1/, so replaceFirst changes that leading segment only; the
            // pattern has no regex metacharacters.
            path = path.replaceFirst("/v1/", "/v0/");
            return proto + hostName + path;
        }
        
        // Otherwise return the url unchanged
        return v1Url;
    }
}
