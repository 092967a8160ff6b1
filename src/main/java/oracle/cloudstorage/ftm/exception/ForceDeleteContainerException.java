package oracle.cloudstorage.ftm.exception;

import java.util.List;

import oracle.cloudstorage.ftm.model.DeleteObjectsResult;

/**
 * A forced container delete stopped because some of its objects could not be deleted.
 */
public class ForceDeleteContainerException extends ClientException {

    private static final long serialVersionUID = 1L;

    public ForceDeleteContainerException(List<DeleteObjectsResult.DeleteObjectError> deleteObjectErrors) {
        super("Failed to delete the objects of the container: " + deleteObjectErrors);
    }
}
