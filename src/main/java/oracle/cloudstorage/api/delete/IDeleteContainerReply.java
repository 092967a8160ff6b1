package oracle.cloudstorage.api.delete;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a DELETE of a container.
 */
public interface IDeleteContainerReply extends IReply {
}
