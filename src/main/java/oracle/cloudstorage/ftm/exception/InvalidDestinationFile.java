package oracle.cloudstorage.ftm.exception;

/**
 * A download target that is not a file, or whose parent is not a writable directory.
 */
public class InvalidDestinationFile extends ClientException {

    private static final long serialVersionUID = 1L;

    public InvalidDestinationFile() {
        super("Invalid destination file.");
    }
}
