/*
 * Holds what a container's HEAD reports (dates, storage class, encryption policy, usage counts)
 * plus its metadata, as plain get/set properties. Nothing here checks values or keeps them in step
 * with the service. toString prints all eight fields for logs.
 */
package oracle.cloudstorage.ftm.model;

import java.util.Date;

/**
 * A container as its HEAD describes it.
 */
public class CloudContainer {

	private String name;
	/**
	 * Both dates stay null until set, and nothing requires creationDate to precede
	 * lastModifiedDate.
	 */
	private Date lastModifiedDate;
	private Date creationDate;
	/**
	 * Kept as the raw string given to the setter, not as a CloudStorageClass value.
	 */
	private String storageClass;
	private String serverSideEncryptionPolicy;
	private long bytesUsed;
	private long objectCount;
	/**
	 * Final, so getMetadata returns the one instance made with the container; callers add entries
	 * to it rather than swap it out.
	 */
	private final ContainerMetadata metadata = new ContainerMetadata();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getStorageClass() {
		return storageClass;
	}

	public void setStorageClass(String storageClass) {
		this.storageClass = storageClass;
	}

	/**
	 * Null when the container has none.
	 */
	public String getServerSideEncryptionPolicy() {
		return serverSideEncryptionPolicy;
	}

	public void setServerSideEncryptionPolicy(String serverSideEncryptionPolicy) {
		this.serverSideEncryptionPolicy = serverSideEncryptionPolicy;
	}

	public long getBytesUsed() {
		return bytesUsed;
	}

	public void setBytesUsed(long bytesUsed) {
		this.bytesUsed = bytesUsed;
	}

	public long getObjectCount() {
		return objectCount;
	}

	public void setObjectCount(long objectCount) {
		this.objectCount = objectCount;
	}

	public ContainerMetadata getMetadata() {
		return metadata;
	}

	@Override
	public String toString() {
		return "CloudContainer [name=" + name + ", lastModifiedDate=" + lastModifiedDate + ", creationDate=" + creationDate
				+ ", storageClass=" + storageClass + ", serverSideEncryptionPolicy=" + serverSideEncryptionPolicy
				+ ", bytesUsed=" + bytesUsed + ", objectCount=" + objectCount + ", metadata=" + metadata + "]";
	}
}
