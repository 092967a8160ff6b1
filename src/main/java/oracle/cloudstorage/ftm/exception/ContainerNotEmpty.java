package oracle.cloudstorage.ftm.exception;

/**
 * A container to delete still holds objects (HTTP 409).
 */
public class ContainerNotEmpty extends ClientException {

    private static final long serialVersionUID = 1L;

    public ContainerNotEmpty() {
        super("Container is not empty.");
    }
}
