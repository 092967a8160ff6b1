package oracle.cloudstorage.ftm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.cloudstorage.ftm.internal.FtmFileFilter;
import oracle.cloudstorage.ftm.internal.InputValidationUtils;
import oracle.cloudstorage.ftm.internal.StringUtils;
import oracle.cloudstorage.ftm.internal.UploadFile;

/**
 * This is a callable class for a directory upload task. It uploads the files
 * below a local directory as objects named by the object prefix followed by
 * each file's path relative to the directory.
 */
class DirectoryUploadTask implements Callable<MultiFileTransferResult> {
  private FileTransferManager fileTransferManager;
  private UploadConfig uploadConfig;
  private String containerName;
  private String objectPrefix;
  private File directory;
  private boolean recursive;

  /**
   * @param fileTransferManager
   * @param uploadConfig
   * @param containerName
   * @param objectPrefix
   * @param directory
   * @param recursive
   */
  public DirectoryUploadTask(FileTransferManager fileTransferManager,
      UploadConfig uploadConfig, String containerName, String objectPrefix,
      File directory, boolean recursive) {
    // Counted once for the whole directory; the matching decrement is in the
    // finally block of call(). The batch below does not count itself.
    fileTransferManager.getRequestCount().getAndIncrement();
    this.fileTransferManager = fileTransferManager;
    // A null config is replaced by a default UploadConfig.
    this.uploadConfig = (uploadConfig == null) ? new UploadConfig()
        : uploadConfig;
    this.containerName = containerName;
    this.objectPrefix = (objectPrefix == null) ? "" : objectPrefix;
    this.directory = directory;
    this.recursive = recursive;
  }

  @Override
  public MultiFileTransferResult call() {
    try {
      InputValidationUtils.validateSourceDirectory(directory);
      InputValidationUtils.validateContainerName(containerName);
      // The container is verified once for all the files of the directory.
      UploadFile.verifyContainer(
          fileTransferManager.getFileTransferManagerConfig(),
          fileTransferManager.getSession(), containerName,
          uploadConfig.getStorageClass());

      List<File> files = new ArrayList<File>();
      collectFiles(directory, files);

      List<FileObjectTransferConfig> fileObjectTransferConfigs = new ArrayList<FileObjectTransferConfig>();
      for (File file : files) {
        fileObjectTransferConfigs.add(
            new FileObjectTransferConfig(file, getObjectName(file)));
      }
      return new MultiFileUploadTask(fileTransferManager, uploadConfig,
          containerName, fileObjectTransferConfigs, true).call();
    }
    finally {
      fileTransferManager.getRequestCount().getAndDecrement();
    }
  }

  /**
   * Adds the files of dir, sorted by name, then those of its subdirectories
   * when recursive. Hidden files are left out when the config says so.
   */
  private void collectFiles(File dir, List<File> files) {
    File[] dirFiles = dir.listFiles(
        new FtmFileFilter(uploadConfig.isExcludeHiddenFiles()));
    if (dirFiles != null) {
      Arrays.sort(dirFiles);
      files.addAll(Arrays.asList(dirFiles));
    }
    if (!recursive) {
      return;
    }
    File[] subDirs = dir.listFiles();
    if (subDirs == null) {
      return;
    }
    Arrays.sort(subDirs);
    for (File subDir : subDirs) {
      if (subDir.isDirectory()
          && !(uploadConfig.isExcludeHiddenFiles() && subDir.isHidden())) {
        collectFiles(subDir, files);
      }
    }
  }

  /**
   * The object prefix followed by the file's path relative to the directory,
   * with '/' separators, repeated slashes collapsed and no leading slash.
   * For example prefix "docs/" and file "a/b.txt" give "docs/a/b.txt".
   */
  private String getObjectName(File file) {
    String relativePath = directory.toPath().relativize(file.toPath())
        .toString();
    return StringUtils.trimLeadingSlash(StringUtils.normalizeObjectName(
        StringUtils.convertToUnixPath(objectPrefix + relativePath)));
  }
}
