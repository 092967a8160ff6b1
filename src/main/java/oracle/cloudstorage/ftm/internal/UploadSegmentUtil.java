package oracle.cloudstorage.ftm.internal;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.json.JsonArray;

import oracle.cloudstorage.ftm.exception.ClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cuts a file into segments for a segmented (SLO) upload. It hands out the segments still to be
 * sent one at a time, skips the ones an earlier attempt already left in the segments container,
 * and collects the manifest entry of every finished segment, which UploadSegment threads record
 * concurrently.
 */
public class UploadSegmentUtil implements Closeable {
  static final Logger logger = LoggerFactory.getLogger(UploadSegmentUtil.class);
  /**
   * Width of the zero-padded segment index, so that listings sort the segments in order.
   */
  private static final int SEGMENT_INDEX_WIDTH = 8;

  private final File file;
  private final long segmentSize;
  private final long fileSize;
  private final int segmentCount;
  private int nextSegmentIndex = 0;
  private SLOTransferManifest transferManifest;
  // Segments found in the segments container from an earlier attempt, by segment object name.
  private final Map<String, SLOSegmentManifest> preExistingSegments = new HashMap<String, SLOSegmentManifest>();
  // Streams of the segments handed out and not yet finished, by segment index.
  private final Map<Integer, FileSegmentInputStream> segmentStreams = new HashMap<Integer, FileSegmentInputStream>();
  // Manifest entries of the segments in the segments container, in segment order.
  private final TreeMap<Integer, SLOSegmentManifest> segmentManifests = new TreeMap<Integer, SLOSegmentManifest>();

  /**
   * A file larger than FtmConfigParams.MAX_FILE_SIZE, or one that would need more than
   * FtmConfigParams.MAX_SEGMENTS segments, is refused with a ClientException.
   */
  public UploadSegmentUtil(File file, long segmentSize) throws IOException {
    this.file = file;
    this.segmentSize = segmentSize;
    this.fileSize = file.length();
    if (fileSize > FtmConfigParams.MAX_FILE_SIZE) {
      throw new ClientException("File " + file.getName() + " is larger than the maximum file size of " + FtmConfigParams.MAX_FILE_SIZE
          + " bytes.");
    }
    long count = (fileSize + segmentSize - 1) / segmentSize;
    if (count > FtmConfigParams.MAX_SEGMENTS) {
      throw new ClientException("File " + file.getName() + " would need " + count + " segments of " + segmentSize
          + " bytes, more than the maximum of " + FtmConfigParams.MAX_SEGMENTS + " segments. Use a larger segment size.");
    }
    this.segmentCount = (int) count;
  }

  /**
   * For example "dir/a.bin" and 1500000000000 give "dir/a.bin/1500000000000/".
   */
  public static String getSegmentPrefix(String objectName, long timestamp) {
    return objectName + "/" + timestamp + "/";
  }

  /**
   * The segment object name: the prefix followed by the zero-padded index, e.g.
   * "a.bin/1500000000000/00000003".
   */
  static String getSegmentObjectName(String objectName, long timestamp, int segmentIndex) {
    return getSegmentPrefix(objectName, timestamp) + String.format("%0" + SEGMENT_INDEX_WIDTH + "d", segmentIndex);
  }

  public boolean isSegmented() {
    return fileSize > segmentSize;
  }

  public void setTransferManifest(SLOTransferManifest transferManifest) {
    this.transferManifest = transferManifest;
  }

  public synchronized void setPreExistingSLOSegmentManifests(List<SLOSegmentManifest> preExistingSLOSegmentManifests) {
    preExistingSegments.clear();
    for (SLOSegmentManifest segment : preExistingSLOSegmentManifests) {
      preExistingSegments.put(segment.getObjectName(), segment);
    }
  }

  /**
   * Prepares the stream of the next segment to send and returns its index, or
   * UploadFile.RC_FILE_READ_COMPLETE when none is left. A segment already in the segments
   * container with the size and MD5 of the local range is not sent again; its entry goes straight
   * into the manifest list.
   */
  public synchronized int createSegmentInputStream() throws IOException {
    while (nextSegmentIndex < segmentCount) {
      int segmentIndex = nextSegmentIndex++;
      if (isAlreadyUploaded(segmentIndex)) {
        continue;
      }
      segmentStreams.put(segmentIndex, new FileSegmentInputStream(file, getSegmentOffset(segmentIndex), getSegmentLength(segmentIndex)));
      return segmentIndex;
    }
    return UploadFile.RC_FILE_READ_COMPLETE;
  }

  private boolean isAlreadyUploaded(int segmentIndex) throws IOException {
    if (transferManifest == null || preExistingSegments.isEmpty()) {
      return false;
    }
    String segmentObjectName = getSegmentObjectName(transferManifest.getObjectName(), transferManifest.getTimestamp(), segmentIndex);
    SLOSegmentManifest segment = preExistingSegments.get(segmentObjectName);
    if (segment == null || segment.getBytes() != getSegmentLength(segmentIndex)) {
      return false;
    }
    String hash = StringUtils.trimQuotes(segment.getHash());
    if (hash == null || !hash.equals(getSegmentChecksum(segmentIndex))) {
      logger.debug("Segment " + segmentObjectName + " differs from the local file and is uploaded again.");
      return false;
    }
    logger.debug("Segment " + segmentObjectName + " was uploaded before and is skipped.");
    segment.setHash(hash);
    segmentManifests.put(segmentIndex, segment);
    return true;
  }

  long getSegmentOffset(int segmentIndex) {
    return segmentIndex * segmentSize;
  }

  long getSegmentLength(int segmentIndex) {
    return Math.min(segmentSize, fileSize - getSegmentOffset(segmentIndex));
  }

  /**
   * MD5 of the segment's range of the local file.
   */
  String getSegmentChecksum(int segmentIndex) throws IOException {
    try (FileInputStream fis = new FileInputStream(file)) {
      fis.getChannel().position(getSegmentOffset(segmentIndex));
      return Md5ChecksumUtils.getFileSegmentChecksum(fis, getSegmentLength(segmentIndex)).getChecksum();
    }
  }

  synchronized FileSegmentInputStream getSegmentInputStream(int segmentIndex) {
    return segmentStreams.get(segmentIndex);
  }

  /**
   * Closes the segment's stream and forgets it.
   */
  synchronized void releaseSegmentInputStream(int segmentIndex) throws IOException {
    FileSegmentInputStream stream = segmentStreams.remove(segmentIndex);
    if (stream != null) {
      stream.close();
    }
  }

  /**
   * Records the manifest entry of a segment that was uploaded and checked.
   */
  synchronized void addSegmentManifest(int segmentIndex, SLOSegmentManifest segmentManifest) {
    segmentManifests.put(segmentIndex, segmentManifest);
  }

  /**
   * The SLO manifest body, in segment order. Every segment must have been recorded under the name
   * given by objectName, segmentsContainer and timestamp, else a ClientException is thrown.
   */
  public synchronized JsonArray getSloManifest(String objectName, String segmentsContainer, long timestamp) {
    List<SLOSegmentManifest> segments = new ArrayList<SLOSegmentManifest>(segmentCount);
    for (int i = 0; i < segmentCount; i++) {
      SLOSegmentManifest segment = segmentManifests.get(i);
      String name = "/" + segmentsContainer + "/" + getSegmentObjectName(objectName, timestamp, i);
      if (segment == null || !name.equals(segment.getName())) {
        throw new ClientException("Segment " + name + " of file " + file.getName() + " was not uploaded.");
      }
      segments.add(segment);
    }
    return SLOSegmentManifest.getSLOSegmentManifestForUpload(segments);
  }

  /**
   * Closes the streams of segments not finished and drops the collected entries.
   */
  @Override
  public synchronized void close() throws IOException {
    IOException error = null;
    for (FileSegmentInputStream stream : segmentStreams.values()) {
      try {
        stream.close();
      } catch (IOException e) {
        error = e;
      }
    }
    segmentStreams.clear();
    preExistingSegments.clear();
    segmentManifests.clear();
    if (error != null) {
      throw error;
    }
  }
}
