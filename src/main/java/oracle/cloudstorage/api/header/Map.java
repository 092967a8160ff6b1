package oracle.cloudstorage.api.header;

import java.util.Locale;
import java.util.TreeMap;

/**
 * Headers by name. Keys are stored in lower case and every lookup ignores case, so "ETag" and
 * "etag" find the same entry.
 */
public class Map extends TreeMap<String, String> {

	private static final long serialVersionUID = 1L;

	public Map() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public String put(String name, String value) {
		return super.put(name.toLowerCase(Locale.US), value);
	}

	public void put(Header header) {
		put(header.getName(), header.getValue());
	}

	public void setHeader(Header header) {
		put(header);
	}

	public String getHeader(String name) {
		return get(name);
	}
}
