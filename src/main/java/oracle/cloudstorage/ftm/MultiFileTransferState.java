package oracle.cloudstorage.ftm;

/**
 * This enum contains various transfer stats of the multiple files that were
 * transferred using directory or list of file transfer.
 *
 */
public enum MultiFileTransferState {
  /**
   * Completed indicates all files are sucessfully transferred.
   */
  Completed, 
  /**
   * Failed indicates all files are failed to transfer.
   */
  Failed,
  /**
   * PartiallyFailed indicates some files are successfully and other failed to
   * transfer.
   */
  PartiallyFailed, 
  /**
   * Cancelled cancelled was set for the transfer job.
   */
  Cancelled, 
  /**
   * InProgress indicates some files are being transferred.
   */
  InProgress
}
