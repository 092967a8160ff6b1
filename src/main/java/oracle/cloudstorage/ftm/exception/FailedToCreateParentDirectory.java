package oracle.cloudstorage.ftm.exception;

/**
 * The parent directory of a download target could not be created.
 */
public class FailedToCreateParentDirectory extends ClientException {

    private static final long serialVersionUID = 1L;

    public FailedToCreateParentDirectory(String path) {
        super("Failed to create parent directory " + path + ".");
    }

    public FailedToCreateParentDirectory(String path, Throwable cause) {
        super("Failed to create parent directory " + path + ".", cause);
    }
}
