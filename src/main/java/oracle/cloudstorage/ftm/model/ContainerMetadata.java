/*
 * Mutable holder for container-level settings: read and write ACL strings, byte and object-count
 * quotas, two temp URL key strings, and separate custom and system metadata maps. Each accessor
 * reads or stores a field as given, without validation, and toString prints every field.
 */
package oracle.cloudstorage.ftm.model;

import java.util.HashMap;
import java.util.Map;

public class ContainerMetadata {
	private String writeAcl;
	private String readAcl;
	/**
	 * Both quotas start at -1, so values that were never set stay distinct from a zero quota.
	 */
	private long quotaBytes = -1;
	private long quotaCount = -1;
	private String tempUrlKey;
	/**
	 * tempUrlKey and tempUrlKey2 are separate fields, and setting one never changes the other.
	 */
	private String tempUrlKey2;
	/**
	 * The maps start empty and are shared by reference: the getters hand out the live map and the
	 * setters keep the caller's map.
	 */
	private Map<String, String> customMetadata = new HashMap<String, String>();
	private Map<String, String> systemMetadata = new HashMap<String, String>();

	public String getWriteAcl() {
		return writeAcl;
	}

	public void setWriteAcl(String writeAcl) {
		this.writeAcl = writeAcl;
	}

	public String getReadAcl() {
		return readAcl;
	}

	public void setReadAcl(String readAcl) {
		this.readAcl = readAcl;
	}

	public long getQuotaBytes() {
		return quotaBytes;
	}

	public void setQuotaBytes(long quotaBytes) {
		this.quotaBytes = quotaBytes;
	}

	public long getQuotaCount() {
		return quotaCount;
	}

	public void setQuotaCount(long quotaCount) {
		this.quotaCount = quotaCount;
	}

	public String getTempUrlKey() {
		return tempUrlKey;
	}

	public void setTempUrlKey(String tempUrlKey) {
		this.tempUrlKey = tempUrlKey;
	}

	public String getTempUrlKey2() {
		return tempUrlKey2;
	}

	public void setTempUrlKey2(String tempUrlKey2) {
		this.tempUrlKey2 = tempUrlKey2;
	}

	public Map<String, String> getCustomMetadata() {
		return customMetadata;
	}

	public void setCustomMetadata(Map<String, String> customMetadata) {
		this.customMetadata = customMetadata;
	}

	public Map<String, String> getSystemMetadata() {
		return systemMetadata;
	}

	public void setSystemMetadata(Map<String, String> systemMetadata) {
		this.systemMetadata = systemMetadata;
	}

	@Override
	public String toString() {
		return "ContainerMetadata [writeAcl=" + writeAcl + ", readAcl=" + readAcl + ", quotaBytes=" + quotaBytes
				+ ", quotaCount=" + quotaCount + ", tempUrlKey=" + tempUrlKey + ", tempUrlKey2=" + tempUrlKey2
				+ ", customMetadata=" + customMetadata + ", systemMetadata=" + systemMetadata + "]";
	}

}
