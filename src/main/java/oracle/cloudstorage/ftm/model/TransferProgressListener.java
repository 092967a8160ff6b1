/*
 * Callback for TransferProgressEvent; the shared NOOP instance is a listener whose method ignores
 * every event.
 */
package oracle.cloudstorage.ftm.model;

public interface TransferProgressListener {
	
	static final TransferProgressListener NOOP = new NoOpTransferProgressListener();
	

	void progressUpdateReceived(TransferProgressEvent event);

	public static class NoOpTransferProgressListener implements TransferProgressListener {
		@Override
		public void progressUpdateReceived(TransferProgressEvent event) {
		}
	}

}
