/*
 * Before each send, it sets a user-agent header built from the FTM API name, FileTransferManager's
 * API version and any http.agent system property. It then checks the URL to decide whether to wrap
 * the request in FtmSendable, which rewrites the path to v0.
 */
package oracle.cloudstorage.ftm.internal;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.processor.IResponse;
import oracle.cloudstorage.api.request.processor.ISendable;
import oracle.cloudstorage.api.request.processor.Sendable;
import oracle.cloudstorage.api.request.processor.StandardSender;
import oracle.cloudstorage.ftm.FileTransferManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Request sender that sets the FTM user agent and sends restore and job
 * requests to the v0 API.
 */
public class FtmStandardSender extends StandardSender {
	final static Logger logger = LoggerFactory.getLogger(FtmStandardSender.class);

    @Override
    public IResponse send(Logger loggerInput, Marker marker, ISendable sendable) {
        Map headers = sendable.getHeaders();
        // Set the FTM specific "User-Agent" header
        String userAgentString = FtmConfigParams.REST_HEADER_API_NAME + "/" + FileTransferManager.getApiVersion();
        // When http.agent is set, for example to "MyTool/2", the header becomes "MyTool/2
        // Oracle-FTMAPI/" followed by the API version.
        String existingUserAgent = System.getProperty("http.agent", "");
        if (!existingUserAgent.isEmpty()) {
            userAgentString = existingUserAgent + " " + userAgentString;
        }
        // The header goes into the original request's header map, and FtmSendable returns that
        // same map, so the header survives the wrapping.
        headers.setHeader(Header.provide("user-agent", userAgentString));

        if (isV0Url(sendable.getUrl())) {
            // The cast requires the request to be a Sendable; any other ISendable implementation
            // throws ClassCastException here.
            return super.send(loggerInput, marker, new FtmSendable((Sendable) sendable));
        } else {
            return super.send(loggerInput, marker, sendable);
        }
    }
    
    private static boolean isV0Url(String url) {
        // Matches restore requests that end in "?restore" and job queries that contain
        // "?jobs&jobId=".
        return url.endsWith("?restore") || url.contains("?jobs&jobId=");
    }
}
