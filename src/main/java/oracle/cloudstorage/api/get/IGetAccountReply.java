package oracle.cloudstorage.api.get;

import java.util.Set;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a GET of the account: the container names, in the service's order.
 */
public interface IGetAccountReply extends IReply {
	Set<String> getContainerIds();
}
