package oracle.cloudstorage.ftm.exception;

/**
 * A failure the storage service reported, with its HTTP status code and request (transaction)
 * id. The status code is 0 when no reply gave one.
 */
public class ServiceException extends ClientException {

    private static final long serialVersionUID = 1L;

    private final int httpStatusCode;
    private final String requestId;

    public ServiceException(int httpStatusCode, String requestId, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
        this.requestId = requestId;
    }

    public ServiceException(String message) {
        this(0, null, message);
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public String toStringForLogging() {
        return "ServiceException [httpStatusCode=" + httpStatusCode + ", requestId=" + requestId + ", message=" + getMessage() + "]";
    }
}
