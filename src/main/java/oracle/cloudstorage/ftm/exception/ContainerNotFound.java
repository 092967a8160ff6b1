package oracle.cloudstorage.ftm.exception;

/**
 * The container does not exist.
 */
public class ContainerNotFound extends ClientException {

    private static final long serialVersionUID = 1L;

    public ContainerNotFound() {
        super("Container not found.");
    }
}
