/*
 * Holds what an account's HEAD reports (name, last-modified date, bytes used, object and container
 * counts) plus its metadata, as plain get/set properties with no validation. toString prints all
 * six fields, metadata included, for logs.
 */
package oracle.cloudstorage.ftm.model;

import java.util.Date;

/**
 * An account as its HEAD describes it.
 */
public class CloudAccount {

	private String name;
	private Date lastModifiedDate;
	/**
	 * The three counts are longs and read 0 until a setter fills them.
	 */
	private long bytesUsed;
	private long objectCount;
	private long containerCount;
	/**
	 * Final and created with the account, so getMetadata always returns this same instance and
	 * callers add to it rather than replace it.
	 */
	private final AccountMetadata metadata = new AccountMetadata();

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

	public long getContainerCount() {
		return containerCount;
	}

	public void setContainerCount(long containerCount) {
		this.containerCount = containerCount;
	}

	public AccountMetadata getMetadata() {
		return metadata;
	}

	@Override
	public String toString() {
		return "CloudAccount [name=" + name + ", lastModifiedDate=" + lastModifiedDate + ", bytesUsed=" + bytesUsed
				+ ", objectCount=" + objectCount + ", containerCount=" + containerCount + ", metadata=" + metadata + "]";
	}
}
