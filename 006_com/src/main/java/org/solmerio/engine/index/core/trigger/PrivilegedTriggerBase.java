package org.solmerio.engine.index.core.trigger;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for triggers that need access to central data structures and thus get processed in a component that has
 * access to services provided by the Index server.
 * <p>
 * <b>WARNING:</b> Do not use this unless you know what you are doing!
 */
public abstract class PrivilegedTriggerBase implements ITrigger {

	/** High priority execution order {@link #getExecutionOrderIndex()}. */
	protected static final int HIGH_PRIORITY_EXECUTION_ORDER = -1;

	/** Highest priority execution order {@link #getExecutionOrderIndex()}. */
	protected static final int HIGHEST_PRIORITY_EXECUTION_ORDER = -2;

	/** The storage layer context to use */
	protected StorageLayer storageLayer;

	/** The storage layer context to use, as index layer (see {@link IndexLayer#of(StorageLayer)}). */
	protected IndexLayer indexLayer;

	/** The provider of the raw storage systems of the storage layer (see {@link #storageLayer}). */
	protected IStorageSystemProvider rootStorageSystemProvider;

	/** The descriptor for the current run. */
	protected JobDescriptor jobDescriptor;

	/** The logger to use */
	private ILogger logger;

	/** We keep a reference to the {@link SpecificationLoader} instance we were created with. */
	protected SpecificationLoader specificationLoader;

	/** We keep a reference to the {@link IProfilingMonitor} instance we were created with. */
	protected IProfilingMonitor profilingMonitor;

	/** We keep a reference to the {@link ILockProvider} instance we were created with. */
	protected ILockProvider lockProvider;

	/** Broker for sending messages. */
	protected IMessageBroker messageBroker;

	/** Additional instance configuration. */
	protected InstanceConfiguration instanceConfiguration;

	/** Callback invoked for commits output by this trigger */
	protected Consumer<CommitDescriptor> outputCommitConsumer;

	/** The stores whose recorded changes are handed on as this trigger's deltas, by store name. */
	private final PairList<String, RecordingStore> recordingStores = new PairList<>();

	/**
	 * Creates a new instance of the given trigger name.
	 * <p>
	 * <b>WARNING:</b> Do not use this unless you know what you are doing!
	 */
	public static PrivilegedTriggerBase createTrigger(String triggerName) throws TriggerCompilationException {
		try {
			// This uses the thread's context class loader, and the true flag runs the class's
			// static initializers on load.
			Class<?> triggerClass = Class.forName(triggerName, true, Thread.currentThread().getContextClassLoader());
			// The class needs a public no-argument constructor. A class that is not a
			// PrivilegedTriggerBase raises ClassCastException, which this catch does not wrap.
			return (PrivilegedTriggerBase) triggerClass.getConstructor().newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			// Every reflective lookup or construction failure surfaces as one
			// TriggerCompilationException.
			throw new TriggerCompilationException(e);
		}
	}

	/**
	 * Initializes the trigger with the current job and calls {@link #postInitHook()} afterwards.
	 */
	public final void init(JobDescriptor jobDescriptor, StorageLayer storageLayer, ILogger logger,
			SpecificationLoader specificationLoader, IProfilingMonitor profilingMonitor, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration, Consumer<CommitDescriptor> outputCommitConsumer) {
		this.jobDescriptor = jobDescriptor;
		this.storageLayer = storageLayer;
		indexLayer = IndexLayer.of(storageLayer);
		rootStorageSystemProvider = storageLayer.getRawStorageSystemProvider();
		this.logger = logger;
		this.specificationLoader = specificationLoader;
		this.profilingMonitor = profilingMonitor;
		this.lockProvider = lockProvider;
		// The broker is taken from the storage layer, so storageLayer must not be null.
		messageBroker = storageLayer.getMessageBroker();
		this.instanceConfiguration = instanceConfiguration;
		this.outputCommitConsumer = outputCommitConsumer;

		// This runs last so that the hook sees every field already assigned.
		postInitHook();
	}

	/** Returns whether the trigger is canceled, i.e. the worker thread running it was interrupted. */
	public boolean isCanceled() {
		return Thread.currentThread().isInterrupted();
	}

	/**
	 * Hands on the changes that the recording store records as this trigger's delta of the named store, so that the
	 * triggers consuming the store's deltas run at the output commit, as after a block trigger writing the store.
	 */
	protected void handOnChanges(String storeName, RecordingStore store) {
		recordingStores.add(storeName, store);
	}

	/** Returns the stores whose recorded changes are handed on as this trigger's deltas, by store name. */
	public PairList<String, RecordingStore> getRecordingStores() {
		return recordingStores;
	}

	/** Provides access to the logger. */
	protected ILogger getLogger() {
		return logger;
	}

	/** Returns the default branch name of the job's project. */
	protected String getDefaultBranchName() throws StorageException {
		return storageLayer.openProjectStorageSystem(jobDescriptor.getProjectName())
				.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/** Executes the trigger. */
	abstract public void execute() throws SolmeRioException;

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		// By default a privileged trigger runs isolated.
		return ETriggerConcurrency.ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		// The default is -1. Only HIGHEST_PRIORITY_EXECUTION_ORDER (-2) is defined with a higher
		// priority.
		return HIGH_PRIORITY_EXECUTION_ORDER;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRunToExhaustion() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMergeInputDeltas() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPeriodic() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRescheduleOnError() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int getRescheduleDelaySeconds() {
		// Zero matches isRescheduleOnError returning false.
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void setRescheduleDelaySeconds(int seconds) {
		// non reschedule on error triggers don't need to set this value
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadStores() {
		// This and the following store getters declare no stores, so by default the trigger
		// announces no read or write access to any store.
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getWriteStores() {
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getTransitiveWriteBlockingReadStores() {
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.NORMAL;
	}

	/** {@inheritDoc} */
	@Override
	public int getExpectedOverallCost() {
		// The overall cost equals the single expected cost, so overriding getExpectedCost changes
		// both.
		return getExpectedCost().getCost();
	}

	/** Hook for init code, called once all fields have been configured. */
	protected void postInitHook() {
		// nothing to do
	}

	/** {@inheritDoc} */
	@Override
	public boolean preserveInCaseOfRollback() {
		// By default these triggers are kept when a rollback happens.
		return true;
	}

}
