/*
 * An unchecked ClientException with only a fixed message giving the allowed range, without the
 * rejected value.
 */
package oracle.cloudstorage.ftm.exception;

/**
 * A listing limit outside 1 to 10000.
 */
public class InvalidQueryParameterLimit extends ClientException {

    private static final long serialVersionUID = 1L;

    public InvalidQueryParameterLimit() {
        super("Invalid limit. It must be between 1 and 10000.");
    }
}
