/*
 * Downloads one whole object from a container into a local file and checks the bytes against the
 * object's eTag as an MD5 hex string. run() repeats a single attempt. Each attempt reopens the
 * file, sends one get request through the session with a DefaultRetryStrategy built from the
 * manager config, streams the body into both the file and an MD5 digest, and compares the digest
 * with the eTag header. Checksum mismatches and I/O errors start another attempt, while other
 * failures end the loop. Because run() returns nothing, failure is reported by throwing the last
 * ClientException, which must therefore be unchecked.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.queryparam.QueryParam;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.ftm.FileTransferManagerConfig;
import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.exception.Md5ChecksumFailed;
import oracle.cloudstorage.ftm.exception.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auxiliary class that wraps the task of getting a full object.
 *
 *
 */
public class DownloadFullObject implements Runnable {
    static final Logger logger = LoggerFactory.getLogger(DownloadFullObject.class);
    private FileTransferManagerConfig managerConfig;
    private ISession session;
    private File file;
    private String container;
    private String objectName;
    /**
     * When true, the request also carries the multipartManifest query parameter set to get.
     */
    private boolean isMultiPartManifest;

    DownloadFullObject(FileTransferManagerConfig config,
            ISession session,
            File file,
            String container,
            String objName,
            boolean isMultiPartManifest) {
        this.managerConfig = config;
        this.session = session;
        this.file = file;
        this.container = container;
        this.objectName = objName;
        this.isMultiPartManifest = isMultiPartManifest;
    }

    @Override
    public void run() {
        // retryCount counts finished attempts; lastError holds the failure of the latest attempt
        // and is what run() throws once the loop stops.
        int retryCount = 0;
        boolean retry = false;
        ClientException lastError = null;
        do {
            retry = false;
            if (retryCount > 0) {
            logger.info(" file download...retry count: " + retryCount);
            }
            InputStream inputStream = null;
            IGetObjectReply getObjectReply = null;
            // Opening the stream on each attempt truncates the file, so a retry rewrites it from
            // the start instead of appending to a partial download; try-with-resources closes it
            // before the catch and finally blocks run.
            try (OutputStream outStream = new FileOutputStream(file);) {
                if (isMultiPartManifest) {
                    // The cast exposes param() on the builder returned by retry(); container and
                    // object names are URI-encoded in both branches before going into the request.
                    getObjectReply = ((IGetRequestBuilder.ConnectTimeout) session.get().retry(
                            new DefaultRetryStrategy(managerConfig)))
                            .param(QueryParam.multipartManifest.provide("get"))
                            .container(RestApiUtils.uriEncode(container))
                            .object(RestApiUtils.uriEncode(objectName)).send();
                } else {
                    getObjectReply = session.get().retry(
                            new DefaultRetryStrategy(managerConfig))
                            .container(RestApiUtils.uriEncode(container))
                            .object(RestApiUtils.uriEncode(objectName)).send();
                }

                logger.trace(getObjectReply.toString());

                MessageDigest md = MessageDigest.getInstance("MD5");
                if (getObjectReply.isSuccessful()) {
                    inputStream = getObjectReply.getData();
                    int read = 0;
                    final byte[] bytes = new byte[8192];
                    // Each chunk goes to the digest and to the file, so the digest covers exactly
                    // the bytes written.
                    while ((read = inputStream.read(bytes)) != -1) {
                        md.update(bytes, 0, read);
                        outStream.write(bytes, 0, read);
                    }
                    byte[] digest = md.digest();
                    StringBuffer hexString = new StringBuffer();
                    // Hex-encodes the 16-byte digest: masking with 0xFF maps a negative byte into
                    // 0 to 255, and one-digit results get a leading zero, e.g. byte -1 gives ff
                    // and byte 10 gives 0a, so the string is 32 lowercase characters.
                    for (int i = 0; i < digest.length; i++) {
                        String hex = Integer.toHexString(0xFF & digest[i]);
                        if (hex.length() == 1) {
                            hexString.append('0');
                        }
                        hexString.append(hex);
                    }
                    logger.trace("Computed MD5: " + hexString.toString());
                    logger.trace("Header eTag : "
                            + getObjectReply.getHeader(Header.eTag));
                    // Only an exact, case-sensitive match with the eTag header ends the method
                    // normally; the return still runs the finally block, which closes the body
                    // stream and the reply.
                    if (getObjectReply.getHeader(Header.eTag).
                            equals(hexString.toString())) {
                        retry = false;
                        return;
                    } else {
                        logger.warn("MD5 verification failed. Downloaded MD5: "
                                + hexString.toString());
                        retry = true;
                        lastError = new Md5ChecksumFailed(container,
                                objectName);
                    }
                } else {
                    // An unsuccessful reply is not retried; its status code and message are kept
                    // for the final throw.
                    lastError = new ServiceException(
                            getObjectReply.getStatus().getStatusCode(),
                            null, getObjectReply.getMessage());
                    retry = false;
                }
            } catch (IOException ioe) {
                logger.error("Exception caught downloading file: "
                        + objectName + "\n" + ioe.getMessage());
                lastError = new ClientException(ioe.getMessage(), ioe);
                // Any I/O failure, including failing to open the file, starts another attempt.
                retry = true;
            } catch (ClientException ce) {
                // Keeps the ClientException as it is, without setting the retry flag.
                lastError = ce;
            } catch (RetryException | InterruptedException e) {
                logger.error("Exception caught downloading file: "
                        + objectName + "\n" + e.getMessage());
                lastError = RestApiUtils.convertRESTApiExecExceptionToServiceEx(e);
                retry = false;
            } catch (NoSuchAlgorithmException e) {
                logger.error("Exception caught downloading file: "
                        + objectName + "\n" + e.getMessage());
                lastError = new ClientException(e.getMessage(), e);
                retry = false;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (getObjectReply != null) {
                        getObjectReply.close();
                    }
                } catch (IOException e) {
                    logger.warn("IO Exception while downloading file: "
                            + objectName + "\n" + e.getMessage());
                }
            }
            // The cap is checked before the increment, so attempts run with counts 0 to 3: at most
            // four attempts, and the fourth ends the loop even if it asked for a retry.
            if (retryCount >= 3) {
                retry = false;
            }
            retryCount++;
        } while (retry);
        // Reached only when no attempt matched the checksum; every failing path above sets
        // lastError, so this throws the latest attempt's failure.
        throw lastError;
    }
}
