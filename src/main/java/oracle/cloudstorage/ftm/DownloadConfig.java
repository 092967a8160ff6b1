package oracle.cloudstorage.ftm;

/**
 * Contains configuration parameters for download operations.
 *
 */
public class DownloadConfig extends TransferConfig {

  /**
   * If set to true, an object in an archive container is only downloaded once it is restored;
   * no restore is started for it. If false, a restore is started for an archived object. Either
   * way the transfer of an object that is not yet restored ends as RestoreInProgress.
   */
  private boolean downloadRestoredObjectOnly = false;

  /**
   * Default constructor
   */
  public DownloadConfig() {
    super();
  }

  /**
   * Constructor for DownloadConfig.
   *
   * @param maxThreadsPerLargeObjectTransfer
   *          Number between 1 and 100 of segments downloaded at once for a large object.
   */
  public DownloadConfig(int maxThreadsPerLargeObjectTransfer) {
    super(maxThreadsPerLargeObjectTransfer);
  }

  /**
   * Gets whether only restored objects are downloaded from an archive container.
   *
   * @return downloadRestoredObjectOnly value for download
   */
  public boolean isDownloadRestoredObjectOnly() {
    return downloadRestoredObjectOnly;
  }

  /**
   * Sets whether only restored objects are downloaded from an archive container.
   *
   * @param downloadRestoredObjectOnly
   *          true to skip starting a restore for an archived object.
   */
  public void setDownloadRestoredObjectOnly(boolean downloadRestoredObjectOnly) {
    this.downloadRestoredObjectOnly = downloadRestoredObjectOnly;
  }
}
