package oracle.cloudstorage.ftm;

/**
 * This enum contains the different transfer states for a single file transfer.
 *
 */
public enum TransferState {
  /**
   * Completed indicates the file is successflly transferred.
   */
  Completed,
  /**
   * Failed indicates the file is failed to transfer.
   */
  Failed, 
  /**
   * Cancelled indicates cancellation was set.
   */
  Cancelled, 
  /**
   * Inprogress indicates to be in progress state.
   */
  InProgress, 
  /**
   * RestoreInProgress indicates file is being restored for archive storage
   * files.
   */
  RestoreInProgress,
  
  /**
   * Skipped indicates the transfer was skipped because the object already
   * exists.
   */
  Skipped
}
