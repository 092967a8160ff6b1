package oracle.cloudstorage.api.delete;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a DELETE of an object.
 */
public interface IDeleteObjectReply extends IReply {
}
