/*
 * Downloads one segment object from a segments container and writes it into a FileChannel at a
 * given offset, so that several tasks can fill different regions of one local file. call() sends a
 * chunked get through the session with a DefaultRetryStrategy. It copies the body into a
 * FileSegmentOutputStream built from the offset and segment size, feeds the same bytes to an MD5
 * digest, and compares the digest with the eTag header. A match returns a DownloadSegmentResult
 * marked successful. Mismatches and I/O errors retry, with at most four attempts, and any other
 * outcome ends by throwing the last ClientException.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.cloudstorage.ftm.FileTransferManager;
import oracle.cloudstorage.ftm.FileTransferManagerConfig;
import oracle.cloudstorage.ftm.exception.ClientException;
import oracle.cloudstorage.ftm.exception.Md5ChecksumFailed;
import oracle.cloudstorage.ftm.exception.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download task for one segment of an object stored as segments.
 * Each instance takes a defined segment and downloads it to a defined offset.
 *
 *
 */
public class FileSegmentDownloadTask implements Callable<DownloadSegmentResult> {

    static final Logger logger = 
            LoggerFactory.getLogger(FileSegmentDownloadTask.class);
    
    private FileTransferManagerConfig managerConfig;
    
    private String segmentsContainer = "";
    private String object = null;
    private ISession session = null;
    /**
     * Each attempt hands this channel to a new FileSegmentOutputStream together with fileOffset
     * and segmentSize.
     */
    private FileChannel fc = null;
    private long fileOffset;
    private long segmentSize;

    FileSegmentDownloadTask(FileTransferManager fileTransferManager, String object,
            String segmentsContainer, long segmentSize, FileChannel fc,
            long fileOffset) {
        // Config and session come from the manager at construction, so the task sends its requests
        // through the manager's session.
        this.managerConfig = fileTransferManager.getFileTransferManagerConfig();
        this.session = fileTransferManager.getSession();
        this.object = object;
        this.segmentsContainer = segmentsContainer;
        this.fc = fc;
        this.fileOffset = fileOffset;
        this.segmentSize = segmentSize;
    }

    @Override
    public DownloadSegmentResult call() {
        // Built with the two-argument constructor, so the result stays marked unsuccessful unless
        // the checksum matches.
        DownloadSegmentResult ret = new DownloadSegmentResult(segmentsContainer, object);
        int retryCount = 0;
        boolean retry = false;
        ClientException lastError = null;
        IGetObjectReply getObjectReply = null;
        do {
            retry = false;
            if (retryCount > 0) {
                logger.info("Retrying segment [" + object + "] download...retry count: " + retryCount);
            }
            InputStream inStream = null;
            // The stream is recreated on each attempt with the same offset and size, so a retry
            // writes the segment over the same region again.
            try (FileSegmentOutputStream os = new FileSegmentOutputStream(fc,
                    fileOffset, segmentSize);) {
                MessageDigest md = MessageDigest.getInstance("MD5");

                // use chunked get
                getObjectReply = session.get()
                        .retry(new DefaultRetryStrategy(managerConfig))
                        .chunk(FtmConfigParams.CHUNK_SIZE_IN_BYTES)
                        .container(segmentsContainer)
                        .object(object).send();

                logger.trace(getObjectReply.toString());
                inStream = getObjectReply.getData();
                if (getObjectReply.isSuccessful()) {

                    int read = 0;
                    // The read buffer is the same size as the chunk size requested from the
                    // service.
                    final byte[] bytes = new byte[FtmConfigParams.CHUNK_SIZE_IN_BYTES];
                    while ((read = inStream.read(bytes)) != -1) {
                        os.write(bytes, 0, read);
                        md.update(bytes, 0, read);
                    }
                    
                    String computedMd5 = Md5ChecksumUtils.getChecksum(md);
                    String headerEtag = getObjectReply.getHeader(Header.eTag);
                    logger.trace("Segment Computed MD5: " + computedMd5 + " Segment Header eTag : "
                                + headerEtag);
                    // The eTag is stored before the comparison, but the result is returned only
                    // when it matches.
                    ret.setETag(headerEtag);
                    // Success needs an exact string match between the eTag header and the value
                    // Md5ChecksumUtils.getChecksum produces from the digest.
                    if (headerEtag.equals(computedMd5)) {
                        ret.setDownloadResult(true);
                        inStream.close();
                        logger.info("Segment [ " + object + " ] downloaded successfully!");
                        logger.trace("Segment [ " + object + " ] downloaded to file with offset "
                                + os.getFileChannelOffset() + ", size:" + os.getStreamSize());
                        // Returning here still runs the finally block, which closes the body
                        // stream and the reply.
                        return ret;
                    } else {
                        logger.warn("MD5 verification failed. Segment Computed MD5: " + computedMd5
                                + ", Segment Header eTag : " + headerEtag);
                        retry = true;
                        lastError = new Md5ChecksumFailed(segmentsContainer, object);
                    }
                } else {
                    // An unsuccessful reply is final; its status code and message become the error
                    // thrown after the loop.
                    lastError = new ServiceException(
                            getObjectReply.getStatus().getStatusCode(), null,
                            getObjectReply.getMessage());
                    retry = false;

                }
            } catch (IOException ioe) {
                logger.error("Failure downloading file: " + object + "\n"
                        + ioe.getMessage());
                // I/O failures while reading or writing start another attempt.
                retry = true;
                lastError = new ClientException(ioe.getMessage(), ioe);
            } catch (ClientException ce) {
                logger.error("Failure downloading file: " + object + "\n"
                        + ce.getMessage());
                lastError = ce;
            } catch (RetryException e) {
                // A RetryException from the request is converted to a ServiceException and is not
                // retried.
                lastError = RestApiUtils.convertRESTApiExecExceptionToServiceEx(e);
            } catch (NoSuchAlgorithmException | InterruptedException otherEx) {
                logger.error("Failure downloading file: " + object + "\n"
                        + otherEx.getMessage());
                lastError = new ClientException(otherEx.getMessage(), otherEx);
                retry = false;
            } finally {
                try {
                    if(inStream != null) {
                        inStream.close();
                    }
                    if(getObjectReply != null) {
                        getObjectReply.close();
                    }
                } catch (IOException e) {
                    logger.trace(
                            "Failed to close  input stream or  IGetObjectReply for "
                                    + this.object + "\n" + e.getMessage());
                }
            }
            // The cap is checked before the increment, so attempts run with counts 0 to 3, four at
            // most.
            if (retryCount >= 3) {
                retry = false;
            }
            retryCount++;

        } while (retry);
        // Reached only when no attempt returned a matching segment; lastError is set on every
        // failing path above.
        throw lastError;
    }

    
}
