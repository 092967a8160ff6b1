package oracle.cloudstorage.ftm.exception;

/**
 * A directory to upload that does not exist, is not a directory or cannot be read.
 */
public class InvalidSourceDirectory extends ClientException {

    private static final long serialVersionUID = 1L;

    public InvalidSourceDirectory() {
        super("Invalid source directory.");
    }
}
