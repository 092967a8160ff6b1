package oracle.cloudstorage.ftm;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.cloudstorage.ftm.internal.StringUtils;
import oracle.cloudstorage.ftm.internal.UploadFile;

/**
 *
 * This is a callable class for multiple files upload task. This object needs be
 * submitted to executor service for upload. This object will upload multiple
 * files in parallel.
 *
 */
class MultiFileUploadTask extends MultiFileTransferTask {
  private UploadConfig uploadConfig;

  /**
   * @param fileTransferManager
   */
  public MultiFileUploadTask(FileTransferManager fileTransferManager,
      UploadConfig uploadConfig, String containerName,
      List<FileObjectTransferConfig> fileObjectTransferConfigs, boolean directoryTransfer) {
    super(fileTransferManager, containerName,
        fileObjectTransferConfigs, directoryTransfer);
    // A null config is replaced by a default UploadConfig. The progress listener is taken from
    // whichever config is in use.
    this.uploadConfig =
        (uploadConfig == null) ? new UploadConfig() : uploadConfig;
    setTransferProgressListener(this.uploadConfig.getTransferProgressListener());
  }

  @Override
  void doValidation() {
    if (!directoryTransfer) {
      // The container is verified once here for the whole batch, using the configured storage
      // class. Children skip this step because they are created as batch members.
      UploadFile.verifyContainer(
          fileTransferManager.getFileTransferManagerConfig(),
          fileTransferManager.getSession(), containerName,
          uploadConfig.getStorageClass());
    }
  }

  @Override
  Callable<TransferResult> createFileTransferTask(String objectName, File file) {
    // The object name is converted to a Unix-style path before the child validates and uploads it.
    return new FileUploadTask(fileTransferManager, uploadConfig, containerName,
        StringUtils.convertToUnixPath(objectName), file, true);
  }

}
