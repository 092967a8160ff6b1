/*
 * Holds the outcome of one multi-file job: an overall state, the per-file results split into
 * completed, failed and skipped lists, and the container, HTTP status and message. The no-argument
 * constructor creates three empty lists, and MultiFileTransferTask appends to them in place
 * through the getters. The setters swap in whole lists, and toString prints the counts and then
 * each group.
 */
package oracle.cloudstorage.ftm;

import java.util.ArrayList;
import java.util.List;

/**
 * Result object for multiple transfers.
 *
 */
public class MultiFileTransferResult {
  /**
   * Stays null until setTransferState is called, because neither constructor derives it from the
   * lists.
   */
  private MultiFileTransferState state;
  private List<TransferResult> completedTransferResults;
  private List<TransferResult> failedTransferResults;
  private List<TransferResult> skippedTransferResults;
  private int httpStatusCode;
  private String message;
  private String container;

  
  /**
   * The lists are created here so that the getters return non-null, live lists that a caller can
   * append to directly.
   */
  public MultiFileTransferResult() {
    completedTransferResults = new ArrayList<TransferResult>();
    failedTransferResults = new ArrayList<TransferResult>();
    skippedTransferResults = new ArrayList<TransferResult>();
  }

  
  /**
   * The given lists are stored as passed, and toString calls size() on each of them, so none of
   * the three may be null.
   */
  public MultiFileTransferResult(MultiFileTransferState transferState,
      List<TransferResult> completedTransferResults,
      List<TransferResult> failedTransferResults,
      List<TransferResult> skippedTransferResults, int httpStatusCode, String message, String container) {
    this.state = transferState;
    this.completedTransferResults = completedTransferResults;
    this.failedTransferResults = failedTransferResults;
    this.skippedTransferResults = skippedTransferResults;
    this.httpStatusCode = httpStatusCode;
    this.message = message;
    this.container = container;
  }

  public MultiFileTransferState getState() {
    return state;
  }

  
  public void setTransferState(MultiFileTransferState transferState) {
    this.state = transferState;
  }

  
  /**
   * Returns the stored list itself, so an item added to it is part of this result.
   */
  public List<TransferResult> getCompletedTransferResults() {
    return completedTransferResults;
  }

 
  public void setCompletedTransferResults(
      List<TransferResult> completedTransferResults) {
    this.completedTransferResults = completedTransferResults;
  }


  public List<TransferResult> getFailedTransferResults() {
    return failedTransferResults;
  }


  public List<TransferResult> getSkippedTransferResults() {
    return skippedTransferResults;
  }

  
  public void setFailedTransferResults(
      List<TransferResult> failedTransferResults) {
    this.failedTransferResults = failedTransferResults;
  }


  /**
   * Stays 0 unless it is set, because it is a primitive int.
   */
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

  public String getContainer() {
    return container;
  }

  public void setContainer(String container) {
    this.container = container;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The header gives counts only for completed and failed results, so with 2 completed, 1 failed
    // and 3 skipped it shows Completed#: 2 Failed#: 1, and the skipped results appear only in
    // their own section below.
    sb.append("Container: " + container + " State: " + state + " httpStatusCode: " + httpStatusCode
        + " message: " + message + " Completed#: " + completedTransferResults.size() + " Failed#: "
        + failedTransferResults.size());
    // Each section is written only when its list has entries, so an empty group adds no heading.
    if (completedTransferResults.size() > 0) {
      sb.append("\n Completed Transfers:");
      for (TransferResult tr : completedTransferResults) {
        sb.append("\n" + tr.toString());
      }
    }

    if (failedTransferResults.size() > 0) {
      sb.append("\n Failed Transfers:");
      for (TransferResult tr : failedTransferResults) {
        sb.append("\n" + tr.toString());
      }
    }
    
    // Skipped results get their own section, even though the header line has no count for them.
    if (skippedTransferResults.size() > 0) {
      sb.append("\n Skipped Transfers:");
      for (TransferResult tr : skippedTransferResults) {
        sb.append("\n" + tr.toString());
      }
    }
    return sb.toString();
  }
}
