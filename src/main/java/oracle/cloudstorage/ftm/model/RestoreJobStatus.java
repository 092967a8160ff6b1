/*
 * Four states a restore job can report, held by ObjectRestoreJob.
 */
package oracle.cloudstorage.ftm.model;

public enum RestoreJobStatus {

	SUCCESS, PROCESSING, INPROGRESS, UNKNOWN;

}
