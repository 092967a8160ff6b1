package oracle.cloudstorage.ftm.exception;

/**
 * A container encryption policy other than NONE and BASE_ENCRYPTION.
 */
public class UnsupportedSSEPolicy extends ClientException {

    private static final long serialVersionUID = 1L;

    public UnsupportedSSEPolicy() {
        super("Unsupported server side encryption policy.");
    }
}
