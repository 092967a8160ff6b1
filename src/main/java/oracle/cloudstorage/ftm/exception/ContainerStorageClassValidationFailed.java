package oracle.cloudstorage.ftm.exception;

/**
 * An existing container whose storage class differs from the one requested.
 */
public class ContainerStorageClassValidationFailed extends ClientException {

    private static final long serialVersionUID = 1L;

    public ContainerStorageClassValidationFailed(String containerName) {
        super("Container " + containerName + " does not have the storage class requested.");
    }
}
