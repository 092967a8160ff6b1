package oracle.cloudstorage.ftm.exception;

/**
 * A container name that is empty or holds a slash or backslash.
 */
public class InvalidContainerName extends ClientException {

    private static final long serialVersionUID = 1L;

    public InvalidContainerName() {
        super("Invalid container name.");
    }
}
