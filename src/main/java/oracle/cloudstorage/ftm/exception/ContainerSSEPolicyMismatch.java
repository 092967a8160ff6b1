package oracle.cloudstorage.ftm.exception;

/**
 * A segments container whose encryption policy differs from its object container's.
 */
public class ContainerSSEPolicyMismatch extends ClientException {

    private static final long serialVersionUID = 1L;

    public ContainerSSEPolicyMismatch() {
        super("The container and its segments container have different server side encryption policies.");
    }
}
