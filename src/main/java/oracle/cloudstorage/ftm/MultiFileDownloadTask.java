package oracle.cloudstorage.ftm;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.cloudstorage.ftm.internal.InputValidationUtils;

/**
 *
 * This is a callable class for multiple files download task. This object needs
 * be submmitted to executor service for download. This object will download
 * multiple files in parallel.
 *
 */
class MultiFileDownloadTask extends MultiFileTransferTask {
  private DownloadConfig downloadConfig;

  /**
   * @param fileTransferManager
   * @param downloadConfig
   * @param containerName
   * @param fileObjectTransferConfigs
   * @param directoryTransfer
   */
  public MultiFileDownloadTask(FileTransferManager fileTransferManager,
      DownloadConfig downloadConfig, String containerName,
      List<FileObjectTransferConfig> fileObjectTransferConfigs,
      boolean directoryTransfer) {
    super(fileTransferManager, containerName, fileObjectTransferConfigs,
        directoryTransfer);
    // A null config is replaced by a default DownloadConfig. The progress listener is taken from
    // whichever config is in use.
    this.downloadConfig =
        (downloadConfig == null) ? new DownloadConfig() : downloadConfig;
    setTransferProgressListener(
        this.downloadConfig.getTransferProgressListener());
  }

  @Override
  void doValidation() {
    // Container name validation is skipped when this batch is part of a directory transfer.
    if (!directoryTransfer) {
      InputValidationUtils.validateContainerName(containerName);
    }
  }

  @Override
  Callable<TransferResult> createFileTransferTask(String objectName, File file) {
    // Passing true marks the child as part of a batch. It then leaves the request count alone and
    // returns client errors as results instead of throwing them.
    return new FileDownloadTask(fileTransferManager, downloadConfig,
        containerName, objectName, file, true);
  }

}
