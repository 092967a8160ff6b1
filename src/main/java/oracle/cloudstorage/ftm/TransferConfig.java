package oracle.cloudstorage.ftm;

import oracle.cloudstorage.ftm.internal.FtmConfigParams;
import oracle.cloudstorage.ftm.model.TransferProgressListener;

/**
 * TransferConfig contains various parameters that can be used at the FileTransfer Job level.
 *
 */
public abstract class TransferConfig implements Cloneable {

  /** Maximum threads for uploading or downloading a large object */
  private int maxThreadsPerLargeObjectTransfer = FtmConfigParams.FTM_DEFAULT_MAX_THREADS_PER_LARGE_OBJECT_TRANSFER;

  /** Transfer progress listener */
  private TransferProgressListener transferProgressListener =
      TransferProgressListener.NOOP;

  /**
   * Default Constructor
   */
  public TransferConfig() {
  }

  /**
   * Constructor for TransferConfig.
   *
   * @param maxThreadsPerLargeObjectTransfer
   *          The thread count for object transfer.
   */
  public TransferConfig(int maxThreadsPerLargeObjectTransfer) {
    // This constructor goes through the setter, so values outside 1 to 100 throw
    // IllegalArgumentException.
    setMaxThreadsPerLargeObjectTransfer(maxThreadsPerLargeObjectTransfer);
  }

  /**
   * This method sets the maximumThreadsPerLargeObjectTransfer(must be between 1
   * to 100), and a TransferProgressListener use to get transfer progress notification.
   * 
   * Please note, a large file will have to be broken down into number of chunks,
   * and multiple threads will be created to work on parallel uploading or downloading large file into chunk.
   *
   * @param maxThreadsPerLargeObjectTransfer Number between 1 and 100, default is 10 if unspecified.
   * 
   * @param transferProgressListener
   */
  public TransferConfig(int maxThreadsPerLargeObjectTransfer, TransferProgressListener transferProgressListener) {
    this.maxThreadsPerLargeObjectTransfer = maxThreadsPerLargeObjectTransfer;
    this.transferProgressListener = transferProgressListener;
  }

  /**
   * Get the max threads per large object transfer.
   *
   * @return The thread count for object transfer.
   */
  public int getMaxThreadsPerLargeObjectTransfer() {
    return maxThreadsPerLargeObjectTransfer;
  }

  /**
   * Set the max threads per large object transfer. The count must be between 1
   * to 100
   *
   * @param maxThreadsPerLargeObjectTransfer Number between 1 and 100, default is 10 if unspecified.
   * 
   * Please note, a large file will have to be broken down into number of chunks,
   * and multiple threads will be created to work on parallel uploading or downloading large file into chunk.
   */
  public void setMaxThreadsPerLargeObjectTransfer(
      int maxThreadsPerLargeObjectTransfer) {
    // Both bounds are inclusive: 1 and 100 are accepted, while 0 and 101 are rejected.
    if (maxThreadsPerLargeObjectTransfer < 1
        || maxThreadsPerLargeObjectTransfer > 100) {
      throw new IllegalArgumentException(
          "Invalid input. It must be between 1 and 100");
    }
    this.maxThreadsPerLargeObjectTransfer = maxThreadsPerLargeObjectTransfer;
  }

  /**
   * 
   * Get the transfer progress listener
   * 
   * @return The TransferProgressListener to track uploading or downloading process
   */
  public TransferProgressListener getTransferProgressListener() {
    return transferProgressListener;
  }

  /**
   * 
   * Set the transfer progress listener
   * 
   * @param transferProgressListener
   *          The TransferProgressListener to track uploading or downloading
   *          process.
   */
  public void setTransferProgressListener(
      TransferProgressListener transferProgressListener) {
    // Null is replaced by NOOP, so the stored listener is never null when set through this method.
    if (transferProgressListener != null) {
      this.transferProgressListener = transferProgressListener;
    }
    else {
      this.transferProgressListener = TransferProgressListener.NOOP;
    }
  }

  /**
   * Clone a TransferConfig Object.
   * 
   */
  @Override
  protected Object clone() {
    // This class implements Cloneable, so Object.clone() cannot throw here. The copy is shallow,
    // so clones share the same listener instance.
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      e.printStackTrace();
      return null;
    }
  }
}
