/*
 * Checks uploads made through ftmcli and through FileTransferManager.upload against the
 * StorageStub server. The cases are a single file under various names, a large file split into
 * segments and joined by a manifest, a segmented upload resumed after a stop, lists of files and
 * directory trees, and the storage-class and encryption checks on the target container. Results
 * are read from describe and list output in console, or read back through the session API.
 */
package oracle.cloudstorage.ftm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.ftm.internal.DefaultRetryStrategy;
import oracle.cloudstorage.ftm.internal.SLOTransferManifest;
import oracle.cloudstorage.ftm.internal.UploadSegmentUtil;
import oracle.cloudstorage.ftm.model.ListObjectsRequestConfig;
import oracle.cloudstorage.text.Strings;

public class UploadTest extends StandInSupport {

  private static final int MB = 1024 * 1024;

  @Test
  public void uploadsAFileSkipsAnExistingOneAndTakesAnotherName() throws Exception {
    // "twelve bytes" is 12 characters, so describe must show Content Length: 12 and the text's MD5
    // hex as the ETag.
    File notes = file("notes.txt", "twelve bytes");
    assertTrue(ftmcli("upload", "-N", "notes.txt", "up", notes.getPath()));
    assertTrue(ftmcli("describe", "up", "notes.txt"));
    assertTrue(printed("Content Length: 12"));
    assertTrue(printed("ETag: " + Strings.md5("twelve bytes")));

    // -s skips an object that already exists; the run then reports SKIPPED and returns false.
    assertFalse(ftmcli("upload", "-s", "-N", "notes.txt", "up", notes.getPath()));
    assertTrue(printed("SKIPPED"));

    assertTrue(ftmcli("upload", "-N", "other/name.txt", "up", notes.getPath()));
    assertTrue(ftmcli("upload", "-N", "my notes.txt", "up", file("my notes.txt", "spaced").getPath()));
    assertTrue(ftmcli("list", "up"));
    assertEquals(Arrays.asList("my notes.txt", "notes.txt", "other/name.txt"), console);
  }

  @Test
  public void largeFileIsUploadedAsSegmentsJoinedByAManifest() throws Exception {
    // With -G 1, the 3 MiB + 7 byte file becomes four segments, and seg_segments is the segment
    // container used by default.
    File big = file("big.bin", bytes(3 * MB + 7));
    assertTrue(ftmcli("upload", "-G", "1", "-N", "big.bin", "seg", big.getPath()));
    assertTrue(ftmcli("describe", "seg", "big.bin"));
    assertTrue(printed("SLO: True"));
    assertTrue(printed("Content Length: " + (3 * MB + 7)));
    assertTrue(ftmcli("list", "seg_segments"));
    assertEquals(4, console.size());

    // -C segs names another segment container, which must then hold the four segments.
    assertTrue(ftmcli("upload", "-G", "1", "-T", "2", "-C", "segs", "-N", "big.bin", "seg", big.getPath()));
    assertTrue(ftmcli("list", "segs"));
    assertEquals(4, console.size());
  }

  @Test
  public void stoppedSegmentedUploadResumesWithoutSendingStoredSegmentsAgain() throws Exception {
    // Segments that are no whole number of 64 KiB read chunks.
    int segmentSize = MB + 1000;
    // Three segments of MB + 1000 bytes plus 11 more bytes make four segments, the last only 11
    // bytes long.
    byte[] data = bytes(3 * segmentSize + 11);
    File file = file("resume.bin", data);
    // A time one minute in the past marks the stopped run. The segment prefix comes from the
    // object name and this timestamp, and the first segment's name adds 00000000 to that prefix.
    long timestamp = System.currentTimeMillis() - 60000;
    String firstSegment = UploadSegmentUtil.getSegmentPrefix("resumed.bin", timestamp) + "00000000";
    String firstSegmentTime;
    UploadConfig stopped = new UploadConfig(15, segmentSize, CloudStorageClass.Standard, "res_segments", true);
    FileTransferManager ftm = FileTransferManager.getDefaultFileTransferManager(auth());
    try {
      // What a run stopped after its first segment leaves: the transfer manifest and that segment.
      ftm.createContainer("res", CloudStorageClass.Standard);
      ftm.createContainer("res_segments", CloudStorageClass.Standard);
      // Writes the transfer manifest the stopped run would have left, for the same file, config,
      // timestamp and prefix.
      SLOTransferManifest.getSLOTransferManifest(file, "resumed.bin", "res", stopped, timestamp,
          UploadSegmentUtil.getSegmentPrefix("resumed.bin", timestamp));
      ftm.getSession().put().retry(new DefaultRetryStrategy(ftm.getFileTransferManagerConfig())).container("res_segments")
          .object(firstSegment).data(new ByteArrayInputStream(Arrays.copyOf(data, segmentSize))).send();
      // This segment's x-timestamp is kept to prove later that the segment was not written again.
      firstSegmentTime = ftm.getObject("res_segments", firstSegment).getObjectMetadata().getSystemMetadata().get("x-timestamp");
    } finally {
      ftm.shutdown();
    }

    ftm = FileTransferManager.getDefaultFileTransferManager(auth());
    try {
      // A new manager with the same UploadConfig must complete the upload.
      assertEquals(TransferState.Completed, ftm.upload(stopped, "res", "resumed.bin", file).getState());
      // An unchanged x-timestamp shows that segment 0 was not sent again.
      assertEquals(firstSegmentTime,
          ftm.getObject("res_segments", firstSegment).getObjectMetadata().getSystemMetadata().get("x-timestamp"));
      ListObjectsRequestConfig sameRun = new ListObjectsRequestConfig();
      sameRun.setPrefix(UploadSegmentUtil.getSegmentPrefix("resumed.bin", timestamp));
      // This run's prefix must hold exactly the four segments.
      assertEquals(4, ftm.listObjects("res_segments", sameRun).size());
      ISession session = ftm.getSession();
      try (IGetObjectReply get = session.get().retry(new DefaultRetryStrategy(ftm.getFileTransferManagerConfig()))
          .container("res").object("resumed.bin").send(); InputStream in = get.getData()) {
        // The joined object must read back as the original bytes, which checks both the segment
        // order and the uneven boundaries.
        assertArrayEquals(data, in.readAllBytes());
      }
    } finally {
      ftm.shutdown();
    }
  }

  @Test
  public void uploadsAListOfFilesAndADirectoryTree() throws Exception {
    File a = file("a.txt", "a");
    File b = file("b.txt", "b");
    // A comma-separated list uploads each file under its file name.
    assertTrue(ftmcli("upload", "many", a.getPath() + "," + b.getPath()));
    assertTrue(printed("File(s) succeeded: 2"));

    file("somedir/x.txt", "x");
    file("somedir/sub/y.txt", "y");
    // A directory upload under -N somedir keeps the relative paths below it, sub/ included.
    assertTrue(ftmcli("upload", "-N", "somedir", "many", new File(temp.getRoot(), "somedir").getPath()));
    assertTrue(printed("File(s) succeeded: 2"));
    assertTrue(ftmcli("list", "many"));
    // somedir/sub/y.txt lists before somedir/x.txt because s sorts before x.
    assertEquals(Arrays.asList("a.txt", "b.txt", "somedir/sub/y.txt", "somedir/x.txt"), console);
  }

  @Test
  public void storageClassAndEncryptionOfTheContainerAreChecked() throws Exception {
    String notes = file("notes.txt", "notes").getPath();
    assertTrue(ftmcli("upload", "-a", "-N", "n", "cold", notes));
    assertTrue(ftmcli("describe", "cold"));
    assertTrue(printed("Storage Class: Archive"));

    // -e creates secret with server-side encryption; from then on an upload must match the
    // container's encryption setting, in either direction.
    assertTrue(ftmcli("upload", "-e", "-N", "n", "secret", notes));
    assertTrue(ftmcli("describe", "secret"));
    assertTrue(printed("Server Side Encryption: BASE_ENCRYPTION"));
    assertFalse(ftmcli("upload", "-N", "n", "secret", notes));
    assertTrue(printed("it is configured for encryption"));

    assertTrue(ftmcli("upload", "-N", "n", "open", notes));
    assertFalse(ftmcli("upload", "-e", "-N", "n", "open", notes));
    assertTrue(printed("it is NOT configured for encryption"));

    assertFalse(ftmcli("upload", "open", new File(temp.getRoot(), "nothere.txt").getPath()));
    assertTrue(printed("File/Directory not found"));
  }
}
