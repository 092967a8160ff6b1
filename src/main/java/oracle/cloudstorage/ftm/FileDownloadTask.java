package oracle.cloudstorage.ftm;

import java.io.File;

import oracle.cloudstorage.ftm.internal.DownloadFile;
import oracle.cloudstorage.ftm.internal.InputValidationUtils;

/**
 * This class creates a callable object for download task. This object needs be
 * submitted for execution on an executor service.
 * 
 */
class FileDownloadTask extends FileTransferTask {
  private DownloadConfig downloadConfig;

  /**
   * @param fileTransferManager
   * @param downloadConfig
   * @param containerName
   * @param objectName
   * @param file
   * @param multiFileTransfer
   */
  public FileDownloadTask(FileTransferManager fileTransferManager,
      DownloadConfig downloadConfig, String containerName, String objectName,
      File file, boolean multiFileTransfer) {
    super(fileTransferManager, containerName, objectName, file,
        multiFileTransfer);
    // A null config is replaced by a default DownloadConfig, so later calls never see null.
    this.downloadConfig = (downloadConfig == null) ? new DownloadConfig()
        : downloadConfig;
  }

  @Override
  void doValidation() {
    // Inside a batch, the parent has already validated the container name once for all files.
    if (!multiFileTransfer) {
      InputValidationUtils.validateContainerName(containerName);
    }
    InputValidationUtils.validateObjectName(objectName);
    // Creates a missing parent directory of the destination file.
    InputValidationUtils.validateDestinationFile(file);
  }

  @Override
  void doTransfer() {
    DownloadFile.download(fileTransferManager, downloadConfig,
        fileTransferManager.getThreadPool(), containerName, objectName, file);
  }
}
