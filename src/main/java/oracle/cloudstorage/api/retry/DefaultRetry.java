package oracle.cloudstorage.api.retry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.cloudstorage.api.http.Status;

/**
 * Retry policy of a request: which reply statuses and exception classes are retried, how long to
 * wait between tries, and when to give up (attempts in all, and time since the first try).
 */
public class DefaultRetry {

	private final Set<Status> statuses = EnumSet.noneOf(Status.class);
	private final List<Class<? extends Throwable>> exceptions = new ArrayList<Class<? extends Throwable>>();
	private ExponentialBackoff delayProvider = new ExponentialBackoff(1, TimeUnit.SECONDS, 2, true);
	private int maxAttempts = 3;
	private long maxElapsedMillis = Long.MAX_VALUE;

	public void setDelayProvider(ExponentialBackoff delayProvider) {
		this.delayProvider = delayProvider;
	}

	public void retryOn(Status... statuses) {
		this.statuses.addAll(Arrays.asList(statuses));
	}

	@SafeVarargs
	public final void retryOn(Class<? extends Throwable>... exceptions) {
		this.exceptions.addAll(Arrays.asList(exceptions));
	}

	public void setMaxElapsedTime(long maxElapsedTime, TimeUnit units) {
		this.maxElapsedMillis = units.toMillis(maxElapsedTime);
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public boolean isRetried(Status status) {
		return statuses.contains(status);
	}

	public boolean isRetried(Throwable exception) {
		for (Class<? extends Throwable> retried : exceptions) {
			if (retried.isInstance(exception)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The wait in milliseconds before the next try, after the given number of attempts and time
	 * since the first; -1 when no try is left, that is when the attempts are used up or the wait
	 * would pass the time allowed.
	 */
	public long nextDelay(int attempts, long elapsedMillis) {
		if (attempts >= maxAttempts) {
			return -1;
		}
		long delay = delayProvider.getDelay(attempts);
		return elapsedMillis + delay > maxElapsedMillis ? -1 : delay;
	}
}
