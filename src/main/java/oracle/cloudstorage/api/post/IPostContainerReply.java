package oracle.cloudstorage.api.post;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a POST of a container.
 */
public interface IPostContainerReply extends IReply {
}
