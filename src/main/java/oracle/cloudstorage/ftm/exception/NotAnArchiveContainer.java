package oracle.cloudstorage.ftm.exception;

/**
 * A restore asked of a container that is not an Archive container.
 */
public class NotAnArchiveContainer extends ClientException {

    private static final long serialVersionUID = 1L;

    public NotAnArchiveContainer() {
        super("Not an archive container.");
    }
}
