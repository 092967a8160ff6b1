package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a sign-in.
 */
public interface IAuthReply extends IReply {
}
