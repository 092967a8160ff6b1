/*
 * Uploads a local file to a container as a single object and checks its integrity. Each pass of a
 * retry loop first sends a HEAD for the object, then PUTs the file stream in chunks, then compares
 * the MD5 the server reports with one computed from the local file. A pass that ends in an I/O
 * error, a retry or timeout failure, one of several HTTP error statuses, or an MD5 mismatch starts
 * another pass, up to the configured REST retry limit. If no pass succeeds, the last recorded
 * error is thrown.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.head.IHeadObjectReply;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.ftm.FileTransferManagerConfig;
import oracle.cloudstorage.ftm.UploadConfig;
import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.exception.Md5ChecksumFailed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class uploads a file using single PUT operation.
 */
class UploadFullObject implements Runnable {
  static final Logger logger = LoggerFactory.getLogger(UploadFullObject.class);
  FileTransferManagerConfig managerConfig;
  UploadConfig uploadConfig;
  String container;
  private String objectName;
  File file;
  UploadSegmentUtil uploadSegmentUtil;
  ISession session;

  UploadFullObject(FileTransferManagerConfig managerConfig, ISession session, UploadConfig uploadConfig, File file, String container,
      String objectName, UploadSegmentUtil uploadSegmentUtil) {
    this.managerConfig = managerConfig;
    this.uploadConfig = uploadConfig;
    this.container = container;
    this.objectName = objectName;
    this.file = file;
    this.uploadSegmentUtil = uploadSegmentUtil;
    this.session = session;
  }

  @Override
  public void run() {
    int retryCount = 0;
    IPutObjectReply putObjectReply = null;
    IHeadObjectReply headObjectReply = null;
    boolean retry = false;
    ClientException lastError = null;
    do {
      retry = false;
      // Each pass opens a new stream, so a retried PUT sends the file from its first byte, and
      // try-with-resources closes the stream before the next pass.
      try (FileInputStream fs = new FileInputStream(this.file.getAbsolutePath())) {
        // The first attempt starts at once, and later ones back off linearly: retry 1 waits 5 s,
        // retry 2 waits 10 s.
        if (retryCount > 0) {
          logger.info("Retrying file upload...retry count: " + retryCount);
          // sleep before trying again
          Thread.sleep(retryCount * 5000L);
        }
        // The whole file is hashed again on every pass, before any request is sent.
        String computedMD5 = Md5ChecksumUtils.getFileCheckSum(file);
        headObjectReply = session.head().retry(new DefaultRetryStrategy(managerConfig)).container(RestApiUtils.uriEncode(container))
            .object(RestApiUtils.uriEncode(objectName)).send();
        // A 404 only means the object is new. Any other HEAD failure is thrown into the
        // ClientException catch below, which leaves retry false, so the loop ends and throws that
        // error.
        if (!headObjectReply.isSuccessful() && !headObjectReply.getStatus().equals(Status.NOT_FOUND)) {
          retry = false;
          lastError = RestApiUtils.convertToServiceException(headObjectReply);
          throw lastError;
        }
        putObjectReply = session.put().retry(new PutRetryStrategy(managerConfig)).chunk(FtmConfigParams.CHUNK_SIZE_IN_BYTES).container(RestApiUtils.uriEncode(container))
            .object(RestApiUtils.uriEncode(objectName)).data(fs).send();

        logger.trace(putObjectReply.toString());
        if (!putObjectReply.isSuccessful()) {
          // set the lastError in any case.
          lastError = RestApiUtils.convertToServiceException(putObjectReply);
          // Only 403, 500, 504 and 408 lead to another attempt. Any other failing status ends the
          // loop with the converted error.
          if (putObjectReply.getStatus().getStatusCode() == Status.FORBIDDEN.getStatusCode()
              || (putObjectReply.getStatus().equals(Status.INTERNAL_SERVER_ERROR)
                  || putObjectReply.getStatus().equals(Status.GATEWAY_TIMEOUT) || putObjectReply.getStatus().equals(Status.REQUEST_TIMEOUT))) {
            retry = true;
          } // else: fall through, retry = false. 
        } else {
          // verify that server's md5 header matches the locally computed md5.. 
          String serverMD5 = putObjectReply.getMd5(1, TimeUnit.MINUTES);
          logger.trace("Computed MD5: " + computedMD5);
          logger.trace("Header   MD5: " + serverMD5);
          // if server's md5 has does not match local md5, then upload again
          if ((serverMD5 != null) && serverMD5.equals(computedMD5)) {
            logger.info("Upload completed successfully for a file [" + file.getName() + "] as " + container + "/" + objectName);
            return;
          } else {
            logger.warn("MD5 verification failed. Uploaded MD5: " + serverMD5 + ", computed MD5:" + computedMD5);
            retry = true;
            lastError = new Md5ChecksumFailed(container, objectName);
          }
        }
      } catch (IOException e) { // io exception might not be a service exception employ client-retry. The retry is again subject to max retry
        // limit check
        logger.trace("Exception caught for uploading " + this.objectName + ". Upload will be retried. current retry count: " + retryCount
            + "\n" + e.getMessage());
        retry = true;
        lastError = new ClientException(e.getMessage(), e);
      } catch (RetryException | TimeoutException e) {
        logger.trace("Exception caught for uploading " + this.objectName + ". Upload will be retried. current retry count: " + retryCount
            + "\n" + e.getMessage());
        retry = true;
        lastError = RestApiUtils.convertRESTApiExecExceptionToServiceEx(e);
      } catch (ClientException ce) {
        lastError = ce;
      } catch (ExecutionException | InterruptedException | NoSuchAlgorithmException e) {
        logger.error("Failure uploading file: " + this.objectName + "\n" + e.getMessage());
        lastError = new ClientException(e);
        retry = false;
      }
      // The limit is checked after the attempt, so a limit of 3 allows passes with retryCount 0
      // through 3, which is four attempts in all.
      if (retryCount >= managerConfig.getMaxRestApiRetries()) {
        retry = false;
      }
      retryCount++;
    } while (retry);
    throw lastError;
  }
}
