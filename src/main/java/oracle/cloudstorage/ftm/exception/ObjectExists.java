package oracle.cloudstorage.ftm.exception;

/**
 * An upload that would replace an existing object while overwrite is off.
 */
public class ObjectExists extends ClientException {

    private static final long serialVersionUID = 1L;

    public ObjectExists(String fileName, String containerName) {
        super("Object for file " + fileName + " already exists in container " + containerName + ".");
    }
}
