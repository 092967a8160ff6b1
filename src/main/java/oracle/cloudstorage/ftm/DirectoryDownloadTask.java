package oracle.cloudstorage.ftm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.cloudstorage.ftm.internal.InputValidationUtils;
import oracle.cloudstorage.ftm.internal.RestApiUtils;

/**
 * This is a callable class for a directory download task. It downloads every object under a
 * prefix to the destination directory, each to its path below the prefix. For example, prefix
 * "logs/" and object "logs/2017/a.txt" go to destinationDirectory/2017/a.txt.
 *
 */
class DirectoryDownloadTask implements Callable<MultiFileTransferResult> {
  private FileTransferManager fileTransferManager;
  private DownloadConfig downloadConfig;
  private String containerName;
  private String objectPrefix;
  private File destinationDirectory;
  private boolean directoryTransfer;

  /**
   * @param fileTransferManager
   * @param downloadConfig
   * @param containerName
   * @param objectPrefix
   * @param destinationDirectory
   * @param directoryTransfer
   *          true when this task is part of an enclosing transfer, which then counts the request
   *          and validates the container name itself.
   */
  public DirectoryDownloadTask(FileTransferManager fileTransferManager,
      DownloadConfig downloadConfig, String containerName, String objectPrefix,
      File destinationDirectory, boolean directoryTransfer) {
    // Count the request only for an individual directory transfer. The matching decrement is in
    // the finally block of call().
    if (!directoryTransfer) {
      fileTransferManager.getRequestCount().getAndIncrement();
    }
    this.fileTransferManager = fileTransferManager;
    this.downloadConfig = downloadConfig;
    this.containerName = containerName;
    this.objectPrefix = (objectPrefix == null) ? "" : objectPrefix;
    this.destinationDirectory = destinationDirectory;
    this.directoryTransfer = directoryTransfer;
  }

  @Override
  public MultiFileTransferResult call() {
    try {
      if (!directoryTransfer) {
        InputValidationUtils.validateContainerName(containerName);
      }
      InputValidationUtils.validateDestinationDirectory(destinationDirectory);

      List<String> objectNames = RestApiUtils.getObjects(
          fileTransferManager.getFileTransferManagerConfig(),
          fileTransferManager.getSession(), containerName, objectPrefix);
      List<FileObjectTransferConfig> fileObjectTransferConfigs = new ArrayList<>();
      for (String objectName : objectNames) {
        String relativePath = objectName.substring(objectPrefix.length());
        // A name ending in '/' marks a directory and has no file of its own.
        if (relativePath.isEmpty() || relativePath.endsWith("/")) {
          continue;
        }
        fileObjectTransferConfigs.add(new FileObjectTransferConfig(
            new File(destinationDirectory, relativePath), objectName));
      }
      // The batch is part of this directory transfer: it neither counts the request nor validates
      // the container name again.
      return new MultiFileDownloadTask(fileTransferManager, downloadConfig,
          containerName, fileObjectTransferConfigs, true).call();
    }
    finally {
      if (!directoryTransfer) {
        fileTransferManager.getRequestCount().getAndDecrement();
      }
    }
  }
}
