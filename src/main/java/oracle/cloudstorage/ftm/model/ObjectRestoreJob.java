/*
 * Mutable record of one object's restore job: the object and container it belongs to, the job id,
 * two status values, progress, timing, etag, segment counts and expiration. Every field is set and
 * read through its own accessor with no validation. No field is derived from another, so whoever
 * fills it in must keep them consistent. toString prints every field.
 */
package oracle.cloudstorage.ftm.model;

import oracle.cloudstorage.ftm.ArchiveRestoreStatus;

public class ObjectRestoreJob {
	private String objectName;
	private String containerName;
	private String jobId;
	private RestoreJobStatus jobStatus;
	/**
	 * Stored as given; nothing here limits it to 0 through 100 or ties it to completed.
	 */
	private int completedPercentage;
	private boolean completed;
	/**
	 * startTime, endTime and objectExpiration stay 0 until set and are kept as raw longs with no
	 * unit conversion.
	 */
	private long startTime;
	private long endTime;
	private String objectEtag;
	/**
	 * Set independently of totalSegments; nothing here checks that it stays at or below the total.
	 */
	private int restoredSegments;
	private int totalSegments;
	private long objectExpiration;
	/**
	 * Held apart from jobStatus; the two status values are stored separately and neither is
	 * computed from the other.
	 */
	private ArchiveRestoreStatus archiveRestoreStatus;

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public RestoreJobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(RestoreJobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public int getCompletedPercentage() {
		return completedPercentage;
	}

	public void setCompletedPercentage(int completedPercentage) {
		this.completedPercentage = completedPercentage;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getObjectEtag() {
		return objectEtag;
	}

	public void setObjectEtag(String objectEtag) {
		this.objectEtag = objectEtag;
	}

	public int getRestoredSegments() {
		return restoredSegments;
	}

	public void setRestoredSegments(int restoredSegments) {
		this.restoredSegments = restoredSegments;
	}

	public int getTotalSegments() {
		return totalSegments;
	}

	public void setTotalSegments(int totalSegments) {
		this.totalSegments = totalSegments;
	}

	public long getObjectExpiration() {
		return objectExpiration;
	}

	public void setObjectExpiration(long objectExpiration) {
		this.objectExpiration = objectExpiration;
	}

	public ArchiveRestoreStatus getArchiveRestoreStatus() {
		return archiveRestoreStatus;
	}

	public void setArchiveRestoreStatus(ArchiveRestoreStatus archiveRestoreStatus) {
		this.archiveRestoreStatus = archiveRestoreStatus;
	}

	@Override
	public String toString() {
		return "ObjectRestoreJob [objectName=" + objectName + ", containerName=" + containerName + ", jobId=" + jobId
				+ ", jobStatus=" + jobStatus + ", completedPercentage=" + completedPercentage + ", completed="
				+ completed + ", startTime=" + startTime + ", endTime=" + endTime + ", objectEtag=" + objectEtag
				+ ", restoredSegments=" + restoredSegments + ", totalSegments=" + totalSegments + ", objectExpiration="
				+ objectExpiration + ", archiveRestoreStatus=" + archiveRestoreStatus + "]";
	}

}
