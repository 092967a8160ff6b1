package oracle.cloudstorage.api.request;

/**
 * What a request addresses: the sign-in, the account, a container or an object.
 */
public enum Scope {
	AUTH, ACCOUNT, CONTAINER, OBJECT
}
