package com.melnevo.index.backup;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for maintenance triggers that run a long action and report its progress in a status object. The status
 * is stored in a global index under the job parameter as key: it is read before the action starts, written regularly
 * while the action runs (so that services can show the progress) and written again when the action ends.
 *
 * @param <S>
 *            the type of the status object.
 * @param <I>
 *            the type of the index that stores the status objects.
 */
public abstract class StatusReportingTriggerBase<S extends Serializable, I extends SerializationBasedValueIndexBase<S> & IGlobalIndex>
		extends PrivilegedTriggerBase implements ICancelable {

	/** Interval in seconds in which the status is written while the action runs. */
	private static final int STATUS_UPDATE_INTERVAL_SECONDS = 5;

	/** The class of the index that stores the status. */
	private final Class<I> statusIndexClass;

	/** The status of the current run. Set before {@link #performAction()} is called. */
	protected S status;

	/** Constructor. */
	protected StatusReportingTriggerBase(Class<I> statusIndexClass) {
		this.statusIndexClass = statusIndexClass;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws SolmeRioException {
		I statusIndex = storageLayer.openGlobalIndex(statusIndexClass);
		String statusKey = jobDescriptor.getParameter();
		status = statusIndex.getValue(statusKey);
		if (status == null) {
			throw new StorageException("No status found for " + getClass().getSimpleName() + " with id " + statusKey);
		}

		ScheduledExecutorService statusWriter = Executors.newSingleThreadScheduledExecutor();
		statusWriter.scheduleWithFixedDelay(() -> writeStatus(statusIndex, statusKey), STATUS_UPDATE_INTERVAL_SECONDS,
				STATUS_UPDATE_INTERVAL_SECONDS, TimeUnit.SECONDS);
		try {
			performAction();
		} catch (ExecutionCanceledException e) {
			throw new SolmeRioException(e);
		} finally {
			statusWriter.shutdownNow();
			try {
				statusWriter.awaitTermination(STATUS_UPDATE_INTERVAL_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			statusIndex.setValue(statusKey, status);
		}
	}

	/** Writes the current status to the index. Failures are logged, as the next write retries. */
	private void writeStatus(I statusIndex, String statusKey) {
		try {
			statusIndex.setValue(statusKey, status);
		} catch (StorageException | RuntimeException e) {
			getLogger().warn("Could not write intermediate status of " + getClass().getSimpleName() + ": "
					+ e.getMessage(), e);
		}
	}

	/** Performs the action of the trigger and updates {@link #status} on the way. */
	protected abstract void performAction() throws SolmeRioException, ExecutionCanceledException;

	/** Returns whether the action is canceled, i.e. the worker thread running it was interrupted. */
	@Override
	public boolean isCanceled() {
		return Thread.currentThread().isInterrupted();
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
