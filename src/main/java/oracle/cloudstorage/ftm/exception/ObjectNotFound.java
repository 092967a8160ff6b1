package oracle.cloudstorage.ftm.exception;

/**
 * The object does not exist.
 */
public class ObjectNotFound extends ClientException {

    private static final long serialVersionUID = 1L;

    public ObjectNotFound() {
        super("Object not found.");
    }
}
