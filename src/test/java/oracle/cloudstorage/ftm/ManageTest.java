/*
 * Runs list, set, describe, delete and restore through ftmcli against the StorageStub server that
 * StandInSupport keeps for the whole class, so each test works in containers with names of its
 * own. It also makes the FileTransferManager calls that ftmcli does not make. Each ftmcli run is
 * judged by its boolean result and by the INFO messages left in console, which is cleared at the
 * start of every run. Objects come from the upload helper or from ftmcli upload.
 */
package oracle.cloudstorage.ftm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.Test;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.exception.ContainerNotFound;
import oracle.cloudstorage.ftm.exception.InvalidContainerName;
import oracle.cloudstorage.ftm.exception.InvalidObjectName;
import oracle.cloudstorage.ftm.exception.ServiceException;
import oracle.cloudstorage.ftm.internal.DefaultRetryStrategy;
import oracle.cloudstorage.ftm.model.DeleteObjectsResult;

/**
 * list, describe, set, delete and restore through ftmcli, and the Java API calls ftmcli does not
 * make.
 */
public class ManageTest extends StandInSupport {

  /**
   * Every object's body is its own name: file("upload", name) rewrites the temporary file called
   * upload with the name as its text before each upload, so an object named obj is 3 bytes long.
   */
  private void upload(String container, String... names) throws Exception {
    FileTransferManager ftm = FileTransferManager.getDefaultFileTransferManager(auth());
    try {
      for (String name : names) {
        ftm.upload(new UploadConfig(), container, name, file("upload", name));
      }
    } finally {
      ftm.shutdown();
    }
  }

  @Test
  public void listTakesPrefixDelimiterMarkersAndLimit() throws Exception {
    upload("listed", "a", "b", "c", "d/e", "d/f");
    assertTrue(ftmcli("list", "listed", "-X", "d/"));
    assertEquals(Arrays.asList("d/e", "d/f"), console);
    // -D / folds every name that has a slash after the prefix into one entry that ends at the
    // slash, so d/e and d/f appear once, as d/.
    assertTrue(ftmcli("list", "listed", "-D", "/"));
    assertEquals(Arrays.asList("a", "b", "c", "d/"), console);
    // -M and -E are exclusive bounds, so only the names after b and before d/f are listed.
    assertTrue(ftmcli("list", "listed", "-M", "b", "-E", "d/f"));
    assertEquals(Arrays.asList("c", "d/e"), console);
    assertTrue(ftmcli("list", "listed", "-L", "2"));
    assertEquals(Arrays.asList("a", "b"), console);
    assertTrue(ftmcli("list", "-X", "liste"));
    assertEquals(Arrays.asList("listed"), console);

    // 10001 is one past the 10000 names the server returns per page (StorageStub.MAX_LIST), and
    // the run must fail with Invalid limit.
    assertFalse(ftmcli("list", "-L", "10001"));
    assertTrue(printed("Invalid limit"));
  }

  @Test
  public void listAllGoesPastAFullPage() throws Exception {
    FileTransferManager ftm = FileTransferManager.getDefaultFileTransferManager(auth());
    try {
      ftm.createContainer("many", CloudStorageClass.Standard);
      ISession session = ftm.getSession();
      // 10005 empty objects, five more than a full page, are put in parallel straight through the
      // session API.
      IntStream.range(0, 10005).parallel().forEach(i -> {
        try {
          // A failed put is rethrown unchecked, because the lambda cannot throw a checked
          // exception, and it fails the test.
          session.put().retry(new DefaultRetryStrategy(ftm.getFileTransferManagerConfig())).container("many")
              .object(String.format("o%05d", i)).data("").send();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
    } finally {
      ftm.shutdown();
    }
    assertTrue(ftmcli("list", "many"));
    // One page holds 10000 names, o00000 to o09999, plus one line naming the next marker, which is
    // the page's last name, o09999.
    assertEquals(10001, console.size());
    assertTrue(printed("specify --marker with the following value to get remaining items: o09999"));

    // --all must keep listing from the marker until all 10005 names are printed in order, with no
    // marker line.
    assertTrue(ftmcli("list", "many", "--all"));
    List<String> expected = new ArrayList<String>();
    IntStream.range(0, 10005).forEach(i -> expected.add(String.format("o%05d", i)));
    assertEquals(expected, console);
  }

  @Test
  public void setChangesWhatDescribePrints() throws Exception {
    upload("described", "obj");
    // -M sets a header (here the content type) and -C adds custom metadata, both written as
    // name:value.
    assertTrue(ftmcli("set", "described", "obj", "-M", "Content-Type:text/plain", "-C", "org:findev"));
    assertTrue(ftmcli("describe", "described", "obj"));
    assertTrue(printed("  Content Type: text/plain"));
    assertTrue(printed("x-object-meta-org: findev"));
    assertTrue(printed("Content Length: 3"));

    // With only a container named, set and describe act on the container; with no names at all,
    // they act on the account.
    assertTrue(ftmcli("set", "described", "-C", "team:blue"));
    assertTrue(ftmcli("describe", "described"));
    assertTrue(printed("x-container-meta-team: blue"));
    assertTrue(printed("         Storage Class: Standard"));

    assertTrue(ftmcli("set", "-C", "dept:ops"));
    assertTrue(ftmcli("describe"));
    assertTrue(printed("x-account-meta-dept: ops"));
    assertTrue(printed("                 Name: Storage-acme"));

    // -C without a colon must fail, and the earlier org metadata must survive that failed run.
    assertFalse(ftmcli("set", "described", "obj", "-C", "novalue"));
    assertTrue(ftmcli("describe", "described", "obj"));
    assertTrue(printed("x-object-meta-org: findev"));
    assertFalse(printed("novalue"));
  }

  @Test
  public void deleteRemovesObjectsAndOnlyForceRemovesAFullContainer() throws Exception {
    upload("doomed", "one", "two");
    assertTrue(ftmcli("delete", "doomed", "one"));
    assertFalse(ftmcli("delete", "doomed", "one"));
    assertTrue(printed("Object not found"));

    // -G 1 splits this 1.5 MiB file into segments stored in sliced_segments.
    assertTrue(ftmcli("upload", "-G", "1", "-N", "big", "sliced", file("big", bytes(1536 * 1024)).getPath()));
    assertTrue(ftmcli("delete", "sliced", "big"));
    // Deleting the large object must remove its segments too, leaving sliced_segments empty.
    assertTrue(ftmcli("list", "sliced_segments"));
    assertEquals(Collections.emptyList(), console);
    assertTrue(ftmcli("delete", "sliced"));

    // doomed still holds two objects, so a plain delete must fail, while -f must empty the
    // container and remove it.
    assertFalse(ftmcli("delete", "doomed"));
    assertTrue(printed("Container is not empty"));
    assertTrue(ftmcli("delete", "-f", "doomed"));
    assertTrue(ftmcli("list", "-X", "doomed"));
    assertEquals(Collections.emptyList(), console);
    assertFalse(ftmcli("delete", "doomed"));
    assertTrue(printed("Container not found"));
  }

  @Test
  public void restoreStartsAJobAndReportsItUntilDone() throws Exception {
    assertTrue(ftmcli("upload", "-a", "arch", "-N", "cold", file("cold", "archived").getPath()));
    assertFalse(ftmcli("restore", "-s", "arch", "cold"));
    assertTrue(ftmcli("restore", "arch", "cold"));
    assertTrue(printed("Restore Status: INPROGRESS"));
    // The server was started with restoreSeconds 2, so after 2.2 seconds the job's end time has
    // passed and it reports SUCCESS at 100%.
    Thread.sleep(2200);
    assertTrue(ftmcli("restore", "-s", "arch", "cold"));
    assertTrue(printed("Restore Status: SUCCESS Restore Percentage: 100%"));

    upload("warm", "obj");
    assertFalse(ftmcli("restore", "warm", "obj"));
    assertTrue(printed("Not an archive container"));
  }

  @Test
  public void apiCallsTheCliDoesNotMake() throws Exception {
    FileTransferManager ftm = FileTransferManager.getDefaultFileTransferManager(auth());
    try {
      assertFalse(ftm.containerExists("api"));
      assertEquals("api", ftm.createContainer("api", CloudStorageClass.Standard).getName());
      assertTrue(ftm.containerExists("api"));
      ftm.upload(new UploadConfig(), "api", "x", file("x", "x"));
      ftm.upload(new UploadConfig(), "api", "y", file("y", "y"));
      assertTrue(ftm.objectExists("api", "x"));

      Map<String, String> custom = new HashMap<String, String>();
      custom.put("color", "red");
      ftm.setObjectMetadata("api", "x", custom, null);
      assertEquals("red", ftm.getObject("api", "x").getObjectMetadata().getCustomMetadata().get("x-object-meta-color"));

      // z was never uploaded, yet the batch must still delete x and y and report z as its first
      // error instead of failing.
      DeleteObjectsResult deleted = ftm.deleteObjects("api", Arrays.asList("x", "y", "z"));
      assertEquals(Arrays.asList("x", "y"), deleted.getObjectsDeleted());
      assertEquals("z", deleted.getDeleteObjectErrors().get(0).getObjectName());
      assertFalse(ftm.objectExists("api", "x"));

      try {
        ftm.deleteObjects("nocontainer", Arrays.asList("x"));
        fail("a missing container fails the whole batch");
      } catch (ContainerNotFound expected) {
      }
      try {
        ftm.createContainer("a/b", CloudStorageClass.Standard);
        fail("slash in a container name");
      } catch (InvalidContainerName expected) {
      }
      try {
        ftm.getObject("api", "/x");
        fail("leading slash in an object name");
      } catch (InvalidObjectName expected) {
      }
      try {
        ftm.getContainer("nocontainer");
        fail("missing container");
      } catch (ServiceException expected) {
        assertEquals(404, expected.getHttpStatusCode());
      }
    } finally {
      // shutdownNow runs in finally; after it, even starting an async upload must throw
      // ClientException with this exact message.
      ftm.shutdownNow();
    }
    try {
      ftm.uploadAsync(new UploadConfig(), "api", "z", file("z", "z"));
      fail("no transfer after shutdownNow");
    } catch (ClientException expected) {
      assertEquals("The File Transfer Manager has been shut down.", expected.getMessage());
    }
  }
}
