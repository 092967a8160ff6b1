/*
 * Mutable holder for account-level settings: a byte quota, two policy strings, and two string maps
 * kept apart as custom and system metadata. Values go in and out through plain getters and setters
 * with no checks, and toString prints every field.
 */
package oracle.cloudstorage.ftm.model;

import java.util.HashMap;
import java.util.Map;

public class AccountMetadata {
	/**
	 * Starts at -1, so a quota that was never set stays distinct from a quota of zero.
	 */
	private long quotaBytes = -1;
	private String policyGeoreplication;
	private String policyArchive;
	/**
	 * Both maps start empty. The getter returns the held map itself, so edits through it change
	 * this object, and the setter keeps the caller's map by reference.
	 */
	private Map<String, String> customMetadata = new HashMap<String, String>();
	private Map<String, String> systemMetadata = new HashMap<String, String>();

	public long getQuotaBytes() {
		return quotaBytes;
	}

	public void setQuotaBytes(long quotaBytes) {
		this.quotaBytes = quotaBytes;
	}

	public String getPolicyGeoreplication() {
		return policyGeoreplication;
	}

	public void setPolicyGeoreplication(String policyGeoreplication) {
		this.policyGeoreplication = policyGeoreplication;
	}

	public Map<String, String> getCustomMetadata() {
		return customMetadata;
	}

	public void setCustomMetadata(Map<String, String> customMetadata) {
		this.customMetadata = customMetadata;
	}

	public String getPolicyArchive() {
		return policyArchive;
	}

	public void setPolicyArchive(String policyArchive) {
		this.policyArchive = policyArchive;
	}

	public Map<String, String> getSystemMetadata() {
		return systemMetadata;
	}

	public void setSystemMetadata(Map<String, String> systemMetadata) {
		this.systemMetadata = systemMetadata;
	}

	@Override
	public String toString() {
		return "AccountMetadata [quotaBytes=" + quotaBytes + ", policyGeoreplication=" + policyGeoreplication
				+ ", policyArchive=" + policyArchive + ", customMetadata=" + customMetadata + ", systemMetadata="
				+ systemMetadata + "]";
	}

}
