package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.ftm.ArchiveRestoreStatus;
import oracle.cloudstorage.ftm.DownloadConfig;
import oracle.cloudstorage.ftm.FileTransferManager;
import oracle.cloudstorage.ftm.FileTransferManagerConfig;
import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.exception.ContainerNotFound;
import oracle.cloudstorage.ftm.exception.ObjectNotFound;
import oracle.cloudstorage.ftm.exception.ServiceException;
import oracle.cloudstorage.ftm.model.ObjectRestoreJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads an object to a local file. A plain object comes with a single GET whose MD5 is
 * checked. A static large object (SLO) or a dynamic large object (DLO) comes as its segments,
 * downloaded in parallel, each checked and written at its own offset into the one file. An object
 * in an archive container is downloaded only once it is restored.
 */
public class DownloadFile {
  static final Logger logger = LoggerFactory.getLogger(DownloadFile.class);
  /**
   * Page size for listing the segments of a DLO.
   */
  private static final int DLO_SEGMENTS_LISTED = 10000;

  public static void download(FileTransferManager fileTransferManager, DownloadConfig downloadConfig, ExecutorService threadPool,
      String containerName, String objectName, File file) throws ClientException, ServiceException {
    ISession session = fileTransferManager.getSession();
    FileTransferManagerConfig managerConfig = fileTransferManager.getFileTransferManagerConfig();

    boolean archive = false;
    try {
      archive = RestApiUtils.isArchiveContainer(managerConfig, session, containerName);
    } catch (ServiceException se) {
      if (se.getHttpStatusCode() == Status.NOT_FOUND.getStatusCode()) {
        throw new ContainerNotFound();
      }
      throw se;
    }
    if (archive) {
      // Throws RestoreInProgressException unless the object is restored.
      verifyRestored(managerConfig, session, downloadConfig, containerName, objectName);
    }

    // With multipart-manifest=get an SLO answers with its manifest's headers, which carry
    // X-Static-Large-Object; a DLO carries X-Object-Manifest either way.
    Map<String, String> headers = null;
    try {
      headers = RestApiUtils.getObjectHeadersWithMultipartManifest(managerConfig, session, containerName, objectName);
    } catch (ServiceException se) {
      if (se.getHttpStatusCode() == Status.NOT_FOUND.getStatusCode()) {
        throw new ObjectNotFound();
      }
      throw se;
    }

    logger.info("Downloading " + containerName + "/" + objectName + " to file : " + file.getAbsolutePath() + " ...");
    String dloManifest = headers.get("x-object-manifest");
    if ("True".equalsIgnoreCase(headers.get("x-static-large-object"))) {
      List<SLOSegmentManifest> segments = null;
      try {
        segments = RestApiUtils.getSLOSegmentManifest(managerConfig, session, containerName, objectName, null);
      } catch (IOException e) {
        logger.error("Failed to get the manifest of " + containerName + "/" + objectName + ". " + e.getMessage());
        throw new ClientException("Failed to get the manifest of " + containerName + "/" + objectName + ". " + e.getMessage(), e);
      }
      verifyUsableSpace(file, SLOSegmentManifest.getSLOSize(segments));
      downloadSegments(fileTransferManager, downloadConfig, threadPool, segments, file);
      logger.info("Downloaded SLO " + containerName + "/" + objectName + " in " + segments.size() + " segments.");
    } else if (dloManifest != null && !dloManifest.isEmpty()) {
      List<SLOSegmentManifest> segments = getDloSegments(managerConfig, session, dloManifest);
      long size = 0;
      for (SLOSegmentManifest segment : segments) {
        size += segment.getBytes();
      }
      verifyUsableSpace(file, size);
      downloadSegments(fileTransferManager, downloadConfig, threadPool, segments, file);
      logger.info("Downloaded DLO " + containerName + "/" + objectName + " in " + segments.size() + " segments.");
    } else {
      verifyUsableSpace(file, RestApiUtils.getObjectSize(headers));
      RestApiUtils.downloadRegularFile(managerConfig, session, containerName, objectName, file, false);
      logger.info("Downloaded " + containerName + "/" + objectName + ".");
    }
  }

  /**
   * Returns when the archived object is restored. Otherwise it throws RestoreInProgressException
   * with the restore's percentage, after starting a restore for an object not yet being restored
   * unless only restored objects are to be downloaded.
   */
  private static void verifyRestored(FileTransferManagerConfig managerConfig, ISession session, DownloadConfig downloadConfig,
      String containerName, String objectName) throws ClientException, ServiceException {
    ObjectRestoreJob restoreJob = RestApiUtils.getObjectRestoreJob(managerConfig, session, containerName, objectName);
    if (restoreJob.getArchiveRestoreStatus() == ArchiveRestoreStatus.RESTORED) {
      return;
    }
    if (!downloadConfig.isDownloadRestoredObjectOnly() && restoreJob.getArchiveRestoreStatus() == ArchiveRestoreStatus.ARCHIVED) {
      logger.info("Starting restore of " + containerName + "/" + objectName + ".");
      restoreJob = RestApiUtils.restoreObject(managerConfig, session, containerName, objectName);
    }
    logger.info("Object " + containerName + "/" + objectName + " is not restored yet. Completed percentage: "
        + restoreJob.getCompletedPercentage());
    throw new RestoreInProgressException(containerName, objectName, restoreJob.getCompletedPercentage());
  }

  /**
   * Lists the segments of a DLO, in name order, with each one's size from its HEAD. The manifest
   * is "container/prefix", percent-encoded as stored; the entries hold the decoded container name.
   */
  private static List<SLOSegmentManifest> getDloSegments(FileTransferManagerConfig managerConfig, ISession session, String manifest)
      throws ServiceException {
    String segmentsContainer = URLDecoder.decode(manifest.substring(0, manifest.indexOf('/')), StandardCharsets.UTF_8);
    List<SLOSegmentManifest> segments = new ArrayList<SLOSegmentManifest>();
    String marker = null;
    List<String> page = null;
    do {
      page = RestApiUtils.listDloSegments(managerConfig, session, manifest, marker, DLO_SEGMENTS_LISTED);
      for (String segmentName : page) {
        Map<String, String> headers = RestApiUtils.getObjectHeaders(managerConfig, session, segmentsContainer, segmentName);
        SLOSegmentManifest segment = new SLOSegmentManifest();
        segment.setName("/" + segmentsContainer + "/" + segmentName);
        segment.setBytes(RestApiUtils.getObjectSize(headers));
        segments.add(segment);
      }
      if (!page.isEmpty()) {
        marker = page.get(page.size() - 1);
      }
      // A full page may be followed by more segments.
    } while (page.size() == DLO_SEGMENTS_LISTED);
    return segments;
  }

  /**
   * The existing directory nearest to the file must have room for the object.
   */
  private static void verifyUsableSpace(File file, long size) throws ClientException {
    File parent = FileUtils.getExistingParent(file.getAbsoluteFile());
    if (parent != null && parent.getUsableSpace() < size) {
      logger.error("Not enough space in " + parent.getAbsolutePath() + " to download " + size + " bytes.");
      throw new ClientException("Not enough space to download " + size + " bytes to " + file.getAbsolutePath() + ".");
    }
  }

  /**
   * Downloads the segments into one file, each at the sum of the sizes before it, with at most
   * maxThreadsPerLargeObjectTransfer segments at once. Every segment's result is checked, and the
   * first failure cancels the segments still running and is thrown.
   */
  private static void downloadSegments(FileTransferManager fileTransferManager, DownloadConfig downloadConfig, ExecutorService threadPool,
      List<SLOSegmentManifest> segments, File file) throws ClientException, ServiceException {
    LinkedList<Future<DownloadSegmentResult>> futures = new LinkedList<Future<DownloadSegmentResult>>();
    FileChannel fc = null;
    try {
      // Truncating drops whatever an existing file held beyond the object's size.
      fc = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
      long offset = 0;
      for (SLOSegmentManifest segment : segments) {
        // Wait for the oldest segment before another one exceeds the thread limit.
        if (futures.size() >= downloadConfig.getMaxThreadsPerLargeObjectTransfer()) {
          checkSegmentResult(futures.removeFirst());
        }
        logger.trace("Downloading segment " + segment.getName() + " to offset " + offset + "...");
        // FileSegmentDownloadTask sends the names as given, so they are encoded here.
        futures.add(threadPool.submit(new FileSegmentDownloadTask(fileTransferManager, RestApiUtils.uriEncode(segment.getObjectName()),
            RestApiUtils.uriEncode(segment.getSegmentContainer()), segment.getBytes(), fc, offset)));
        offset += segment.getBytes();
      }
      while (!futures.isEmpty()) {
        checkSegmentResult(futures.removeFirst());
      }
    } catch (IOException e) {
      logger.error("Failed to write file " + file.getAbsolutePath() + ". " + e.getMessage());
      throw new ClientException("Failed to write file " + file.getAbsolutePath() + ". " + e.getMessage(), e);
    } finally {
      // Only left over after a failure; cancelled before the channel they write to is closed.
      cancelFutures(futures);
      if (fc != null) {
        try {
          fc.close();
        } catch (IOException e) {
          logger.warn("Failed to close file " + file.getAbsolutePath() + ". " + e.getMessage());
        }
      }
    }
  }

  private static void checkSegmentResult(Future<DownloadSegmentResult> future) throws ClientException {
    try {
      DownloadSegmentResult result = future.get();
      if (!result.isDownloadResult()) {
        throw new ClientException("Failed to download segment " + result.getContainer() + "/" + result.getObject() + ".");
      }
    } catch (ExecutionException e) {
      logger.error("Segment download failed. " + e.getMessage());
      if (e.getCause() instanceof ClientException) {
        throw (ClientException) e.getCause();
      }
      throw new ClientException(e.getCause());
    } catch (InterruptedException e) {
      throw new ClientException(e.getMessage(), e);
    }
  }

  // Cancel outstanding segment download threads
  private static void cancelFutures(LinkedList<Future<DownloadSegmentResult>> futures) {
    for (Future<DownloadSegmentResult> future : futures) {
      if (!future.isDone()) {
        future.cancel(true);
      }
    }
  }
}
