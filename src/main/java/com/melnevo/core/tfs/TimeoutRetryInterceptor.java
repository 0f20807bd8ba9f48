package com.melnevo.core.tfs;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** OkHttp interceptor that repeats requests that failed with a timeout, as given by a {@link TimeoutRetryPolicy}. */
public class TimeoutRetryInterceptor implements Interceptor {

	/** The retry policy. */
	private final TimeoutRetryPolicy policy;

	/** Constructor. */
	public TimeoutRetryInterceptor(TimeoutRetryPolicy policy) {
		this.policy = policy;
	}

	/** {@inheritDoc} */
	@Override
	public Response intercept(Chain chain) throws IOException {
		int attempt = 0;
		while (true) {
			try {
				return chain.proceed(chain.request());
			} catch (SocketTimeoutException e) {
				if (attempt >= policy.getMaxRetries()) {
					throw e;
				}
				attempt++;
				waitBeforeRetry();
			}
		}
	}

	/** Waits the delay of the policy. */
	private void waitBeforeRetry() throws InterruptedIOException {
		try {
			Thread.sleep(policy.getDelayMillis());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting to retry a request.");
		}
	}

	/** How often and with which delay requests that timed out are repeated. */
	public static final class TimeoutRetryPolicy {

		/** Requests are not repeated. */
		public static final TimeoutRetryPolicy NO_RETRY_POLICY = new TimeoutRetryPolicy(0, 0);

		/** Requests are repeated up to three times, waiting a second in between. */
		public static final TimeoutRetryPolicy DEFAULT_RETRY_POLICY = new TimeoutRetryPolicy(3, 1000);

		/** The maximal number of repetitions. */
		private final int maxRetries;

		/** The delay before a repetition in milliseconds. */
		private final long delayMillis;

		/** Constructor. */
		public TimeoutRetryPolicy(int maxRetries, long delayMillis) {
			this.maxRetries = maxRetries;
			this.delayMillis = delayMillis;
		}

		/** @see #maxRetries */
		public int getMaxRetries() {
			return maxRetries;
		}

		/** @see #delayMillis */
		public long getDelayMillis() {
			return delayMillis;
		}
	}
}
