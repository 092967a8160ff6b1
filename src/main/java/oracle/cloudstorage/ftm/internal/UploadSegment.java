/*
 * Uploads one segment of a file as a task run on a thread pool. call() takes the segment's stream
 * and local MD5 from the shared UploadSegmentUtil, PUTs that byte range under a name fixed at
 * construction, and compares the MD5 the service reports with the local one. A match records the
 * manifest entry back in the UploadSegmentUtil and returns true. Failures are retried after a
 * growing pause; once the retries run out the last error is thrown, so the future holding this
 * task fails.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.ftm.FileTransferManagerConfig;
import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.exception.Md5ChecksumFailed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads one segment of a file into the segments container with a single PUT, checks the MD5 the
 * service reports, and records the segment's manifest entry in the UploadSegmentUtil.
 */
class UploadSegment implements Callable<Boolean> {
  static final Logger logger = LoggerFactory.getLogger(UploadSegment.class);
  private FileTransferManagerConfig managerConfig;
  private ISession session;
  private UploadSegmentUtil uploadSegmentUtil;
  private File file;
  private int segmentIndex;
  private String segmentsContainer;
  private String segmentObjectName;

  UploadSegment(FileTransferManagerConfig managerConfig, ISession session, UploadSegmentUtil uploadSegmentUtil, File file,
      int segmentIndex, String segmentsContainer, String objectName, long timestamp) {
    this.managerConfig = managerConfig;
    this.session = session;
    this.uploadSegmentUtil = uploadSegmentUtil;
    this.file = file;
    this.segmentIndex = segmentIndex;
    this.segmentsContainer = segmentsContainer;
    // The name is built once, so every retry writes the same segment object and the manifest entry
    // matches what getSloManifest later expects.
    this.segmentObjectName = UploadSegmentUtil.getSegmentObjectName(objectName, timestamp, segmentIndex);
  }

  /**
   * Sends the segment and checks the returned MD5, repeating the attempt as UploadFullObject does
   * until it matches or no retries are left. Returns true on success; the last error is thrown
   * otherwise.
   */
  @Override
  public Boolean call() {
    // Counts attempts already made; it also sets the pause before each retry.
    int retryCount = 0;
    boolean retry = false;
    ClientException lastError = null;
    FileSegmentInputStream segmentStream = uploadSegmentUtil.getSegmentInputStream(segmentIndex);
    long segmentLength = uploadSegmentUtil.getSegmentLength(segmentIndex);
    try {
      // The stream is null for an index that createSegmentInputStream never handed out or that was
      // already released.
      if (segmentStream == null) {
        throw new ClientException("No input stream for segment " + segmentIndex + " of file " + file.getName());
      }
      // The MD5 is computed by reading the file range separately, so it does not consume
      // segmentStream before the first PUT.
      String computedMD5 = uploadSegmentUtil.getSegmentChecksum(segmentIndex);
      segmentStream.init();
      do {
        retry = false;
        try {
          if (retryCount > 0) {
            logger.info("Retrying segment upload " + segmentsContainer + "/" + segmentObjectName + "...retry count: " + retryCount);
            // sleep before trying again, then send the segment from its first byte
            Thread.sleep(retryCount * 5000L);
            segmentStream.reset();
          }
          // PutRetryStrategy retries at transport level within each attempt. This loop adds
          // retries for bad statuses and MD5 mismatches. The names are encoded here because they
          // are sent as given.
          IPutObjectReply putObjectReply = session.put().retry(new PutRetryStrategy(managerConfig)).chunk(FtmConfigParams.CHUNK_SIZE_IN_BYTES)
              .container(RestApiUtils.uriEncode(segmentsContainer)).object(RestApiUtils.uriEncode(segmentObjectName)).data(segmentStream).send();

          logger.trace(putObjectReply.toString());
          if (!putObjectReply.isSuccessful()) {
            lastError = RestApiUtils.convertToServiceException(putObjectReply);
            Status status = putObjectReply.getStatus();
            // Retried statuses are 403, 500, 504 and 408. Any other failed status ends the loop,
            // and that status's exception is thrown.
            retry = status.getStatusCode() == Status.FORBIDDEN.getStatusCode() || status.equals(Status.INTERNAL_SERVER_ERROR) || status.equals(Status.GATEWAY_TIMEOUT)
                || status.equals(Status.REQUEST_TIMEOUT);
          } else {
            // verify that server's md5 header matches the locally computed md5
            String serverMD5 = putObjectReply.getMd5(1, TimeUnit.MINUTES);
            // A missing MD5 counts as a mismatch and is retried.
            if ((serverMD5 != null) && serverMD5.equals(computedMD5)) {
              uploadSegmentUtil.addSegmentManifest(segmentIndex,
                  new SLOSegmentManifest(serverMD5, null, segmentLength, "/" + segmentsContainer + "/" + segmentObjectName, null));
              logger.debug("Uploaded segment " + segmentIndex + " of file " + file.getName() + " as " + segmentsContainer + "/" + segmentObjectName);
              return true;
            }
            logger.warn("MD5 verification failed for segment " + segmentObjectName + ". Uploaded MD5: " + serverMD5 + ", computed MD5:" + computedMD5);
            retry = true;
            lastError = new Md5ChecksumFailed(segmentsContainer, segmentObjectName);
          }
        } catch (IOException e) { // the stream could not be reset or read; retried within the limit
          logger.trace("Exception caught for uploading segment " + segmentObjectName + ". current retry count: " + retryCount + "\n" + e.getMessage());
          retry = true;
          lastError = new ClientException(e.getMessage(), e);
        } catch (RetryException | TimeoutException e) {
          logger.trace("Exception caught for uploading segment " + segmentObjectName + ". current retry count: " + retryCount + "\n" + e.getMessage());
          retry = true;
          lastError = RestApiUtils.convertRESTApiExecExceptionToServiceEx(e);
        }
        // With getMaxRestApiRetries() of 2, the attempts run at retryCount 0, 1 and 2, so there
        // are three in all.
        if (retryCount >= managerConfig.getMaxRestApiRetries()) {
          retry = false;
        }
        retryCount++;
      } while (retry);
    } catch (ClientException ce) {
      lastError = ce;
    } catch (IOException e) {
      // Reached when computing the checksum or preparing the stream fails before any PUT is sent;
      // this is not retried.
      lastError = new ClientException("Failed to read segment " + segmentIndex + " of file " + file.getName() + ". " + e.getMessage(), e);
    } catch (ExecutionException | InterruptedException e) {
      logger.error("Failure uploading segment: " + segmentObjectName + "\n" + e.getMessage());
      lastError = new ClientException(e);
    } finally {
      try {
        // Runs on every path, including the successful return, so no segment stream stays open
        // after its task ends.
        uploadSegmentUtil.releaseSegmentInputStream(segmentIndex);
      } catch (IOException e) {
        logger.debug("Failed to close segment " + segmentIndex + " of file " + file.getName() + ". " + e.getMessage());
      }
    }
    // Reached only after a failed last attempt; the error ends the whole upload.
    throw lastError;
  }
}
