package org.solmerio.engine.index.run.performance;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures the memory that threads allocate. A recording is started for a thread; the allocated
 * bytes are the bytes the thread allocated since then.
 */
public interface IThreadMemoryMonitor {

	/** The monitor of this JVM. */
	IThreadMemoryMonitor MEMORY_MONITOR = create();

	/** Starts recording for the thread with the given id. */
	void startRecording(long threadId);

	/** Returns the bytes allocated by the thread since its recording started (0 if unknown). */
	long getMaxMemoryBytes(long threadId);

	/**
	 * Creates the monitor: one based on the JVM's per-thread allocation counters if available,
	 * otherwise one that reports 0.
	 */
	private static IThreadMemoryMonitor create() {
		java.lang.management.ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		if (!(bean instanceof com.sun.management.ThreadMXBean)) {
			return new IThreadMemoryMonitor() {
				/** {@inheritDoc} */
				@Override
				public void startRecording(long threadId) {
					// allocation counters not available
				}

				/** {@inheritDoc} */
				@Override
				public long getMaxMemoryBytes(long threadId) {
					return 0;
				}
			};
		}
		com.sun.management.ThreadMXBean allocationBean = (com.sun.management.ThreadMXBean) bean;
		Map<Long, Long> startValues = new ConcurrentHashMap<>();
		return new IThreadMemoryMonitor() {
			/** {@inheritDoc} */
			@Override
			public void startRecording(long threadId) {
				startValues.put(threadId, Math.max(0, allocationBean.getThreadAllocatedBytes(threadId)));
			}

			/** {@inheritDoc} */
			@Override
			public long getMaxMemoryBytes(long threadId) {
				long current = allocationBean.getThreadAllocatedBytes(threadId);
				if (current < 0) {
					return 0;
				}
				return current - startValues.getOrDefault(threadId, current);
			}
		};
	}
}
