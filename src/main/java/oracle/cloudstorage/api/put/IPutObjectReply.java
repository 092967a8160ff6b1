package oracle.cloudstorage.api.put;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.cloudstorage.api.IReply;

/**
 * Reply to a PUT of an object.
 */
public interface IPutObjectReply extends IReply {

	/**
	 * The MD5 the service reported for what it stored (its ETag without quotes), or null.
	 */
	String getMd5(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;
}
