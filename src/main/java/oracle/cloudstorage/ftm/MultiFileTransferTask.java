/*
 * Runs a batch of file transfers. After validation, it submits one per-file Callable from the
 * subclass's createFileTransferTask for each FileObjectTransferConfig to the manager's thread
 * pool. It then waits on the futures in submission order and files each TransferResult into the
 * completed, failed or skipped list of one MultiFileTransferResult, sending a progress event after
 * each. The request counter goes up in the constructor and down in call()'s finally block, but
 * only when the batch is not part of a directory transfer. The listener sees PREPARING (outside
 * directory transfers), then STARTED, one event per awaited file, and finally COMPLETED.
 */
package oracle.cloudstorage.ftm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import oracle.cloudstorage.ftm.model.TransferEventType;
import oracle.cloudstorage.ftm.model.TransferProgressEvent;
import oracle.cloudstorage.ftm.model.TransferProgressListener;

/**
 * This callable class is used for multiple files transfer task.
 * 
 * @see {@link MultiFileDownloadTask} or {@link MultiFileUploadTask}
 */
abstract class MultiFileTransferTask
    implements Callable<MultiFileTransferResult> {

  protected FileTransferManager fileTransferManager;
  protected String containerName;
  protected List<oracle.cloudstorage.ftm.FileObjectTransferConfig> fileObjectTransferConfigs;
  protected boolean directoryTransfer = false;
  /**
   * This can be null, and createProgressEvent checks for that before every notification.
   */
  protected TransferProgressListener transferProgressListener;

  /**
   * 
   * @param fileTransferManager
   * @param containerName
   * @param fileObjectTransferConfigs
   * @param directoryTransfer
   */
  public MultiFileTransferTask(FileTransferManager fileTransferManager,
      String containerName, List<FileObjectTransferConfig> fileObjectTransferConfigs,
      boolean directoryTransfer) {
    // Count the request only when not part of a directory transfer
    if (!directoryTransfer) {
      // The decrement is in call()'s finally block, so the count covers the time from construction
      // until call() exits.
      fileTransferManager.getRequestCount().getAndIncrement();
    }
    this.fileTransferManager = fileTransferManager;
    this.containerName = containerName;
    this.fileObjectTransferConfigs = fileObjectTransferConfigs;
    this.directoryTransfer = directoryTransfer;
  }

  /**
   * This method returns the listener for tracking transfer progress events.
   * @return
   */
  public TransferProgressListener getTransferProgressListener() {
    return transferProgressListener;
  }

  /**
   * This method sets a listerner for tracking transfer progress events.
   * @param transferProgressListener
   */
  public void setTransferProgressListener(
      TransferProgressListener transferProgressListener) {
    this.transferProgressListener = transferProgressListener;
  }

  abstract void doValidation();

  abstract Callable<TransferResult> createFileTransferTask(String objectName,
      File file);

  @Override
  public MultiFileTransferResult call() {
    MultiFileTransferResult multiFileTransferResult = new MultiFileTransferResult();
    List<TransferResult> completedResults = multiFileTransferResult
        .getCompletedTransferResults();
    List<TransferResult> failedResults = multiFileTransferResult
        .getFailedTransferResults();
    List<TransferResult> skippedResults = multiFileTransferResult
        .getSkippedTransferResults();

    // These running counts go into every progress event; totalTransfers is still 0 in the
    // PREPARING event because it is set only after validation.
    int totalTransfers = 0;
    int failedTransfers = 0;
    int skippedTransfers = 0;
    int completedTransfers = 0;
    try {
      // Map each submitted future to its placeholder result
      Map<Future<TransferResult>, TransferResult> FutureTransferResults = new HashMap<>();

      if (!directoryTransfer) {
        createProgressEvent(TransferEventType.TRANSFER_PREPARING_EVENT, null,
            null, totalTransfers, completedTransfers, failedTransfers, skippedTransfers);
      }
      // An exception from validation leaves call() after the finally block has run, so no result
      // and no COMPLETED event are produced.
      doValidation();

      List<Future<TransferResult>> futures = new ArrayList<Future<TransferResult>>();

      totalTransfers = fileObjectTransferConfigs.size();
      // Create the total transfer object
      createProgressEvent(TransferEventType.MULTIFILE_TRANSFER_STARTED_EVENT,
          null, null, totalTransfers, completedTransfers, failedTransfers, skippedTransfers);
      for (FileObjectTransferConfig fileObject : fileObjectTransferConfigs) {
        String objectName = fileObject.getObjectName();
        File file = fileObject.getFile();
        // This placeholder is either filed as failed right away, if submission is rejected, or
        // kept in the map to fill in if the future ends without returning a result.
        TransferResult result = new TransferResult();
        result.setFileName(file.getName());
        result.setAbsoluteFilePath(file.getAbsolutePath());
        result.setContainer(containerName);
        result.setState(TransferState.InProgress);
        result.setObjectName(objectName);
        try {
          // The subclasses build per-file tasks with multiFileTransfer true, so those tasks return
          // Failed or Skipped results instead of throwing ClientException, and they do not touch
          // the request counter.
          Future<TransferResult> future = fileTransferManager.getThreadPool()
              .submit(createFileTransferTask(objectName, file));
          futures.add(future);
          FutureTransferResults.put(future, result);
        }
        catch (RejectedExecutionException ree) {
          // A rejected file gets no per-file event of its own, but it is included in
          // failedTransfers in every later event.
          result.setMessage(ree.getMessage());
          result.setState(TransferState.Failed);
          failedResults.add(result);
          failedTransfers++;
        }
      }
      TransferResult result = null;
      // Futures are awaited in submission order, so a slow early file holds back the events of
      // later files that have already finished.
      for (Future<TransferResult> future : futures) {
        // The placeholder is fetched first so that the catch branches have an object to mark
        // Cancelled or Failed.
        result = FutureTransferResults.get(future);
        TransferEventType eventType = null;
        try {
          result = future.get();
          // Any state other than Completed or Skipped, such as RestoreInProgress from a download,
          // ends up in the failed list with a TRANSFER_FAILED_EVENT. A returned state must be
          // non-null, because equals is called on it.
          if (result.getState().equals(TransferState.Completed)) {
            completedResults.add(result);
            completedTransfers++;
            eventType =  TransferEventType.TRANSFER_COMPLETED_EVENT;
          }
          else if (result.getState().equals(TransferState.Skipped)) {
            skippedResults.add(result);
            eventType =  TransferEventType.TRANSFER_SKIPPED_EVENT;
            skippedTransfers++;
          }
          else {
            failedResults.add(result);
            failedTransfers++;
            eventType =  TransferEventType.TRANSFER_FAILED_EVENT;
          }
        }
        catch (InterruptedException | CancellationException e) {
          if (e instanceof InterruptedException) {
            // Keeps the interrupt, so the futures still awaited are cancelled at once too.
            Thread.currentThread().interrupt();
          }
          // A cancelled or interrupted file is counted as failed, so the overall state can become
          // Failed or PartiallyFailed but never Cancelled.
          result.setMessage(e.getMessage());
          result.setState(TransferState.Cancelled);
          failedResults.add(result);
          failedTransfers++;
          eventType = TransferEventType.TRANSFER_CANCELLED_EVENT;
        }
        catch (ExecutionException ee) {
          // An ExecutionException means the per-file task threw something other than the
          // ClientException it handles, and the message is taken from the wrapping exception.
          result.setMessage(ee.getMessage());
          result.setState(TransferState.Failed);
          failedResults.add(result);
          failedTransfers++;
          eventType = TransferEventType.TRANSFER_FAILED_EVENT;
        }
        // The event carries the counts as they stand after this file has been filed.
        createProgressEvent(eventType, result, null, totalTransfers, completedTransfers,
            failedTransfers, skippedTransfers);
      }
    }
    finally {
      if (!directoryTransfer) {
        // This runs even when validation or submission throws, so the counter stays balanced.
        fileTransferManager.getRequestCount().getAndDecrement();
      }
    }
    multiFileTransferResult.setContainer(containerName);
    // Skipped files do not affect the state. For example, 3 completed and 1 failed gives
    // PartiallyFailed, 0 completed and 2 failed gives Failed, and 0 failed with 3 skipped gives
    // Completed, as does an empty list of files.
    if (failedResults.size() > 0) {
      if (completedResults.size() > 0) {
        multiFileTransferResult
            .setTransferState(MultiFileTransferState.PartiallyFailed);
      }
      else {
        multiFileTransferResult
            .setTransferState(MultiFileTransferState.Failed);
      }
    }
    else {
      multiFileTransferResult.setTransferState(MultiFileTransferState.Completed);
    }
    // Notify update object
    createProgressEvent(TransferEventType.MULTIFILE_TRANSFER_COMPLETED_EVENT, null,
        multiFileTransferResult, totalTransfers, completedTransfers, failedTransfers, skippedTransfers);
    return multiFileTransferResult;
  }
  
  /**
   * The event is built on every call, even without a listener, and any exception the listener
   * throws is swallowed so that it cannot stop the loop over the futures.
   */
  private void createProgressEvent(TransferEventType eventType, TransferResult transferResult, MultiFileTransferResult multiFileTransferResult,
      int totalTransfers, int completedTransfers, int failedTransfers, int skippedTransfers ) {
    TransferProgressEvent event = new TransferProgressEvent(eventType,
        transferResult, multiFileTransferResult, totalTransfers, completedTransfers, failedTransfers, skippedTransfers);
    try {
      if (transferProgressListener != null) {
        transferProgressListener.progressUpdateReceived(event);
      }
    }
    catch (Exception e) {
    // Ignore the exceptions thrown from the callback to prevent it from
    // propagating
    }
  }

}
