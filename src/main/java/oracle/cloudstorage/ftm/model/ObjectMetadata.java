package oracle.cloudstorage.ftm.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata of an object: custom metadata (x-object-meta-* keys) and every other header as system
 * metadata. Both maps start empty and are filled in place.
 */
public class ObjectMetadata {

	private Map<String, String> customMetadata = new HashMap<String, String>();
	private Map<String, String> systemMetadata = new HashMap<String, String>();

	public Map<String, String> getCustomMetadata() {
		return customMetadata;
	}

	public Map<String, String> getSystemMetadata() {
		return systemMetadata;
	}

	@Override
	public String toString() {
		return "ObjectMetadata [customMetadata=" + customMetadata + ", systemMetadata=" + systemMetadata + "]";
	}
}
