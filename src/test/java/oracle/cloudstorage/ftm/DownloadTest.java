/*
 * Checks downloads through the command-line entry point and FileTransferManager: a plain object
 * and a missing one, a segmented upload read back whole, a dynamic large object joined from its
 * parts, a directory prefix rebuilt on disk, an archived object before and after restore, and a
 * batch where one object is missing. Each test uploads its own data first and compares the
 * downloaded bytes with what was sent.
 */
package oracle.cloudstorage.ftm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.ftm.internal.DefaultRetryStrategy;

public class DownloadTest extends StandInSupport {

  /**
   * Reads the whole file into memory, which is fine for the small files these tests write.
   */
  private static byte[] read(File file) throws Exception {
    return Files.readAllBytes(file.toPath());
  }

  @Test
  public void downloadsAnObjectToTheFileGivenAndReportsAMissingOne() throws Exception {
    assertTrue(ftmcli("upload", "-N", "notes.txt", "plain", file("notes.txt", "some notes").getPath()));
    // Nothing in this test creates the out directory, so a successful download must have made the
    // parent directory itself.
    File copy = new File(temp.getRoot(), "out/copy.txt");
    assertTrue(ftmcli("download", "plain", "notes.txt", "-O", copy.getPath()));
    assertEquals("some notes", new String(read(copy)));

    // The object was never uploaded, so the command returns false and prints "Object not found".
    assertFalse(ftmcli("download", "plain", "missing.txt", "-O", new File(temp.getRoot(), "missing.txt").getPath()));
    assertTrue(printed("Object not found"));
  }

  @Test
  public void segmentedObjectDownloadsWhole() throws Exception {
    // Not a whole number of MiB, so a dropped or repeated tail would fail the byte-for-byte
    // comparison.
    byte[] data = bytes(3 * 1024 * 1024 + 5);
    // The object name contains a space, which also has to survive the segmented upload and the
    // download.
    assertTrue(ftmcli("upload", "-G", "1", "-N", "big file.bin", "slo", file("big.bin", data).getPath()));
    File copy = new File(temp.getRoot(), "copy.bin");
    assertTrue(ftmcli("download", "-T", "2", "slo", "big file.bin", "-O", copy.getPath()));
    assertArrayEquals(data, read(copy));
  }

  @Test
  public void dynamicLargeObjectDownloadsAsItsPartsJoined() throws Exception {
    FileTransferManager ftm = FileTransferManager.getDefaultFileTransferManager(auth());
    try {
      ftm.createContainer("dlo", CloudStorageClass.Standard);
      ftm.createContainer("dlo_parts", CloudStorageClass.Standard);
      ISession session = ftm.getSession();
      // Parts are uploaded out of order (2, 1, 3); the expected "part1;part2;part3;" shows the
      // download joins them in name order, not upload order.
      for (String part : new String[] {"2", "1", "3"}) {
        session.put().retry(new DefaultRetryStrategy(ftm.getFileTransferManagerConfig())).container("dlo_parts")
            .object("parts/" + part).data(new ByteArrayInputStream(("part" + part + ";").getBytes())).send();
      }
      // The manifest object has an empty body; its X-Object-Manifest header names the parts'
      // container and prefix.
      session.put().retry(new DefaultRetryStrategy(ftm.getFileTransferManagerConfig()))
          .header(Header.provide("X-Object-Manifest", "dlo_parts/parts/")).container("dlo").object("joined").data("").send();
    } finally {
      // The manager is shut down before the CLI runs, so the download works through its own
      // session.
      ftm.shutdown();
    }
    File copy = new File(temp.getRoot(), "joined");
    assertTrue(ftmcli("download", "dlo", "joined", "-O", copy.getPath()));
    assertEquals("part1;part2;part3;", new String(read(copy)));
  }

  @Test
  public void directoryDownloadRecreatesTheFilesBelowThePrefix() throws Exception {
    // Each file's content is its own object name, so every downloaded file shows which object it
    // came from; other/c.txt lies outside the prefix.
    for (String name : new String[] {"somedir/a.txt", "somedir/sub/b c.txt", "other/c.txt"}) {
      assertTrue(ftmcli("upload", "-N", name, "tree", file("f", name).getPath()));
    }
    File outdir = new File(temp.getRoot(), "outdir");
    assertTrue(ftmcli("download", "--directory", "tree", "somedir/", "-O", outdir.getPath()));
    assertEquals("somedir/a.txt", new String(read(new File(outdir, "a.txt"))));
    assertEquals("somedir/sub/b c.txt", new String(read(new File(outdir, "sub/b c.txt"))));
    // Only a.txt and sub may appear, so the object under other/ must not have been written and the
    // prefix is dropped from the local paths.
    assertEquals(Arrays.asList("a.txt", "sub"), Arrays.asList(outdir.list()).stream().sorted().collect(java.util.stream.Collectors.toList()));
  }

  @Test
  public void archivedObjectDownloadsOnlyOnceRestored() throws Exception {
    assertTrue(ftmcli("upload", "-a", "-N", "cold.txt", "frozen", file("cold.txt", "cold").getPath()));
    File copy = new File(temp.getRoot(), "cold.txt");
    // Uploaded to archive storage, the object cannot be downloaded yet, and the failure message
    // says it is being restored.
    assertFalse(ftmcli("download", "frozen", "cold.txt", "-O", copy.getPath()));
    assertTrue(printed("is being restored"));

    assertTrue(ftmcli("restore", "frozen", "cold.txt"));
    // Gives the restore time to finish before the second download attempt.
    Thread.sleep(2200);
    assertTrue(ftmcli("download", "frozen", "cold.txt", "-O", copy.getPath()));
    assertEquals("cold", new String(read(copy)));
  }

  @Test
  public void downloadMultipleFilesWritesEachObjectToItsFile() throws Exception {
    FileTransferManager ftm = FileTransferManager.getDefaultFileTransferManager(auth());
    try {
      ftm.upload(new UploadConfig(), "multi", "x", file("x", "xx"));
      ftm.upload(new UploadConfig(), "multi", "y", file("y", "yy"));
      File x = new File(temp.getRoot(), "m/x");
      File y = new File(temp.getRoot(), "m/y");
      // The third entry names object z, which was never uploaded, so the batch finishes as
      // PartiallyFailed with two completed results and one failed result for z.
      MultiFileTransferResult result = ftm.downloadMultipleFiles(new DownloadConfig(), "multi",
          Arrays.asList(new FileObjectTransferConfig(x, "x"), new FileObjectTransferConfig(y, "y"),
              new FileObjectTransferConfig(new File(temp.getRoot(), "m/z"), "z")));
      assertEquals(MultiFileTransferState.PartiallyFailed, result.getState());
      assertEquals(2, result.getCompletedTransferResults().size());
      assertEquals("z", result.getFailedTransferResults().get(0).getObjectName());
      assertEquals("xx", new String(read(x)));
      assertEquals("yy", new String(read(y)));
    } finally {
      ftm.shutdown();
    }
  }
}
