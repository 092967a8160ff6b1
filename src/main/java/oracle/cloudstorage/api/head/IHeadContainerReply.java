package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a HEAD of a container.
 */
public interface IHeadContainerReply extends IReply {
}
