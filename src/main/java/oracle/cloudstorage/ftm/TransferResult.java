/*
 * Records the outcome of one file transfer: its state, HTTP status, message and archive restore
 * percentage, the local file name and path, the object name and the container. The per-file and
 * multi-file tasks build it empty and fill it through the setters. Neither constructor sets
 * objectName or absoluteFilePath, so these stay null unless their setters are called. toString
 * prints every field.
 */
package oracle.cloudstorage.ftm;

/**
 * Transfer Result.
 *
 */
public class TransferResult {

  /**
   * Stays null until set; MultiFileTransferTask calls equals on it, so any result returned from a
   * future must have a state.
   */
  private TransferState state;

  // Restore In Progress percentage. Relevant only for download of Archive
  // storage files.
  private int restoreCompletedPercentage;
  
  /**
   * Stays 0 unless a ServiceException supplied a status.
   */
  private int httpStatusCode;

  private String message;

  /**
   * The per-file tasks set this from File.getName(), the last path element only, while
   * absoluteFilePath holds the full path.
   */
  private String fileName;

  // This corresponds to the full file path
  private String absoluteFilePath;

  private String objectName;

  private String container;

  public TransferResult() {
  }

  /**
   * @param state
   * @param httpStatusCode
   * @param message
   * @param fileName
   * @param container
   */
  public TransferResult(TransferState state, int httpStatusCode,
      String message, String fileName, String container) {
    // This form leaves restoreCompletedPercentage at 0, objectName and absoluteFilePath null.
    this.state = state;
    this.httpStatusCode = httpStatusCode;
    this.message = message;
    this.fileName = fileName;
    this.container = container;
  }

  /**
   * @param state
   * @param restoreCompletedPercentage
   * @param httpStatusCode
   * @param message
   * @param fileName
   * @param container
   */
  public TransferResult(TransferState state, int restoreCompletedPercentage,
      int httpStatusCode, String message, String fileName, String container) {
    this.state = state;
    this.restoreCompletedPercentage = restoreCompletedPercentage;
    this.httpStatusCode = httpStatusCode;
    this.message = message;
    this.fileName = fileName;
    this.container = container;
  }

  public TransferState getState() {
    return state;
  }

  public void setState(TransferState state) {
    this.state = state;
  }

  public int getHttpStatusCode() {
    return httpStatusCode;
  }

  public void setHttpStatusCode(int httpStatusCode) {
    this.httpStatusCode = httpStatusCode;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getContainer() {
    return container;
  }

  public void setContainer(String container) {
    this.container = container;
  }

  /**
   * Meaningful only when the state is RestoreInProgress; in every other state it stays at its
   * default of 0 unless it is set.
   */
  public int getRestoreCompletedPercentage() {
    return restoreCompletedPercentage;
  }

  public void setRestoreCompletedPercentage(int restoreCompletedPercentage) {
    this.restoreCompletedPercentage = restoreCompletedPercentage;
  }

  public String getObjectName() {
    return objectName;
  }

  public void setObjectName(String objectName) {
    this.objectName = objectName;
  }

  
  public String getAbsoluteFilePath() {
    return absoluteFilePath;
  }

  
  public void setAbsoluteFilePath(String absoluteFilePath) {
    this.absoluteFilePath = absoluteFilePath;
  }

  @Override
  public String toString() {
    // Every field is printed, with nulls shown as "null" by string concatenation.
    return "TransferResult [state=" + state + ", restoreCompletedPercentage="
        + restoreCompletedPercentage + ", httpStatusCode=" + httpStatusCode
        + ", message=" + message + ", fileName=" + fileName
        + ", absoluteFilePath=" + absoluteFilePath + ", objectName=" + objectName
        + ", container=" + container + "]";
  }

}
