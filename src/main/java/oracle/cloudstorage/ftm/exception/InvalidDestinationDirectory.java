package oracle.cloudstorage.ftm.exception;

/**
 * A download directory that is not a writable directory and cannot be created.
 */
public class InvalidDestinationDirectory extends ClientException {

    private static final long serialVersionUID = 1L;

    public InvalidDestinationDirectory() {
        super("Invalid destination directory.");
    }

    public InvalidDestinationDirectory(Throwable cause) {
        super("Invalid destination directory.", cause);
    }
}
