package oracle.cloudstorage.api.auth;

import java.util.Arrays;
import java.util.List;

import oracle.cloudstorage.api.http.Status;

/**
 * Keep-alive of a session: a reply with one of these statuses makes the session sign in again
 * and send the request once more.
 */
public class ReAuthOnResponseStatus {

	private final List<Status> statuses;

	public ReAuthOnResponseStatus(Status... statuses) {
		this.statuses = Arrays.asList(statuses);
	}

	public boolean isReAuthRequired(Status status) {
		return statuses.contains(status);
	}
}
