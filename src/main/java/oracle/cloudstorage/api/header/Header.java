package oracle.cloudstorage.api.header;

/**
 * One request or reply header. The constants are the lower-case names that header.Map keys use.
 */
public class Header {
	public static final String eTag = "etag";
	public static final String contentType = "content-type";
	public static final String contentLength = "content-length";
	public static final String lastModified = "last-modified";
	public static final String containerQuotaBytes = "x-container-meta-quota-bytes";
	public static final String containerQuotaCount = "x-container-meta-quota-count";

	private static final String OBJECT_META_PREFIX = "x-object-meta-";
	private static final String CONTAINER_META_PREFIX = "x-container-meta-";

	private final String name;
	private final String value;

	private Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public static Header provide(String name, String value) {
		return new Header(name, value);
	}

	/**
	 * Custom object metadata: "org" gives X-Object-Meta-org.
	 */
	public static Header object(String name, String value) {
		return new Header(OBJECT_META_PREFIX + name, value);
	}

	/**
	 * Custom container metadata: "org" gives X-Container-Meta-org.
	 */
	public static Header container(String name, String value) {
		return new Header(CONTAINER_META_PREFIX + name, value);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
