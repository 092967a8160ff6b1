package oracle.cloudstorage.api.retry;

import java.util.concurrent.TimeUnit;

/**
 * Delay before a retry: the initial delay times a multiplier. The multiplier is base raised to the
 * attempt number when useAttempt is set, and 1 otherwise. With 1 second, base 2 and useAttempt,
 * retries wait 2, 4, 8 seconds.
 */
public class ExponentialBackoff {

	private final long initialDelay;
	private final TimeUnit units;
	private final double base;
	private final boolean useAttempt;

	public ExponentialBackoff(long initialDelay, TimeUnit units, double base, boolean useAttempt) {
		this.initialDelay = initialDelay;
		this.units = units;
		this.base = base;
		this.useAttempt = useAttempt;
	}

	/**
	 * The delay in milliseconds after the given number of failed attempts.
	 */
	public long getDelay(int attempt) {
		return units.toMillis(initialDelay) * calculateMultiplier(useAttempt ? attempt : 0);
	}

	protected long calculateMultiplier(int iteration) {
		return (long) Math.pow(base, iteration);
	}
}
