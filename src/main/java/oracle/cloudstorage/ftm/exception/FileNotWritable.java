package oracle.cloudstorage.ftm.exception;

/**
 * The destination file exists and cannot be written.
 */
public class FileNotWritable extends ClientException {

    private static final long serialVersionUID = 1L;

    public FileNotWritable() {
        super("File is not writable.");
    }
}
