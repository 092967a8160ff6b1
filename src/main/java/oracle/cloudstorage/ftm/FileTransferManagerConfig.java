package oracle.cloudstorage.ftm;

import java.io.File;

/**
 * This class is used to specify configuration parameters to be passed on to
 * FileTransferManager.<br>
 * <ul>
 * <li>{@link FileTransferManagerConfig#maxRestApiRetries} specifies the maximum
 * number of times a transient REST API call should be retried.
 * <li>{@link FileTransferManagerConfig#maxRestApiRetryElapsedTime} specifies the
 * maximum elapsed time in seconds between retries for a REST API call.
 * <li>{@link FileTransferManagerConfig#connectTimeout} specifies the
 * connect timeout in milliseconds for REST API.
 * <li>{@link FileTransferManagerConfig#readTimeout} specifies the read
 * timeout in milliseconds for REST API.
 * </ul>
 */
public class FileTransferManagerConfig {
  private static final int DEFAULT_MAX_REST_API_RETRIES = 5;
  private static final int DEFAULT_MAX_REST_API_RETRY_ELAPSED_TIME_SECONDS =
      180;
  /**
   * 120 * 1000 is computed in int and widened to long, giving 120000 ms, which is two minutes. The
   * read timeout below uses the same value.
   */
  private static final long DEFAULT_CONNECT_TIMEOUT_MILLIS = 120 * 1000;
  private static final long DEFAULT_READ_TIMEOUT_MILLIS = 120 * 1000;

  /**
   * Every field starts at its default, so the no-argument constructor yields a usable config.
   * tempDirPath stays null, which the constructor docs treat as "use the default location".
   */
  private int maxRestApiRetries = DEFAULT_MAX_REST_API_RETRIES;
  private int maxRestApiRetryElapsedTime =
      DEFAULT_MAX_REST_API_RETRY_ELAPSED_TIME_SECONDS;
  private long connectTimeout = DEFAULT_CONNECT_TIMEOUT_MILLIS;
  private long readTimeout = DEFAULT_READ_TIMEOUT_MILLIS;
  private String tempDirPath;

  /**
   * Default Constructor. Uses default tempDirPath where uploaded info of
   * partially uploaded files are stored.
   */
  public FileTransferManagerConfig() {
  }

  /**
   * @param maxRestApiRetries
   *          The maximum number of times rest api will be retired for REST API
   *          call failures.
   * @param maxRestApiRetryElapsedTimeInSeconds
   *          The maximum elapsed time (in seconds) after which the retries
   *          should stop.
   * @param connectTimeoutInMillis
   *          The connection timeout in milliseconds.
   * @param tempDirPath
   *          loc on client file sys where upload info of partially uploaded
   *          files are stored, Null will use default
   * 
   * @deprecated
   *          
   */
  @Deprecated
  public FileTransferManagerConfig(int maxRestApiRetries,
      int maxRestApiRetryElapsedTimeInSeconds, long connectTimeoutInMillis,
      String tempDirPath) {
    // Going through the setters gives this constructor the same range checks as later calls. Any
    // of them may throw IllegalArgumentException. The read timeout is not a parameter here and
    // keeps its default.
    setMaxRestApiRetries(maxRestApiRetries);
    setMaxRestApiRetryElapsedTime(maxRestApiRetryElapsedTimeInSeconds);
    setConnectTimeout(connectTimeoutInMillis);
    setTempDirPath(tempDirPath);
  }

  /**
   * This method returns the temporary file path where partially uploaded files
   * are stored.
   * 
   * @deprecated
   */
  @Deprecated
  public String getTempDirPath() {
    return tempDirPath;
  }

  /**
   * This method sets the temporary directory path for partially uploaded
   * objects.
   * 
   * @param tempDirPath
   * @deprecated
   */
  @Deprecated
  public void setTempDirPath(String tempDirPath) {
    // The stored path always ends with File.separator, so a file name can be appended directly. On
    // Unix "/tmp/ftm" becomes "/tmp/ftm/", and "/tmp/ftm/" is kept as given. Null is stored as
    // null.
    if (tempDirPath != null) {
      if (!tempDirPath.endsWith(File.separator)) {
        this.tempDirPath = tempDirPath.concat(File.separator);
      }
      else {
        this.tempDirPath = tempDirPath;
      }
    }
    else {
      this.tempDirPath = null;
    }
  }

  /**
   * This specifies the maximum number of times a REST API call should be
   * retried when there is a transient failure during REST API call.
   */
  public int getMaxRestApiRetries() {
    return maxRestApiRetries;
  }

  /**
   * This method specifies the maxRestApiRetries. maxRestApiRetries must be
   * greater than or equal 1, and default value is 5.
   * 
   * @param maxRestApiRetries
   */
  public void setMaxRestApiRetries(int maxRestApiRetries) {
    // One is the smallest accepted count. Zero and negative counts are rejected.
    if (maxRestApiRetries < 1) {
      throw new IllegalArgumentException("Invalid maximum REST API retry count.");
    }
    this.maxRestApiRetries = maxRestApiRetries;
  }

  /**
   * This specifies the maximum elapsed time for a retry specified in seconds.
   * After the specified number of retires, if the REST API call continues to
   * fail, then it is thrown back to the caller as {@link ServiceException}.
   * 
   * @return maximum elapsed time for a retry specifed in seconds.
   */
  public int getMaxRestApiRetryElapsedTime() {
    return maxRestApiRetryElapsedTime;
  }

  /**
   * This method specifies the maximum elapsed time for a retry in seconds. It
   * must be >= 0.
   * 
   * @param maxRestApiRetryElapsedTimeInSeconds
   */
  public void setMaxRestApiRetryElapsedTime(
      int maxRestApiRetryElapsedTimeInSeconds) {
    // Zero is accepted here. Only negative values are rejected.
    if (maxRestApiRetryElapsedTimeInSeconds < 0) {
      throw new IllegalArgumentException(
          "Invalid maximum retry elapsed time.");
    }
    this.maxRestApiRetryElapsedTime = maxRestApiRetryElapsedTimeInSeconds;
  }

  /**
   * This specifies the connection timeout in milliseconds for the REST API
   * call.
   * 
   * @return connection timeout in milliseconds.
   */
  public long getConnectTimeout() {
    return connectTimeout;
  }

  /**
   * This method specifies the connection timeout in milliseconds for the REST
   * API call.
   * 
   * @param connectTimeoutInMillis
   */
  public void setConnectTimeout(long connectTimeoutInMillis) {
    // Zero is accepted and negative values are rejected. The read timeout setter below follows the
    // same rule.
    if (connectTimeoutInMillis < 0) {
      throw new IllegalArgumentException("Invalid connection timeout.");
    }
    this.connectTimeout = connectTimeoutInMillis;
  }

  /**
   * This specifies the read timeout in milliseconds for the REST API call.
   * 
   * @return read timeout in milliseconds.
   */
  public long getReadTimeout() {
    return readTimeout;
  }

  /**
   * This method specifies the read timeout in milliseconds for the REST API
   * call.
   * 
   * @param readTimeoutInMillis
   */
  public void setReadTimeout(long readTimeoutInMillis) {
    if (readTimeoutInMillis < 0) {
      throw new IllegalArgumentException("Invalid read timeout.");
    }
    this.readTimeout = readTimeoutInMillis;
  }
}
