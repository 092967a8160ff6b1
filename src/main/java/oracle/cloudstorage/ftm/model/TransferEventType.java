package oracle.cloudstorage.ftm.model;

public enum TransferEventType {
	/**
	 * The only constant without a description. Being first it has ordinal 0, so add new constants
	 * at the end to keep existing ordinals.
	 */
	TRANSFER_PREPARING_EVENT,
	/**
	 * Represents event on start of the multifile transfer.
	 */
	MULTIFILE_TRANSFER_STARTED_EVENT,
	/**
	 * Represents event on completion of a individual file in the multifile
	 * file.
	 */
	TRANSFER_COMPLETED_EVENT,
	/**
	 * Represents event on failure of a individual file in the multifile
	 * transfer.
	 */
	TRANSFER_FAILED_EVENT,
	/**
	 * Represents event on completion of all the files in the multifile
	 * file transfer.
	 */
	MULTIFILE_TRANSFER_COMPLETED_EVENT,
	/**
	 * Represents event on cancellation of transfers.
	 */
	TRANSFER_CANCELLED_EVENT,
	/**
	 * Represents event on skipping transfer of a individual file in multifile
	 * transfer.
	 */
	TRANSFER_SKIPPED_EVENT;
}
