package oracle.cloudstorage.ftm.exception;

/**
 * A transfer was asked of a File Transfer Manager that has been shut down.
 */
public class FileTransferMangerShutdown extends ClientException {

    private static final long serialVersionUID = 1L;

    public FileTransferMangerShutdown() {
        super("The File Transfer Manager has been shut down.");
    }
}
