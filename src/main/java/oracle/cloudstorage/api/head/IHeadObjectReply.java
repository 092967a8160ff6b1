package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a HEAD of an object.
 */
public interface IHeadObjectReply extends IReply {
}
