/*
 * Gives the ExponentialBackoff base class its retry multiplier. The default constructor passes an
 * initial delay of 5 seconds, base 1 and useAttempt true.
 */
package oracle.cloudstorage.ftm.internal;

import java.util.concurrent.TimeUnit;

import oracle.cloudstorage.api.retry.ExponentialBackoff;

/**
 * Backoff provider whose delay grows linearly with the attempt number.
 */
public class FtmBackoffProvider extends ExponentialBackoff{
	
	public FtmBackoffProvider() {
		super(5, TimeUnit.SECONDS, 1, true);
	}
	
	public FtmBackoffProvider(long initialDelay, TimeUnit units,
			double base, boolean useAttempt) {
		super(initialDelay, units, base, useAttempt);
	}
	
	@Override
	protected long calculateMultiplier(int iteration) {
		// Attempt numbers below 1 become 1, and any other attempt number is used as is: 0 gives 1
		// and 3 gives 3.
		iteration = iteration > 0 ? iteration : 1;
		
		return iteration;
	}
}
