package oracle.cloudstorage.ftm.exception;

/**
 * An object name that is empty or starts with a slash.
 */
public class InvalidObjectName extends ClientException {

    private static final long serialVersionUID = 1L;

    public InvalidObjectName() {
        super("Invalid object name.");
    }
}
