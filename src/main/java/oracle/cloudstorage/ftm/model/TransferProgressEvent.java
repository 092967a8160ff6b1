/*
 * Immutable notice of transfer progress, handed to a TransferProgressListener. It carries the
 * event type, the result of a single transfer, the result of a multi-file transfer, and running
 * counts of total, completed, failed and skipped transfers. All fields are set once in the
 * constructor and only read afterwards, and toString prints every field.
 */
package oracle.cloudstorage.ftm.model;

import oracle.cloudstorage.ftm.MultiFileTransferResult;
import oracle.cloudstorage.ftm.TransferResult;

public class TransferProgressEvent {
	private TransferEventType eventType;
	private TransferResult transferResult;
	private MultiFileTransferResult multiFileTransferResult;
	private int totalTransfers;
	private int completedTransfers;
	private int failedTransfers;
	private int skippedTransfers;

	/**
	 * Stores each argument as given. The counts are not checked against each other, so completed
	 * plus failed plus skipped need not equal the total, and either result may be null.
	 */
	public TransferProgressEvent(TransferEventType eventType, TransferResult transferResult,
			MultiFileTransferResult multiFileTransferResult, int totalTransfers, int completedTransfers,
			int failedTransfers, int skippedTransfers) {
		super();
		this.eventType = eventType;
		this.transferResult = transferResult;
		this.multiFileTransferResult = multiFileTransferResult;
		this.totalTransfers = totalTransfers;
		this.completedTransfers = completedTransfers;
		this.failedTransfers = failedTransfers;
		this.skippedTransfers = skippedTransfers;
	}

	public TransferEventType getEventType() {
		return eventType;
	}

	public TransferResult getTransferResult() {
		return transferResult;
	}

	public MultiFileTransferResult getMultiFileTransferResult() {
		return multiFileTransferResult;
	}

	public int getTotalTransfers() {
		return totalTransfers;
	}

	public int getCompletedTransfers() {
		return completedTransfers;
	}

	public int getFailedTransfers() {
		return failedTransfers;
	}

	public int getSkippedTransfers() {
		return skippedTransfers;
	}

	@Override
	public String toString() {
		return "TransferProgressEvent [eventType=" + eventType + ", transferResult=" + transferResult
				+ ", multiFileTransferResult=" + multiFileTransferResult + ", totalTransfers=" + totalTransfers
				+ ", completedTransfers=" + completedTransfers + ", failedTransfers=" + failedTransfers
				+ ", skippedTransfers=" + skippedTransfers + "]";
	}
}
