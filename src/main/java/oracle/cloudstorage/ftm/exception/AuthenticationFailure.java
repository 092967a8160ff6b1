/*
 * An unchecked ClientException whose fixed message names the sign-in settings to check; it carries
 * no cause.
 */
package oracle.cloudstorage.ftm.exception;

/**
 * The service refused the sign-in (HTTP 401).
 */
public class AuthenticationFailure extends ClientException {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailure() {
        super("Authentication failed. Verify the user, password, service, identity domain and auth URL.");
    }
}
