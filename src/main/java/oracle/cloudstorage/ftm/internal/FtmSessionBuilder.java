/*
 * Adds nothing to SessionBuilder: both constructors go straight to the superclass, and the second
 * seeds it with an FtmSession.
 */
package oracle.cloudstorage.ftm.internal;

import oracle.cloudstorage.api.session.SessionBuilder;

/**
 * FtmSessionBuilder provides FTM API specific info
 *
 */
public class FtmSessionBuilder extends SessionBuilder {
	
	public FtmSessionBuilder()
	{
		super();
	}
	
	public FtmSessionBuilder(FtmSession session)
	{
		super(session);
	}
}
