package oracle.cloudstorage.api.request;

/**
 * HTTP method of a request.
 */
public enum Method {
	GET, HEAD, PUT, POST, DELETE
}
