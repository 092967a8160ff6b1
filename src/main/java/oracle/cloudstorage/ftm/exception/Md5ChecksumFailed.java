package oracle.cloudstorage.ftm.exception;

/**
 * The MD5 of the data transferred differs from the one the service reported.
 */
public class Md5ChecksumFailed extends ClientException {

    private static final long serialVersionUID = 1L;

    public Md5ChecksumFailed(String containerName, String objectName) {
        super("MD5 checksum verification failed for " + containerName + "/" + objectName + ".");
    }
}
