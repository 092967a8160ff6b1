/*
 * Session that sends requests through FtmStandardSender. The config constructor also copies the
 * connect and read timeouts and sets a 64 KB chunk size.
 */
package oracle.cloudstorage.ftm.internal;

import oracle.cloudstorage.api.session.Session;
import oracle.cloudstorage.ftm.FileTransferManagerConfig;

/**
 * FtmSession provides SOS session parameters for FTM use
 *
 */
public class FtmSession extends Session
{
	public FtmSession(FileTransferManagerConfig managerConfig) {
		super();
		this.setSender(new FtmStandardSender());
		this.setConnectTimeout(managerConfig.getConnectTimeout());
		this.setReadTimeout(managerConfig.getReadTimeout());
		this.setChunk(FtmConfigParams.CHUNK_SIZE_IN_BYTES);
	}

	/**
	 * Only installs the sender; timeouts and chunk size keep whatever the superclass constructor
	 * sets.
	 */
	public FtmSession(boolean isBuilding) {
		super(isBuilding);
		this.setSender(new FtmStandardSender());
	}
}
