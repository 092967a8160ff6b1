package oracle.cloudstorage.api.queryparam;

/**
 * A query parameter. The constants name the parameters; provide() gives one with a value, which
 * is sent as given. A null value leaves the parameter out.
 */
public class QueryParam {
	public static final QueryParam prefix = new QueryParam("prefix", null);
	public static final QueryParam marker = new QueryParam("marker", null);
	public static final QueryParam endMarker = new QueryParam("end_marker", null);
	public static final QueryParam limit = new QueryParam("limit", null);
	public static final QueryParam delimiter = new QueryParam("delimiter", null);
	public static final QueryParam path = new QueryParam("path", null);
	public static final QueryParam multipartManifest = new QueryParam("multipart-manifest", null);

	private final String name;
	private final String value;

	private QueryParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public QueryParam provide(String value) {
		return new QueryParam(name, value);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
