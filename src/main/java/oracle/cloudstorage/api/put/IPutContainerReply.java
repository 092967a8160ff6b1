package oracle.cloudstorage.api.put;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a PUT of a container.
 */
public interface IPutContainerReply extends IReply {
}
