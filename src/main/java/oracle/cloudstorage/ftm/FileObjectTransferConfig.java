package oracle.cloudstorage.ftm;

import java.io.File;

/**
 * One file of a multi-file transfer and the object it is transferred to or from.
 */
public class FileObjectTransferConfig {
  private File file;
  private String objectName;

  public FileObjectTransferConfig(File file, String objectName) {
    this.file = file;
    this.objectName = objectName;
  }

  public File getFile() {
    return file;
  }

  public String getObjectName() {
    return objectName;
  }
}
