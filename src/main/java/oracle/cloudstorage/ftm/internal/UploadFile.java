package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.json.JsonArray;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.head.IHeadContainerReply;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.ftm.CloudStorageClass;
import oracle.cloudstorage.ftm.FileTransferManager;
import oracle.cloudstorage.ftm.FileTransferManagerConfig;
import oracle.cloudstorage.ftm.UploadConfig;
import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.exception.ContainerSSEPolicyMismatch;
import oracle.cloudstorage.ftm.exception.ContainerStorageClassValidationFailed;
import oracle.cloudstorage.ftm.exception.Md5ChecksumFailed;
import oracle.cloudstorage.ftm.exception.ObjectExists;
import oracle.cloudstorage.ftm.exception.ServiceException;
import oracle.cloudstorage.ftm.exception.UnsupportedSSEPolicy;
import oracle.cloudstorage.ftm.model.CloudContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads a local file either as one object with a single PUT or, when UploadSegmentUtil reports
 * it as segmented, as parallel segments in a segments container followed by an SLO manifest PUT
 * into the target container.
 */
public class UploadFile {
  static final Logger logger = LoggerFactory.getLogger(UploadFile.class);
  /**
   * Sentinel returned by createSegmentInputStream once no bytes are left to cut into another
   * segment.
   */
  public static final int RC_FILE_READ_COMPLETE = -100;

  public static void upload(FileTransferManager fileTransferManager, UploadConfig uploadConfig, ExecutorService threadPool,
      String containerName, String objectName, File file) throws ClientException, ServiceException {
    ISession session = fileTransferManager.getSession();
    FileTransferManagerConfig managerConfig = fileTransferManager.getFileTransferManagerConfig();
    // Work on a clone so the clamped segment size and the chosen segments container written below
    // never leak into the caller's UploadConfig.
    UploadConfig uploadConfigCloned = (UploadConfig) uploadConfig.clone();
    CloudStorageClass storageClass = uploadConfigCloned.getStorageClass();
    // 209715200 bytes is 200 MiB (200 * 1024 * 1024); a configured size of zero or less keeps this
    // default.
    long segmentSize = FtmConfigParams.DEFAULT_SEGMENT_SIZE;
    // default container for this object's segments, i.e. objects_segments
    String segmentsContainer = containerName + FtmConfigParams.DEFAULT_SEGMENT_CONTAINER_POSTFIX;
    if (uploadConfigCloned.getSegmentSize() > 0) {
      // Larger sizes are clamped to 5368709120 bytes (5 GiB), and the clamped value is stored in the
      // clone so later steps see it too.
      if (uploadConfigCloned.getSegmentSize() > 5368709120L) {
        segmentSize = 5368709120L;
        uploadConfigCloned.setSegmentSize(segmentSize);
      } else
        segmentSize = uploadConfigCloned.getSegmentSize();
    }

    // A null or empty setting keeps the default name, e.g. "photos" gives "photos_segments".
    if (uploadConfigCloned.getSegmentsContainer() != null && !uploadConfigCloned.getSegmentsContainer().isEmpty()) {
      segmentsContainer = uploadConfigCloned.getSegmentsContainer();
    }
    uploadConfigCloned.setSegmentsContainer(segmentsContainer);
    boolean sgementsContainerValidationDone = false;
    boolean sloOverwrite = false;

    try {
      IGetObjectReply getObjectReply = null;
      try {
        // An existing object, or an archived one that would first need a restore, is only replaced
        // when overwrite is set; sloOverwrite records that it exists.
        getObjectReply = session.get().retry(new DefaultRetryStrategy(managerConfig)).container(RestApiUtils.uriEncode(containerName))
            .object(RestApiUtils.uriEncode(objectName)).send();

        // Check if Object already exist.
        if (getObjectReply.isSuccessful()) {
          if (!uploadConfigCloned.isOverwrite())
            throw new ObjectExists(file.getName(), containerName);
          sloOverwrite = true;
        } else if (getObjectReply.getMessage().contains("you must first restore it")) {
          // the object exists but is archived
          if (!uploadConfigCloned.isOverwrite())
            throw new ObjectExists(file.getName(), containerName);

          sloOverwrite = true;
        }
      } finally {
        // Closed on every path, including when ObjectExists is thrown.
        if (getObjectReply != null) {
          getObjectReply.close();
        }
      }
    } catch (RetryException | InterruptedException e) {
      RestApiUtils.processRESTApiExecException(e);
    } catch (IOException e1) {
      logger.error("Failed to verify if object exists: Exception: " + e1.getMessage());
      throw new ClientException("Failed to verify if object exists. " + e1.getMessage(), e1);
    }

    // try-with-resources closes the segment source on every exit; any IOException from this block,
    // including from close, becomes a ClientException.
    try (UploadSegmentUtil uploadSegmentUtil = new UploadSegmentUtil(file, segmentSize)) {
      logger.info("Uploading file : " + file.getName() + " as " + containerName + "/" + objectName + " ...");

      // This time is part of the segment names; it is replaced below if an earlier attempt is
      // resumed.
      long timestamp = System.currentTimeMillis();
      if (uploadSegmentUtil.isSegmented()) {
        if (!sgementsContainerValidationDone) {
          // The segments container is checked, or created, before the first segment is submitted,
          // so no segment lands in a container with a mismatched storage class or SSE policy.
          verifySegmentsContainer(managerConfig, session, segmentsContainer, storageClass, containerName);
          sgementsContainerValidationDone = true;
        }
        LinkedList<Future<Boolean>> futures = new LinkedList<Future<Boolean>>();

        String segmentPrefix = UploadSegmentUtil.getSegmentPrefix(objectName, timestamp);

        // try to retrieve the manifest from a previous attempted upload of the same file
        SLOTransferManifest transferManifest = SLOTransferManifest.getSLOTransferManifest(file, objectName, containerName,
            uploadConfigCloned, timestamp, segmentPrefix);
        uploadSegmentUtil.setTransferManifest(transferManifest);

        // A manifest older than now comes from an earlier attempt, e.g. manifest time 1000 and now
        // 5000 means resume with 1000, so segment names match the segments already uploaded.
        boolean isResume = (timestamp > transferManifest.getTimestamp());
        if (isResume) {
          // get the timestamp used in the partial upload
          timestamp = transferManifest.getTimestamp();
          // get the list of partially-uploaded segments so they don't have to be uploaded again
          List<SLOSegmentManifest> preExistingSLOSegmentManifests = RestApiUtils.getPartiallyUploadedSLOSegments(managerConfig,
              session, transferManifest.getSegmentContainerName(), transferManifest.getSegmentPrefix());
          uploadSegmentUtil.setPreExistingSLOSegmentManifests(preExistingSLOSegmentManifests);
        }

        // Returns the next segment index, or RC_FILE_READ_COMPLETE when the file is used up.
        int segIndex = uploadSegmentUtil.createSegmentInputStream();
        while (segIndex != RC_FILE_READ_COMPLETE) {
          // skipMsg is passed by value, so the waiting message appears at most once per wait call.
          boolean skipMsg = false;
          try {
            // Wait for earlier threads to complete if MaxThreadsPerLargeObjUpload would exceed otherwise
            waitForAnyTaskToComplete(futures, uploadConfigCloned.getMaxThreadsPerLargeObjectTransfer(), uploadSegmentUtil, skipMsg);

            logger.trace("Uploading segment " + segIndex + "...");

            // Every segment gets the same timestamp, which must also be the one used for the SLO
            // manifest.
            Future<Boolean> f = threadPool.submit(
                new UploadSegment(managerConfig, session, uploadSegmentUtil, file, segIndex, segmentsContainer, objectName, timestamp));
            futures.add(f);
            segIndex = uploadSegmentUtil.createSegmentInputStream();
            logger.trace("Created next segment with index " + segIndex + " for file " + file.getAbsolutePath() + " and resource "
                + segmentsContainer + "/" + objectName);
          } catch (ClientException clientError) {
            logger.error(clientError.getMessage());
            // Outstanding segment uploads are cancelled before the error leaves this method.
            cancelFutures(futures);
            throw clientError;
          } catch (InterruptedException | ExecutionException taskError) {
            logger.error(taskError.getMessage());
            cancelFutures(futures);
            throw new ClientException(taskError.getMessage(), taskError);
          }
        }
        try {
          // Waits for every segment; a false result cancels the ones still running and ends the
          // upload, and the finally block cancels again on every exit path.
          for (Future<Boolean> future : futures) {
            if (!future.get()) {
              logger.error("One of the segment upload failed! Exiting...");
              // one of the segment upload is not successful. terminate the upload.
              cancelFutures(futures);
              throw new ClientException("One of the segment uploads of " + file.getName() + " failed.");
            }
          }
        } catch (ClientException clientError) {
          throw clientError;
        } catch (InterruptedException | ExecutionException taskError) {
          logger.error(taskError.getMessage());
          throw new ClientException(taskError);
        } finally {
          cancelFutures(futures);
        }

        String copyName = objectName + "_ftm_delete_";
        // The backup copy is only made when replacing an existing object with the Standard storage
        // class; a failed copy only logs a warning.
        if (sloOverwrite && storageClass.equals(CloudStorageClass.Standard)) {
          // Make temp copy of existing object
          try {
            RestApiUtils.copySlo(managerConfig, session, containerName, objectName, copyName);
          } catch (Exception e1) {
            // the overwrite proceeds even without the backup copy
            logger.warn("Failed to copy existing object " + objectName + " before overwriting it. " + e1.getMessage());
          }
        }

        // Built with the same timestamp and segments container the segments were uploaded under.
        JsonArray jsonArray = uploadSegmentUtil.getSloManifest(objectName, segmentsContainer, timestamp);
        logger.trace("jsonArray for SLO upload: " + jsonArray.toString());
        try {
          // The local transfer manifest is deleted only after the SLO manifest PUT succeeds, so a
          // failed attempt can still be resumed.
          RestApiUtils.doSloManifestPut(managerConfig, session, containerName, objectName, jsonArray);

          // clean up the manifest file that was used to store information about this SLO upload.. 
          transferManifest.deleteManifestFile();

          if (sloOverwrite && storageClass.equals(CloudStorageClass.Standard)) {
            // clean up/delete the old copy
            try {
              // The backup is removed only after the new manifest is written; a failed delete only
              // logs a warning.
              RestApiUtils.doMultipartDelete(managerConfig, session, containerName, copyName);
            } catch (Exception e1) {
              logger.warn("Failed to delete existing object. " + e1.getMessage());
            }
          }
        } catch (Exception e) {
          logger.warn("Failed to upload manifest file for  " + file.getName() + ".");
          throw e;
        }
        logger.info("Uploaded completed successfully for a file " + file.getName() + " as a SLO " + containerName + "/" + objectName);
      } else {
        // Small files are sent with a single PUT on the calling thread.
        new UploadFullObject(managerConfig, session, uploadConfigCloned, file, containerName, objectName, uploadSegmentUtil).run();
      }
    } catch (IOException e) {
      logger.error("Failed to close input file for  " + file.getName() + "." + e.getMessage());
      throw new ClientException("Failed to close input file for  " + file.getName() + "." + e.getMessage(), e);
    }
  }

  /**
   * Blocks while the number of in-flight segments equals the limit, polling every 100 ms and
   * freeing one slot per pass. This relies on the list growing by one per call, so its size
   * reaches the limit exactly. An ExecutionException from a finished segment, or a ClientException
   * for one that returned false, propagates to the caller.
   */
  private static void waitForAnyTaskToComplete(LinkedList<Future<Boolean>> futures, int maxThreadsAllowed, UploadSegmentUtil uploadSegmentUtil,
      boolean skipMsg) throws InterruptedException, ExecutionException {
    // Wait for any thread to complete if we have max threads allowed per file upload in use
    while (futures.size() == maxThreadsAllowed) {
      if (!skipMsg) {
        logger.info("Waiting for current threads to complete...");
        skipMsg = true;
      }
      Thread.sleep(100);
      for (Future<Boolean> future : futures) {
        if (future.isDone()) {
          if (!future.get()) {
            cancelFutures(futures);
            throw new ClientException("One of the segment uploads failed.");
          }
          // Removing during the for-each is only allowed because the loop breaks right after.
          futures.remove(future);
          break;
        }
      }
    }
  }

  // Cancel outstanding segment upload threads
  private static void cancelFutures(LinkedList<Future<Boolean>> futures) {
    // cancel(true) interrupts segments still running; finished ones are left as they are.
    for (Future<Boolean> future : futures) {
      if (!future.isDone())
        future.cancel(true);
    }
  }

  public static void verifyMetaChecksum(FileTransferManagerConfig managerConfig, ISession session, String expectedChecksum, String containerName,
      String objectName) {
    Map<String, String> objHeaders = RestApiUtils.getObjectHeaders(managerConfig, session, containerName, objectName);
    // The Etag header is compared with its surrounding quotes trimmed.
    String reportedChecksum = StringUtils.trimQuotes(objHeaders.get("Etag"));
    if (!expectedChecksum.equals(reportedChecksum)) {
      throw new Md5ChecksumFailed(containerName, objectName);
    }
  }

  /**
   * A missing X-Storage-Class header counts as Standard, and Archive is matched
   * case-insensitively. A 404 creates the container without encryption. Any other failed status
   * becomes a ServiceException.
   */
  public static void verifyContainer(FileTransferManagerConfig managerConfig, ISession session, String containerName, CloudStorageClass storageClass)
      throws ClientException, ServiceException {
    IHeadContainerReply headContainerReply = null;
    try {

      headContainerReply = session.head().retry(new DefaultRetryStrategy(managerConfig)).container(RestApiUtils.uriEncode(containerName)).send();
      if (headContainerReply.isSuccessful()) {
        String headerValue = headContainerReply.getHeader("X-Storage-Class");
        CloudStorageClass currentStorageClass = CloudStorageClass.Standard;
        if (headerValue != null && headerValue.equalsIgnoreCase(CloudStorageClass.Archive.toString()))
          currentStorageClass = CloudStorageClass.Archive;

        if (!currentStorageClass.equals(storageClass)) {
          logger.error("container [" + containerName + "] is not compatible with specified Storage Class: " + storageClass.toString());
          throw new ContainerStorageClassValidationFailed(containerName);
        }
      } else { // if((container validation failed)
        if (headContainerReply.getStatus().getStatusCode() != Status.NOT_FOUND.getStatusCode()) {
          logger.error("Failed to verify if container [" + containerName + "] exists. " + headContainerReply.getStatus().getStatusCode() + " reason:"
              + headContainerReply.getStatus().getReasonPhrase());
          throw new ServiceException(headContainerReply.getStatus().getStatusCode(), null, headContainerReply.getMessage());
        } else {
          // create if not found
          RestApiUtils.putContainer(managerConfig, session, containerName, storageClass, false);
        }
      }
    } catch (RetryException | InterruptedException e) {
      RestApiUtils.processRESTApiExecException(e);
    }
  }

  public static void verifySegmentsContainer(FileTransferManagerConfig managerConfig, ISession session, String segmentsContainerName,
      CloudStorageClass storageClass, String containerName) throws ClientException, ServiceException {
    // The segments container must have the same SSE policy as the object container;
    // obtain object container sse policy info up front, so it can be validated against that of segments' container.
    CloudContainer objectContainer = RestApiUtils.getContainer(managerConfig, session, containerName);
    // if there's no SSE policy specified, it will be treated as 'NONE'.
    String objectContainerSSEPolicy = (objectContainer.getServerSideEncryptionPolicy() == null) ? "NONE"
        : objectContainer.getServerSideEncryptionPolicy();

    try {
      CloudContainer segmentsContainer = RestApiUtils.getContainer(managerConfig, session, segmentsContainerName);
      // If the container doesn't exist an exception will be thrown, which is caught below. The code will create the container.

      // if it exists, validate the storageclass
      CloudStorageClass currentStorageClass = CloudStorageClass.valueOf(segmentsContainer.getStorageClass());
      if (!currentStorageClass.equals(storageClass)) {
        logger.error("container [" + segmentsContainerName + "] is not compatible with specified Storage Class: " + storageClass.toString());
        throw new ContainerStorageClassValidationFailed(segmentsContainerName);
      }

      String segmentsContainerSSEPolicy = (segmentsContainer.getServerSideEncryptionPolicy() == null) ? "NONE"
          : segmentsContainer.getServerSideEncryptionPolicy();
      // compare the sse policies for the object container and the child segments container. if they are the same, uploads can proceed,else
      // exit with error
      if (!segmentsContainerSSEPolicy.equals(objectContainerSSEPolicy)) {
        logger.error(
            new StringBuilder().append("The object's container ").append(containerName).append("[SSE policy: ").append(objectContainerSSEPolicy)
                .append("] ").append(" and the segments' container ").append(segmentsContainerName).append("[SSE policy: ")
                .append(segmentsContainerSSEPolicy).append("] ").append(" have different SSE policies.").toString());
        throw new ContainerSSEPolicyMismatch();
      }

    } catch (ServiceException se) {
      // Only a 404 for the segments container leads to creating it; every other service error is
      // rethrown.
      if (se.getHttpStatusCode() == Status.NOT_FOUND.getStatusCode()) {
        // create the segments container, matching the SSE policy on the object container
        if (objectContainerSSEPolicy.equals("NONE"))
          RestApiUtils.putContainer(managerConfig, session, segmentsContainerName, storageClass, false);
        else if (objectContainerSSEPolicy.equals("BASE_ENCRYPTION"))
          RestApiUtils.putContainer(managerConfig, session, segmentsContainerName, storageClass, true);
        else {
          // only "NONE" and "BASE_ENCRYPTION" are handled; any other policy stops the upload.
          logger.error("Unsupported object container's SSE policy [" + objectContainerSSEPolicy + "]. Cannot create segments container "
              + segmentsContainerName + ".");
          throw new UnsupportedSSEPolicy();
        }
      } else {
        logger.error(
            "Failed to verify if container [" + segmentsContainerName + "] exists. " + se.getHttpStatusCode() + " reason:" + se.getMessage());
        throw se;
      }
    }
  }
}
