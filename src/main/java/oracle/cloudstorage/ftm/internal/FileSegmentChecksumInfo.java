package oracle.cloudstorage.ftm.internal;

/**
 * Checksum and data size information of a file segment
 *
 *
 */
public class FileSegmentChecksumInfo {
    /**
     * Checksum, MD5
     */
    private String checksum;

    /**
     * Size of the current segment
     */
    private long segmentSize;

    /**
     * Plain holder of a segment's MD5 string and byte size; neither value is checked, so callers
     * keep them consistent.
     */
    public FileSegmentChecksumInfo(String checksum, long segmentSize) {
        super();
        this.checksum = checksum;
        this.segmentSize = segmentSize;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public long getSegmentSize() {
        return segmentSize;
    }

    public void setSegmentSize(long segmentSize) {
        this.segmentSize = segmentSize;
    }

}
