package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a HEAD of the account.
 */
public interface IHeadAccountReply extends IReply {
}
