package org.solmerio.engine.persistence.store.monitoring;

/**
 * Counts the operations of one kind (e.g. "get") on stores and their runtime, and reports slow
 * operations to an {@link ISlowOperationReporter}.
 */
public class OperationMonitor {

	/** Name of the operation. */
	private final String operationName;

	/** Operations taking at least this many nanoseconds are reported as slow. */
	private final long slowThresholdNanos;

	/** The reporter for slow operations. */
	private final ISlowOperationReporter slowOperationReporter;

	/** Number of operations since the last reset. */
	private long operationCount;

	/** Number of keys affected by the operations since the last reset. */
	private long keyCount;

	/** Summed runtime of the operations since the last reset. */
	private long totalNanos;

	/** Number of slow operations since the last reset. */
	private long slowOperationCount;

	/** Time of the last reset. */
	private long lastResetNanos = System.nanoTime();

	/** Constructor. */
	public OperationMonitor(String operationName, long slowThresholdNanos,
			ISlowOperationReporter slowOperationReporter) {
		this.operationName = operationName;
		this.slowThresholdNanos = slowThresholdNanos;
		this.slowOperationReporter = slowOperationReporter;
	}

	/** Records an operation that started at the given {@link System#nanoTime()} and just ended. */
	public void reportOperation(long startNanos, int affectedKeys, String storePath) {
		long runtimeNanos = System.nanoTime() - startNanos;
		boolean slow = runtimeNanos >= slowThresholdNanos;
		synchronized (this) {
			operationCount += 1;
			keyCount += affectedKeys;
			totalNanos += runtimeNanos;
			if (slow) {
				slowOperationCount += 1;
			}
		}
		if (slow) {
			slowOperationReporter.reportSlowOperation(operationName, storePath, runtimeNanos, affectedKeys);
		}
	}

	/** Returns the rates since the last reset and resets the counters. */
	public synchronized OperationRates determineRatesAndReset() {
		long now = System.nanoTime();
		double seconds = Math.max(now - lastResetNanos, 1) / 1e9;
		OperationRates rates = new OperationRates(operationName, operationCount / seconds, keyCount / seconds,
				operationCount == 0 ? 0 : totalNanos / (double) operationCount, slowOperationCount);
		operationCount = 0;
		keyCount = 0;
		totalNanos = 0;
		slowOperationCount = 0;
		lastResetNanos = now;
		return rates;
	}

	/** Receives the slow operations. */
	@FunctionalInterface
	public interface ISlowOperationReporter {

		/** Reporter that ignores all reports. */
		ISlowOperationReporter EMPTY = (operation, storePath, runtimeNanos, affectedKeys) -> {
			// ignore
		};

		/** Called for each slow operation. */
		void reportSlowOperation(String operation, String storePath, long runtimeNanos, int affectedKeys);
	}

	/** The rates of an operation over a period of time. */
	public static class OperationRates implements java.io.Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** Name of the operation. */
		private final String operationName;

		/** Operations per second. */
		private final double operationsPerSecond;

		/** Affected keys per second. */
		private final double keysPerSecond;

		/** Average runtime of an operation in nanoseconds. */
		private final double averageNanos;

		/** Number of slow operations. */
		private final long slowOperationCount;

		/** Constructor. */
		public OperationRates(String operationName, double operationsPerSecond, double keysPerSecond,
				double averageNanos, long slowOperationCount) {
			this.operationName = operationName;
			this.operationsPerSecond = operationsPerSecond;
			this.keysPerSecond = keysPerSecond;
			this.averageNanos = averageNanos;
			this.slowOperationCount = slowOperationCount;
		}

		/** Returns the name of the operation. */
		public String getOperationName() {
			return operationName;
		}

		/** Returns the operations per second. */
		public double getOperationsPerSecond() {
			return operationsPerSecond;
		}

		/** Returns the affected keys per second. */
		public double getKeysPerSecond() {
			return keysPerSecond;
		}

		/** Returns the average runtime of an operation in nanoseconds. */
		public double getAverageNanos() {
			return averageNanos;
		}

		/** Returns the number of slow operations. */
		public long getSlowOperationCount() {
			return slowOperationCount;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return String.format("%s: %.1f ops/s, %.1f keys/s, %.3f ms avg, %d slow", operationName,
					operationsPerSecond, keysPerSecond, averageNanos / 1e6, slowOperationCount);
		}
	}
}
