package oracle.cloudstorage.ftm.exception;

/**
 * A segment size outside the sizes allowed.
 */
public class InvalidSegmentSize extends ClientException {

    private static final long serialVersionUID = 1L;

    public InvalidSegmentSize(String minimum, String maximum) {
        super("Invalid segment size. It must be between " + minimum + " and " + maximum + ".");
    }
}
