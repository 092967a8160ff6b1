package oracle.cloudstorage.ftm.exception;

/**
 * A failure of the File Transfer Manager, on the client side or, as ServiceException, reported by
 * the service. It is unchecked.
 */
public class ClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ClientException() {
        super();
    }

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClientException(Throwable cause) {
        super(cause);
    }
}
