package oracle.cloudstorage.api.get;

import java.util.Set;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a GET of a container: the listed lines (object names), in the service's order.
 */
public interface IGetContainerReply extends IReply {
	Set<String> getObjectIds();
}
