package oracle.cloudstorage.ftm.internal;

/**
 * FtmConfigParams provides the File Transfer Mgr related Configuration Params
 *
 */
public class FtmConfigParams {

    public static final String REST_HEADER_API_NAME = "Oracle-FTMAPI";
    public static final String DEFAULT_SEGMENT_CONTAINER_POSTFIX = "_segments";

    /**
     * Used as the session chunk size and as the MD5 read buffer size.
     */
    public static final int CHUNK_SIZE_IN_BYTES = 64 * 1024; // 64 KB

    // Default FTM threads
    public static final int FTM_DEFAULT_MAX_THREADS = 100;
    public static final int FTM_DEFAULT_MAX_THREADS_PER_LARGE_OBJECT_TRANSFER = 10;
    public static final int FTM_DEFAULT_MAX_THREADS_PER_MULTIOBJECT_DELETE = 10;

    // Default SLO segment size in bytes.
    public static final int DEFAULT_SEGMENT_SIZE = 200 * 1024 * 1024;  // 200 MB

    /**
     * The 10L literal makes the product long; in int arithmetic it would overflow.
     */
    public static final long MAX_FILE_SIZE = 10L * 1024 * 1024 * 1024 * 1024;  // 10 TB
    // Maximum number of segments.
    public static final int MAX_SEGMENTS = 2048;

    public static final String FTM_API_HOME_DIR = ".oscs/ftm";
}
