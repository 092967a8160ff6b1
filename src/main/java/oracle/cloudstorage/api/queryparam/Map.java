package oracle.cloudstorage.api.queryparam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

/**
 * Query parameters in the order they were put. Values are sent as they are held; encode() gives
 * a copy whose values are percent-encoded.
 */
public class Map extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public void put(QueryParam param) {
		if (param.getValue() != null) {
			put(param.getName(), param.getValue());
		}
	}

	/**
	 * A space becomes %20, not '+', so "my dir/" gives "my%20dir%2F".
	 */
	public Map encode() {
		Map encoded = new Map();
		for (java.util.Map.Entry<String, String> entry : entrySet()) {
			try {
				encoded.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return encoded;
	}

	/**
	 * The parameters as "name=value" joined with '&amp;'.
	 */
	public String toQueryString() {
		StringBuilder query = new StringBuilder();
		for (java.util.Map.Entry<String, String> entry : entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return query.toString();
	}
}
