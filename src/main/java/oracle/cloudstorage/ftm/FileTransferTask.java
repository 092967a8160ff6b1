/*
 * Wraps one file transfer in a Callable whose call() runs the subclass's doValidation and then
 * doTransfer, and reports the outcome as a TransferResult. A standalone task (multiFileTransfer
 * false) adds one to the manager's request counter when built, takes it off in call()'s finally
 * block, and rethrows ClientException to its caller. A task inside a multi-file job leaves the
 * counter alone and turns a ClientException into a Failed or Skipped result, which the batch
 * collects. A restore in progress is returned as a result in both modes.
 */
package oracle.cloudstorage.ftm;

import java.io.File;
import java.util.concurrent.Callable;

import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.exception.ObjectExists;
import oracle.cloudstorage.ftm.exception.ServiceException;
import oracle.cloudstorage.ftm.internal.RestoreInProgressException;

/**
 * This is a base class that handles the File download/upload tasks.
 *
 */
abstract class FileTransferTask implements Callable<TransferResult> {

  protected FileTransferManager fileTransferManager;
  protected String containerName;
  protected String objectName;
  protected File file;
  protected boolean multiFileTransfer;

  /**
   * @param fileTransferManager
   * @param containerName
   * @param objectName
   * @param file
   * @param multiFileTransfer
   */
  public FileTransferTask(FileTransferManager fileTransferManager,
      String containerName, String objectName, File file,
      boolean multiFileTransfer) {
    // Count the request only for an individual transfer task
    if (!multiFileTransfer) {
      // The matching decrement is in call()'s finally block, so a standalone task is counted from
      // construction until call() exits.
      fileTransferManager.getRequestCount().getAndIncrement();
    }
    this.fileTransferManager = fileTransferManager;
    this.containerName = containerName;
    this.objectName = objectName;
    this.file = file;
    this.multiFileTransfer = multiFileTransfer;
  }

  abstract void doValidation();

  abstract void doTransfer();

  @Override
  public TransferResult call() {
    // The result is filled with the file and object identity first, so every return path carries
    // them.
    TransferResult result = new TransferResult();
    result.setFileName(file.getName());
    result.setAbsoluteFilePath(file.getAbsolutePath());
    result.setObjectName(objectName);
    result.setContainer(containerName);
    result.setState(TransferState.InProgress);
    try {
      // Validation runs before the transfer, and an exception from it means doTransfer is never
      // reached.
      doValidation();
      doTransfer();
      result.setState(TransferState.Completed);
    }
    catch (RestoreInProgressException rpe) {
      result.setState(TransferState.RestoreInProgress);
      // The percentage comes from the exception, so a caller can report how far the archive
      // restore has got.
      result.setRestoreCompletedPercentage(rpe.getCompletedPercentage());
      result.setMessage(rpe.getMessage());
      return result;
    }
    catch (ClientException ce) {
      // Return result only for multi file transfer
      if (multiFileTransfer) {
        // Set the httpStatusCode
        if (ce instanceof ServiceException) {
          // Only a ServiceException carries an HTTP status; for other client errors httpStatusCode
          // stays at the int default of 0.
          result.setHttpStatusCode(((ServiceException) ce).getHttpStatusCode());
        }
        if (ce instanceof ObjectExists) {
          // An existing object counts as skipped rather than failed, and the multi-file caller
          // files it in its skipped list.
          result.setState(TransferState.Skipped);
        }
        else {
          result.setState(TransferState.Failed);
        }
        result.setMessage(ce.getMessage());
        return result;
      }
      else {
        // throw back exception to the caller
        throw ce;
      }
    }
    finally {
      // reset for own individual transfer
      if (!multiFileTransfer) {
        // This runs on every exit, including the rethrow, so the counter is balanced even when the
        // transfer fails.
        fileTransferManager.getRequestCount().getAndDecrement();
      }
    }
    // Reached only when both steps returned normally, with the state already set to Completed.
    return result;
  }

}
