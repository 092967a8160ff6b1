package oracle.cloudstorage.ftm.exception;

/**
 * Metadata to set that holds no item.
 */
public class InvalidMetadataInput extends ClientException {

    private static final long serialVersionUID = 1L;

    public InvalidMetadataInput() {
        super("Invalid metadata input. Give at least one metadata item.");
    }
}
