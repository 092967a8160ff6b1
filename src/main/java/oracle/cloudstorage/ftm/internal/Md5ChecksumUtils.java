/*
 * Computes MD5 digests as lowercase hex for a string, a whole file, or up to a given number of
 * bytes of an open stream. Every path ends in getChecksum(MessageDigest), which completes the
 * digest and converts it to hex.
 */
package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.cloudstorage.ftm.exception.ClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Md5ChecksumUtils {
    final static Logger logger = LoggerFactory.getLogger(Md5ChecksumUtils.class);
    
    public static String getChecksum(MessageDigest md5) {
        // digest() completes the hash and resets the MessageDigest, so the object cannot be
        // extended with more data afterwards.
        byte[] byteData = md5.digest();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            // Masking with 0xff keeps negative bytes from being sign-extended, so byte -1 becomes
            // "ff" and not "ffffffff".
            String hex = Integer.toHexString(0xff & byteData[i]);
            // Pads single digits, so 0x0a gives "0a"; the 16 digest bytes therefore always yield
            // 32 characters.
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }

        return sb.toString();
    }

    public static String getChecksum(String str) throws ClientException {
        MessageDigest md5;

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            throw new ClientException(nsae);
        }

        // The string is encoded as UTF-8 so that the checksum does not depend on the platform's
        // default charset.
        md5.update(str.getBytes(StandardCharsets.UTF_8));
        return getChecksum(md5);
    }

    public static String getFileCheckSum(File file) throws
                                                    NoSuchAlgorithmException,
                                                    IOException {

        FileInputStream fileInputStream = null;
        String digestHex = null;

        try {
            fileInputStream = new FileInputStream(file);

            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[1024];

            // read all file content
            int byteCount = 0;
            // Reads until end of file and hashes only the byteCount bytes filled by each read,
            // since the last read may be partial.
            while ((byteCount = fileInputStream.read(bytes)) != -1) {
                digest.update(bytes, 0, byteCount);
            }
            digestHex = getChecksum(digest);
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
        return digestHex;
    }


    /**
     * Hashes bytes starting at the stream's current position until streamSize bytes are read or
     * the stream ends. The returned size is the number of bytes actually read, so it is smaller
     * than streamSize if the stream runs out first.
     */
    public static FileSegmentChecksumInfo getFileSegmentChecksum(FileInputStream fis,
                                                                 long streamSize) throws
																										 IOException {
        byte[] bytes = new byte[FtmConfigParams.CHUNK_SIZE_IN_BYTES];
        long segmentInputStreamSize = 0;
        MessageDigest messageDigest = null;
        String md5Digest = "";
        
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            int byteCount = 0;
            do {
                // The min caps the final read at what is still owed: with streamSize 100000 and a
                // 65536-byte buffer, the first read asks for 65536 bytes and the second for at
                // most 34464. The result never exceeds the buffer length, so the int cast holds.
                byteCount = fis.read(bytes, 0, (int) Math.min(bytes.length, streamSize - segmentInputStreamSize));
                if(byteCount > 0) {
                    segmentInputStreamSize += byteCount;
                    messageDigest.update(bytes, 0, byteCount);
                }
                
            }while(segmentInputStreamSize < streamSize && byteCount != -1);
                        
            md5Digest = Md5ChecksumUtils.getChecksum(messageDigest);
            return new FileSegmentChecksumInfo(md5Digest, segmentInputStreamSize);
            
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to compute the MD5 checksum. " + e.getMessage());
            throw new ClientException(e);
        }
    }
}
