/*
 * Exercises the REST layer end to end: authentication failure, continuing to work after a pause on
 * a session from a storage server that takes extra start-up arguments, the retry path from
 * repeated 503s to a ServiceException, query encoding of awkward object names, and a streamed GET
 * checked against the MD5 of what was PUT. Most tests build a FileTransferManager from the
 * inherited auth settings and shut it down in finally so its threads do not outlive the test.
 */
package oracle.cloudstorage.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.retry.DefaultRetry;
import oracle.cloudstorage.api.retry.ExponentialBackoff;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.ftm.CloudStorageClass;
import oracle.cloudstorage.ftm.FileTransferAuth;
import oracle.cloudstorage.ftm.FileTransferManager;
import oracle.cloudstorage.ftm.FileTransferManagerConfig;
import oracle.cloudstorage.ftm.StandInSupport;
import oracle.cloudstorage.ftm.UploadConfig;
import oracle.cloudstorage.ftm.exception.AuthenticationFailure;
import oracle.cloudstorage.ftm.exception.ServiceException;
import oracle.cloudstorage.ftm.internal.DefaultRetryStrategy;
import oracle.cloudstorage.ftm.internal.FtmSession;
import oracle.cloudstorage.ftm.internal.FtmSessionBuilder;
import oracle.cloudstorage.ftm.internal.RestApiUtils;
import oracle.cloudstorage.ftm.model.ListObjectsRequestConfig;
import oracle.cloudstorage.text.Strings;
import storagestub.StorageStub;

public class RestClientTest extends StandInSupport {

  @Test(expected = AuthenticationFailure.class)
  public void wrongPasswordIsAnAuthenticationFailure() {
    // The bad password makes construction itself throw, so no container call is ever reached.
    FileTransferManager.getDefaultFileTransferManager(
        new FileTransferAuth("user1", "wrong".toCharArray(), "Storage", url, "acme"));
  }

  @Test
  public void expiredTokenIsRenewedOnTheFly() throws Exception {
    StorageStub shortTokens = StorageStub.start(0, "Storage-acme:user1", PASSWORD, 2, 1);
    FileTransferManager ftm = FileTransferManager.getDefaultFileTransferManager(
        new FileTransferAuth("Storage-acme:user1", PASSWORD.toCharArray(), "http://127.0.0.1:" + shortTokens.getPort()));
    try {
      ftm.createContainer("renewed", CloudStorageClass.Standard);
      // Waits between the two calls so the listing runs more than two seconds after the session
      // started; the test expects it still to succeed and to see the container made before the
      // pause.
      Thread.sleep(2200);
      assertEquals(Arrays.asList("renewed"), ftm.listContainers());
    } finally {
      ftm.shutdown();
      shortTokens.stop();
    }
  }

  @Test
  public void retriedStatusEndsInRetryExceptionThatBecomesAServiceException() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    // Port 0 lets the system choose a free port, read back on the next line to build the base URL.
    HttpServer unavailable = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String base = "http://127.0.0.1:" + unavailable.getAddress().getPort();
    unavailable.createContext("/", exchange -> {
      // The auth path answers with a token and a storage URL pointing back at this server, so the
      // session authenticates and every later request comes here too.
      if (exchange.getRequestURI().getPath().equals("/auth/v1.0")) {
        exchange.getResponseHeaders().add("X-Auth-Token", "t");
        exchange.getResponseHeaders().add("X-Storage-Url", base + "/v1/acct");
        exchange.sendResponseHeaders(200, -1);
      } else {
        // Only non-auth requests are counted, so the count measures retry attempts alone.
        requests.incrementAndGet();
        exchange.getResponseHeaders().add("X-Trans-Id", "tx1");
        // Every request after auth fails with 503 and carries X-Trans-Id "tx1", which the
        // converted exception should expose as its request id.
        exchange.sendResponseHeaders(503, -1);
      }
      exchange.close();
    });
    unavailable.start();
    try {
      ISession session = new FtmSessionBuilder(new FtmSession(new FileTransferManagerConfig())).session();
      session.auth().url(base).user("acct:u").password("p").send();
      DefaultRetry retry = new DefaultRetry();
      retry.retryOn(Status.SERVICE_UNAVAILABLE);
      retry.setMaxAttempts(3);
      // Millisecond delays keep the three attempts fast.
      retry.setDelayProvider(new ExponentialBackoff(1, TimeUnit.MILLISECONDS, 2, true));
      try {
        session.head().retry(retry).container("c1").send();
        fail("503 is retried and then thrown");
      } catch (RetryException e) {
        // With 503 listed as retryable and three attempts allowed, the HEAD is sent exactly three
        // times before RetryException ends the retrying.
        assertEquals(3, requests.get());
        ServiceException se = RestApiUtils.convertRESTApiExecExceptionToServiceEx(e);
        assertEquals(503, se.getHttpStatusCode());
        assertEquals("tx1", se.getRequestId());
      }
    } finally {
      unavailable.stop(0);
    }
  }

  @Test
  public void encodedQueryValuesArriveIntact() throws Exception {
    FileTransferManager ftm = FileTransferManager.getDefaultFileTransferManager(auth());
    try {
      // Each name holds a character with a special meaning in a query string: space, plus,
      // ampersand, percent or equals.
      for (String name : new String[] {"a b/1", "a+b/2", "a&b/3", "a%b/4", "a=b/5"}) {
        ftm.upload(new UploadConfig(), "query", name, file("f", name));
      }
      for (String name : new String[] {"a b/1", "a+b/2", "a&b/3", "a%b/4", "a=b/5"}) {
        ListObjectsRequestConfig prefix = new ListObjectsRequestConfig();
        // The first four characters, for example "a b/" from "a b/1", form a prefix that matches
        // exactly one of the five names, so a listing holding only that name shows the character
        // reached the server intact.
        prefix.setPrefix(name.substring(0, 4));
        assertEquals(Arrays.asList(name), ftm.listObjects("query", prefix));
      }
    } finally {
      ftm.shutdown();
    }
  }

  @Test
  public void streamedGetMatchesTheMd5OfWhatWasPut() throws Exception {
    FileTransferManager ftm = FileTransferManager.getDefaultFileTransferManager(auth());
    try {
      ftm.createContainer("stream", CloudStorageClass.Standard);
      ISession session = ftm.getSession();
      FileTransferManagerConfig config = ftm.getFileTransferManagerConfig();
      // Three MiB plus 17 bytes, so the read loop below ends on a partial 8192-byte buffer.
      byte[] data = bytes(3 * 1024 * 1024 + 17);
      IPutObjectReply put = session.put().retry(new DefaultRetryStrategy(config)).container("stream").object("blob")
          .data(new ByteArrayInputStream(data)).send();
      ByteArrayOutputStream read = new ByteArrayOutputStream();
      // Both the reply and its data stream are closed by try-with-resources even if an assertion
      // fails.
      try (IGetObjectReply get = session.get().retry(new DefaultRetryStrategy(config)).container("stream").object("blob").send();
          InputStream in = get.getData()) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
          read.write(buffer, 0, n);
        }
        // Hex MD5 of the bytes sent; it must equal both the MD5 the PUT reply reports and the ETag
        // header of the GET.
        String md5 = Strings.toHex(MessageDigest.getInstance("MD5").digest(data));
        assertEquals(md5, put.getMd5(1, TimeUnit.MINUTES));
        assertEquals(md5, get.getHeader("ETag"));
      }
      // Compares the bytes last, after the try block has closed the stream.
      assertArrayEquals(data, read.toByteArray());
    } finally {
      ftm.shutdown();
    }
  }
}
