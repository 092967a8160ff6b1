package oracle.cloudstorage.ftm.model;

/**
 * Query options of a container listing. Options left null or empty, and a limit that is not
 * positive, are not sent. The limit starts unset (Integer.MIN_VALUE); a limit that is set must lie
 * between 1 and 10000.
 */
public class ListContainersRequestConfig {

	private String prefix;
	private String delimiter;
	private String marker;
	private String endMarker;
	private int limit = Integer.MIN_VALUE;

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getMarker() {
		return marker;
	}

	public void setMarker(String marker) {
		this.marker = marker;
	}

	public String getEndMarker() {
		return endMarker;
	}

	public void setEndMarker(String endMarker) {
		this.endMarker = endMarker;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
