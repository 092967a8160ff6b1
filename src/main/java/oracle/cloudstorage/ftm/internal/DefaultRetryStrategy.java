package oracle.cloudstorage.ftm.internal;

import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.ftm.FileTransferManagerConfig;

/**
 * Retries the transient HTTP statuses (gateway timeout, internal server error, request timeout,
 * service unavailable) plus unknown-host and protocol exceptions. Backoff comes from
 * FtmBackoffProvider; config caps elapsed seconds and attempts.
 */
public class DefaultRetryStrategy extends DefaultRetry {
    public DefaultRetryStrategy(FileTransferManagerConfig managerConfig) {
        setDelayProvider(new FtmBackoffProvider());
        retryOn(Status.GATEWAY_TIMEOUT, Status.INTERNAL_SERVER_ERROR,
                Status.REQUEST_TIMEOUT, Status.SERVICE_UNAVAILABLE);
        setMaxElapsedTime(managerConfig.getMaxRestApiRetryElapsedTime(), TimeUnit.SECONDS);
        setMaxAttempts(managerConfig.getMaxRestApiRetries());
        retryOn(UnknownHostException.class, ProtocolException.class);
    }
}
