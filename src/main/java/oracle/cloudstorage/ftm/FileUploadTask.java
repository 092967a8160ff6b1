package oracle.cloudstorage.ftm;

import java.io.File;

import oracle.cloudstorage.ftm.internal.InputValidationUtils;
import oracle.cloudstorage.ftm.internal.UploadFile;

/**
 * This class creates a callable object for upload task. This object needs be
 * submitted for execution on an executor service.
 * 
 */
class FileUploadTask extends FileTransferTask {
  private UploadConfig uploadConfig;

  /**
   * @param fileTransferManager
   * @param uploadConfig
   * @param containerName
   * @param objectName
   * @param file
   * @param multiFileTransfer
   */
  public FileUploadTask(FileTransferManager fileTransferManager,
      UploadConfig uploadConfig, String containerName, String objectName,
      File file, boolean multiFileTransfer) {
    super(fileTransferManager, containerName, objectName, file,
        multiFileTransfer);
    // A null config is replaced by a default UploadConfig, so later calls never see null.
    this.uploadConfig = (uploadConfig == null) ? new UploadConfig()
        : uploadConfig;
  }

  @Override
  public void doValidation() {
    // Inside a batch, the parent has already handled the container once for all files. The object
    // name is still validated for every file.
    if (!multiFileTransfer) {
      // validate
      InputValidationUtils.validateContainerName(containerName);
      UploadFile.verifyContainer(
          fileTransferManager.getFileTransferManagerConfig(),
          fileTransferManager.getSession(), containerName,
          uploadConfig.getStorageClass());
    }
    InputValidationUtils.validateObjectName(objectName);

  }

  @Override
  public void doTransfer() {
    UploadFile.upload(fileTransferManager, uploadConfig,
        fileTransferManager.getThreadPool(), containerName, objectName, file);
  }
}
