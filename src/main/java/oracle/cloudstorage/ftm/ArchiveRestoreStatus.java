package oracle.cloudstorage.ftm;

/**
 * Restore state of an object in an archive container, as X-Archive-Restore-Status reports it in
 * lower case: archived (never restored, or the restored copy expired), being restored, restored.
 */
public enum ArchiveRestoreStatus {
	ARCHIVED, INPROGRESS, RESTORED
}
