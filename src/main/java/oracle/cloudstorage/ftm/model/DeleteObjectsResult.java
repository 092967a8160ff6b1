/*
 * Reports the outcome of deleting several objects: the names that were deleted, and one
 * DeleteObjectError per failure pairing the object name with its ClientException. Both lists come
 * in through the constructor and are only read afterwards.
 */
package oracle.cloudstorage.ftm.model;

import java.util.Collections;
import java.util.List;

import oracle.cloudstorage.ftm.exception.ClientException;

public class DeleteObjectsResult {
	private List<String> objectsDeleted;
	private List<DeleteObjectError> deleteObjectErrors;

	/**
	 * Both lists must be non-null, since each getter wraps its list with
	 * Collections.unmodifiableList. The lists are held by reference, so later changes by the
	 * caller still show through the read-only views.
	 */
	public DeleteObjectsResult(List<String> objectsDeleted, List<DeleteObjectError> deleteObjectErrors) {
		this.objectsDeleted = objectsDeleted;
		this.deleteObjectErrors = deleteObjectErrors;
	}

	public static class DeleteObjectError {
		private String objectName;
		private ClientException exception;

		public DeleteObjectError(String objectName, ClientException exception) {
			this.objectName = objectName;
			this.exception = exception;
		}

		public String getObjectName() {
			return objectName;
		}

		public ClientException getException() {
			return exception;
		}

		@Override
		public String toString() {
			return "DeleteObjectError [objectName=" + objectName + ", exception=" + exception + "]";
		}

	}

	public List<String> getObjectsDeleted() {
		return Collections.unmodifiableList(objectsDeleted);
	}

	public List<DeleteObjectError> getDeleteObjectErrors() {
		return Collections.unmodifiableList(deleteObjectErrors);
	}

	@Override
	public String toString() {
		return "DeleteObjectsResult [objectsDeleted=" + objectsDeleted + ", deleteObjectErrors=" + deleteObjectErrors
				+ "]";
	}

}
