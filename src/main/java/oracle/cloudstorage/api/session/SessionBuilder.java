package oracle.cloudstorage.api.session;

import oracle.cloudstorage.api.ISession;

/**
 * Gives a session: the one it was made with, or a new one.
 */
public class SessionBuilder {

	private final Session session;

	public SessionBuilder() {
		this(new Session(true));
	}

	public SessionBuilder(Session session) {
		this.session = session;
	}

	public ISession session() {
		return session;
	}
}
