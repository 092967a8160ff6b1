package oracle.cloudstorage.api.post;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a POST of an object.
 */
public interface IPostObjectReply extends IReply {
}
