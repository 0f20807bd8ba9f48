package org.solmerio.engine.index.run.worker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.driver.instance.ProcessorInstance;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Executes a job of a block trigger on a worker: compiles the trigger, creates the block (an
 * analysis step or processor), fills its annotated fields and parameters with the project's
 * indexes (read at the job's commit, written through {@link RecordingStore}s), the input deltas and
 * the trigger's parameters, runs it and records the logged messages and written keys.
 */
/* package */ class WorkerBlockExecutor {

	/** The attribute of a parameter occurrence holding a single value. */
	private static final String VALUE_ATTRIBUTE = "value";

	/** The recording stores of the written indexes, by store name. */
	/* package */ final PairList<String, RecordingStore> recordingStores = new PairList<>();

	/** The compiled trigger (set by {@link #execute}). */
	/* package */ BlockTrigger trigger;

	/** The job executed. */
	private final ScheduledJob scheduledJob;

	/** The description of the trigger. */
	private final String triggerDescription;

	/** Directory for temporary files. */
	private final File tempDirectory;

	/** Holds the input deltas. */
	private final DeltaIndex deltaIndex;

	/** The storage system of the project. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** Profiling monitor passed to processors. */
	private IProfilingMonitor profilingMonitor = new IProfilingMonitor() {
		/** {@inheritDoc} */
		@Override
		public void startProfiling(String sectionName) {
			// not profiled
		}

		/** {@inheritDoc} */
		@Override
		public void stopProfiling(String sectionName) {
			// not profiled
		}
	};

	/** The messages logged during execution. */
	private final List<LoggingEventTransport> loggingEvents = Collections.synchronizedList(new ArrayList<>());

	/** The instance of the block with its state. */
	private ProcessorInstance configInstance;

	/** The commit the output belongs to. */
	private CommitDescriptor commit;

	/** The input deltas by store name. */
	private final Map<String, KeyDelta> inputDeltasByStore = new HashMap<>();

	/** The objects whose step fields have been filled. */
	private final Set<Object> stepFilledObjects = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Counter for names of temporary files. */
	private int tempFileCounter = 0;

	/** Constructor. */
	public WorkerBlockExecutor(ScheduledJob scheduledJob, String triggerDescription, File tempDirectory,
			DeltaIndex deltaIndex, SchemaAwareStorageSystem projectStorageSystem) {
		this.scheduledJob = scheduledJob;
		this.triggerDescription = triggerDescription;
		this.tempDirectory = tempDirectory;
		this.deltaIndex = deltaIndex;
		this.projectStorageSystem = projectStorageSystem;
	}

	/** Sets the profiling monitor passed to processors. */
	public void setProfilingMonitor(IProfilingMonitor profilingMonitor) {
		this.profilingMonitor = profilingMonitor;
	}

	/** Returns the instance of the block with its state. */
	public ProcessorInstance getConfigInstance() {
		return configInstance;
	}

	/** Returns the commit the output belongs to (may be null if the block produced none). */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the messages logged during execution. */
	public List<LoggingEventTransport> getLoggingEvents() {
		return new ArrayList<>(loggingEvents);
	}

	/** Returns the input deltas. */
	public List<KeyDelta> getInputDeltas() {
		return new ArrayList<>(inputDeltasByStore.values());
	}

	/** Returns the number of keys in the input deltas. */
	public int getInputDeltaSize() {
		int size = 0;
		for (KeyDelta delta : inputDeltasByStore.values()) {
			size += delta.size();
		}
		return size;
	}

	/**
	 * Executes the job. Failures of the block itself are logged and reflected in the state of
	 * {@link #getConfigInstance()}; only failures to set up the block are thrown.
	 */
	public void execute(SpecificationLoader specificationLoader, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem)
			throws SolmeRioException, IOException, DriverException, TriggerCompilationException {
		trigger = new TriggerCompiler(projectStorageSystem.getSchema(), specificationLoader,
				globalStorageSystem.getSchema())
						.compile(PairList.from(scheduledJob.getTriggerName(), triggerDescription)).get(0);
		configInstance = new ProcessorInstance(trigger.getName());
		try {
			loadInputDeltas();
		} catch (Exception e) {
			// storage failures while loading the inputs are failures to set up the block
			if (e instanceof SolmeRioException) {
				throw (SolmeRioException) e;
			}
			throw new SolmeRioException("Could not load input deltas: " + e.getMessage(), e);
		}
		commit = scheduledJob.getSchedulingCommit();

		Object block = createBlock(trigger.getBlockClass());
		try {
			if (block instanceof AnalysisStepBase) {
				fillStepFields(block, globalStorageSystem);
				AnalysisStepBase step = (AnalysisStepBase) block;
				step.setExecutionContext(scheduledJob.getProjectName(), scheduledJob.getSchedulingCommit());
				commit = step.run();
			} else if (block instanceof ISolmeRioProcessor) {
				// processors are initialized first, as parameter methods may use their temporary files
				initProcessor(block);
				fillStepFields(block, globalStorageSystem);
				fillProcessorFields(block, globalStorageSystem);
				callParameterMethods(block, globalStorageSystem);
				Object result = ((ISolmeRioProcessor) block).process();
				// a processor returning a commit (a change retriever's next commit) reports the commit of its output
				if (result instanceof CommitDescriptor) {
					commit = (CommitDescriptor) result;
				}
			} else {
				throw new DriverException("Block class " + trigger.getBlockClass().getName()
						+ " is neither an analysis step nor a processor");
			}
			configInstance.setState(EInstanceState.RUN_SUCCESSFULLY);
		} catch (RuntimeException | LinkageError e) {
			log(ELogLevel.FATAL, "Execution failed badly: " + e + "\n" + StringUtils.obtainStackTrace(e));
			configInstance.setState(EInstanceState.FAILED_BADLY);
		} catch (Exception e) {
			// checked failures of the block (storage, processing, setup of its fields)
			log(ELogLevel.ERROR, "Execution failed: " + e.getMessage() + "\n" + StringUtils.obtainStackTrace(e));
			configInstance.setState(EInstanceState.FAILED_GRACEFULLY);
		}
	}

	/** Loads the job's input deltas, merged per store. */
	private void loadInputDeltas() throws StorageException {
		for (String store : scheduledJob.getInputDeltaStoreNames()) {
			List<KeyDelta> deltas = deltaIndex.getDeltas(scheduledJob.getInputDeltaIdsForStore(store));
			inputDeltasByStore.put(store, KeyDelta.mergeDeltas(deltas));
		}
	}

	/** Creates an instance of the block class with its public no-argument constructor. */
	private static Object instantiate(Class<?> blockClass) throws DriverException {
		try {
			Constructor<?> constructor = blockClass.getConstructor();
			return constructor.newInstance();
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException
				| InvocationTargetException e) {
			throw new DriverException("Could not create block " + blockClass.getName() + ": " + e);
		}
	}

	/**
	 * Creates the block with its public no-argument constructor or, for a processor given its input on creation, with
	 * its constructor taking the added and changed elements of the content index (of the languages starting it).
	 */
	private Object createBlock(Class<?> blockClass) throws DriverException, StorageException {
		Constructor<?> constructor;
		try {
			constructor = blockClass.getConstructor(List.class);
		} catch (NoSuchMethodException e) {
			return instantiate(blockClass);
		}
		String contentStoreName = trigger.resolveStoreName(TokenElementIndex.INDEX_NAME);
		TokenElementIndex contentIndex = (TokenElementIndex) openIndex(TokenElementIndex.class, contentStoreName,
				readOption(commit), false);
		List<TokenElementInfo> elements = new ArrayList<>(contentIndex.getValues(inputDeltasByStore
				.getOrDefault(contentStoreName, KeyDelta.EMPTY).getAddedOrChangedKeysAsStrings()));
		elements.removeIf(element -> element == null
				|| !trigger.isStartedByKey(TokenElementIndex.INDEX_NAME, element.getUniformPath()));
		try {
			return constructor.newInstance(elements);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new DriverException("Could not create block " + blockClass.getName() + ": " + e);
		}
	}

	/** Records a logged message. */
	private void log(ELogLevel level, String message) {
		String name = trigger == null ? scheduledJob.getTriggerName() : trigger.getName();
		loggingEvents.add(new LoggingEventTransport(name, message, level, System.currentTimeMillis()));
	}

	/** Fills the annotated fields of an analysis step (and of its parameter objects). */
	private void fillStepFields(Object target, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, DriverException {
		stepFilledObjects.add(target);
		for (Field field : BlockTrigger.getAllFields(target.getClass())) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			IndexAccess indexAccess = field.getAnnotation(IndexAccess.class);
			GlobalIndexAccess globalIndexAccess = field.getAnnotation(GlobalIndexAccess.class);
			DeltaSource deltaSource = field.getAnnotation(DeltaSource.class);
			StepParameter stepParameter = field.getAnnotation(StepParameter.class);
			if (indexAccess != null) {
				String storeName = trigger.getStoreName(field, indexAccess);
				setField(target, field, openIndexes(field, BlockTrigger.getIndexClass(field), storeName,
						indexAccess.value()));
			} else if (globalIndexAccess != null) {
				setField(target, field, openGlobalIndex(field.getType(), globalStorageSystem));
			} else if (deltaSource != null) {
				setField(target, field, inputDeltasByStore.getOrDefault(trigger.getStoreName(deltaSource),
						KeyDelta.EMPTY));
			} else if (stepParameter != null) {
				String name = stepParameter.value();
				int dotIndex = name.lastIndexOf('.');
				if (dotIndex > 0 && trigger.getParameterOccurrences(name).isEmpty()) {
					// a name "parameter.attribute" as written by TriggerBuilder#addBlockParameter(String, String)
					fillParameterField(target, field, name.substring(0, dotIndex), name.substring(dotIndex + 1),
							stepParameter.optional());
				} else {
					fillParameterField(target, field, name, stepParameter.attribute(), stepParameter.optional());
				}
			} else if (field.getAnnotation(BranchingLayerAccess.class) != null) {
				BranchingLayerAccess access = field.getAnnotation(BranchingLayerAccess.class);
				String indexName = access.indexName().isEmpty() ? BlockTrigger.getDefaultIndexName(access.value())
						: access.indexName();
				setField(target, field, projectStorageSystem.openBranchingLayer(trigger.resolveStoreName(indexName),
						access.value().asSubclass(IStorageIndex.class)));
			} else if (field.getAnnotation(StepParameterObject.class) != null) {
				fillStepFields(getOrCreateFieldValue(target, field), globalStorageSystem);
			}
		}
	}

	/** Fills the annotated fields of a processor (and of its parameter objects). */
	private void fillProcessorFields(Object target, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, DriverException {
		for (Field field : BlockTrigger.getAllFields(target.getClass())) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			ASolmeRioFieldParameter parameter = field.getAnnotation(ASolmeRioFieldParameter.class);
			if (parameter != null) {
				String parameterName = parameter.parameter().isEmpty() ? field.getName() : parameter.parameter();
				String attribute = parameter.attribute().isEmpty() ? VALUE_ATTRIBUTE : parameter.attribute();
				Object value = resolveProcessorAttribute(parameterName, attribute, field.getType(),
						BlockTrigger.getIndexClass(field), globalStorageSystem);
				if (value != null) {
					setField(target, field, value);
				} else if (!isIndexAttribute(attribute)) {
					fillParameterField(target, field, parameterName, attribute, parameter.optional());
				}
			} else if (field.getAnnotation(ASolmeRioParameterObject.class) != null
					|| field.getAnnotation(StepParameterObject.class) != null) {
				Object parameterObject = getOrCreateFieldValue(target, field);
				if (field.getAnnotation(StepParameterObject.class) != null
						&& !stepFilledObjects.contains(parameterObject)) {
					// the step parameters of a processor's parameter object (e.g. a connector's indexes)
					fillStepFields(parameterObject, globalStorageSystem);
				}
				fillProcessorFields(parameterObject, globalStorageSystem);
			}
		}
	}

	/**
	 * Calls the parameter methods of a processor (and of its parameter objects, a connector's among them) once for each
	 * occurrence of their parameter.
	 */
	private void callParameterMethods(Object processor, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, DriverException {
		for (Method method : processor.getClass().getMethods()) {
			ASolmeRioParameter parameter = method.getAnnotation(ASolmeRioParameter.class);
			if (parameter == null) {
				continue;
			}
			List<Map<String, String>> occurrences = new ArrayList<>(trigger.getParameterOccurrences(parameter.name()));
			if (occurrences.isEmpty() && usesOnlyIndexAttributes(method)) {
				occurrences.add(Collections.emptyMap());
			}
			if (occurrences.size() < parameter.minOccurrences()) {
				throw new DriverException("Parameter " + parameter.name() + " of " + processor.getClass().getName()
						+ " must be given at least " + parameter.minOccurrences() + " times");
			}
			for (Map<String, String> occurrence : occurrences) {
				Parameter[] arguments = method.getParameters();
				Object[] values = new Object[arguments.length];
				for (int i = 0; i < arguments.length; i++) {
					ASolmeRioAttribute attribute = arguments[i].getAnnotation(ASolmeRioAttribute.class);
					String attributeName = attribute == null ? VALUE_ATTRIBUTE : attribute.name();
					Object value = resolveProcessorAttribute(parameter.name(), attributeName, arguments[i].getType(),
							arguments[i].getType().isArray() ? arguments[i].getType().getComponentType()
									: arguments[i].getType(),
							globalStorageSystem);
					if (value == null) {
						String text = occurrence.get(attributeName);
						if (text == null && attribute != null && !attribute.defaultValue().isEmpty()) {
							text = attribute.defaultValue();
						}
						value = convert(text, arguments[i].getType());
					}
					values[i] = value;
				}
				try {
					method.invoke(processor, values);
				} catch (IllegalAccessException | InvocationTargetException e) {
					throw new DriverException("Could not set parameter " + parameter.name() + ": " + e);
				}
			}
		}
		for (Field field : BlockTrigger.getAllFields(processor.getClass())) {
			if (field.getAnnotation(ASolmeRioParameterObject.class) != null
					|| field.getAnnotation(StepParameterObject.class) != null) {
				callParameterMethods(getOrCreateFieldValue(processor, field), globalStorageSystem);
			}
		}
	}

	/** Returns whether all arguments of the method are index or delta attributes. */
	private static boolean usesOnlyIndexAttributes(Method method) {
		for (Parameter argument : method.getParameters()) {
			ASolmeRioAttribute attribute = argument.getAnnotation(ASolmeRioAttribute.class);
			if (attribute == null || !isIndexAttribute(attribute.name())) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the processor attribute denotes an index or delta. */
	private static boolean isIndexAttribute(String attribute) {
		switch (attribute) {
		case "r-index":
		case "rw-index":
		case "r-prev-index":
		case "r-all-parent-indexes":
		case "r-global":
		case "rw-global":
		case "delta":
		case "raw-store":
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns the index, indexes or delta for an index attribute of a processor parameter, or null
	 * if the attribute is a plain value.
	 */
	private Object resolveProcessorAttribute(String parameterName, String attribute, Class<?> targetType,
			Class<?> indexClass, SchemaAwareStorageSystem globalStorageSystem) throws StorageException, DriverException {
		String storeName = trigger.resolveStoreName(parameterName);
		switch (attribute) {
		case "r-index":
			return openIndexes(targetType, indexClass, storeName, EIndexAccessMode.READ_ONLY);
		case "rw-index":
			return openIndexes(targetType, indexClass, storeName, EIndexAccessMode.READ_WRITE);
		case "r-prev-index":
			return openIndexes(targetType, indexClass, storeName, EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY);
		case "r-all-parent-indexes":
			return openIndexes(targetType, indexClass, storeName, EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY);
		case "r-global":
		case "rw-global":
			return openGlobalIndex(indexClass, globalStorageSystem);
		case "delta":
			return inputDeltasByStore.getOrDefault(storeName, KeyDelta.EMPTY);
		case "autowired":
			// the project of the job (the only value wired in, for the parameter "projectname")
			return scheduledJob.getProjectName();
		case "raw-store":
			return openRawStore(storeName);
		case "ref":
			// the result of the referenced processor, run with this one's information
			Object referenced = instantiate(targetType);
			initProcessor(referenced);
			try {
				return ((ISolmeRioProcessor) referenced).process();
			} catch (SolmeRioException e) {
				throw new DriverException("Referenced processor " + targetType.getName() + " failed: " + e.getMessage());
			}
		case VALUE_ATTRIBUTE:
			// the "commit" parameter of processors is the commit the job runs for
			return "commit".equals(parameterName) && targetType == CommitDescriptor.class
					? scheduledJob.getSchedulingCommit() : null;
		default:
			return null;
		}
	}

	/** Opens the index (or, for all parent revisions, the list or array of indexes) for a field. */
	private Object openIndexes(Field field, Class<?> indexClass, String storeName, EIndexAccessMode mode)
			throws StorageException, DriverException {
		return openIndexes(field.getType(), indexClass, storeName, mode);
	}

	/** Opens the index (or, for all parent revisions, the list or array of indexes) for the given type. */
	private Object openIndexes(Class<?> targetType, Class<?> indexClass, String storeName, EIndexAccessMode mode)
			throws StorageException, DriverException {
		if (storeName == null) {
			throw new DriverException("No store name for index " + indexClass.getName());
		}
		CommitDescriptor schedulingCommit = scheduledJob.getSchedulingCommit();
		switch (mode) {
		case READ_ONLY:
			return openIndex(indexClass, storeName, readOption(schedulingCommit), false);
		case READ_WRITE:
			return openIndex(indexClass, storeName, writeOption(schedulingCommit), true);
		case PREVIOUS_REVISION_READ_ONLY:
			return openIndex(indexClass, storeName, previousOption(schedulingCommit), false);
		default:
			List<Object> indexes = new ArrayList<>();
			for (CommitDescriptor parent : getParentCommits(schedulingCommit)) {
				indexes.add(openIndex(indexClass, storeName, readOption(parent), false));
			}
			if (targetType.isArray()) {
				Object array = Array.newInstance(indexClass, indexes.size());
				for (int i = 0; i < indexes.size(); i++) {
					Array.set(array, i, indexes.get(i));
				}
				return array;
			}
			return indexes;
		}
	}

	/** Returns the parent commits of the commit (the previous revision if parents are unknown). */
	private static List<CommitDescriptor> getParentCommits(CommitDescriptor commit) {
		if (commit instanceof ParentedCommitDescriptor) {
			return new ArrayList<>(((ParentedCommitDescriptor) commit).getParentCommits());
		}
		List<CommitDescriptor> result = new ArrayList<>();
		if (commit != null) {
			result.add(new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() - 1));
		}
		return result;
	}

	/** Returns the option reading at the given commit (the unbranched head if null). */
	private static HistoryAccessOption readOption(CommitDescriptor commit) {
		if (commit == null) {
			return HistoryAccessOption.readHeadUnbranched();
		}
		if (commit.isHeadCommit()) {
			return HistoryAccessOption.readHead(commit.getBranchName());
		}
		return withBranchOrigin(HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()),
				commit);
	}

	/**
	 * Returns the option, which a commit whose first parent lies on another branch reads while its branch has no commit
	 * yet and writes the first commit of its branch after: so a new branch starts with the stores as at that parent.
	 */
	private static HistoryAccessOption withBranchOrigin(HistoryAccessOption option, CommitDescriptor commit) {
		if (commit instanceof ParentedCommitDescriptor parented && !parented.getParentCommits().isEmpty()) {
			CommitDescriptor parent = parented.getFirstParentCommit();
			if (!parent.getBranchName().equals(commit.getBranchName())) {
				option.setExplicitParentCommit(parent.getBranchName(), parent.getTimestamp());
			}
		}
		return option;
	}

	/** Returns the option reading the head of the commit's branch and writing at its time. */
	private static HistoryAccessOption writeOption(CommitDescriptor commit) {
		if (commit == null) {
			return HistoryAccessOption.readHeadUnbranched();
		}
		return withBranchOrigin(HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()),
				commit);
	}

	/** Returns the option reading the revision before the commit. */
	private static HistoryAccessOption previousOption(CommitDescriptor commit) {
		if (commit instanceof ParentedCommitDescriptor
				&& !((ParentedCommitDescriptor) commit).getParentCommits().isEmpty()) {
			return readOption(((ParentedCommitDescriptor) commit).getFirstParentCommit());
		}
		if (commit == null) {
			return HistoryAccessOption.readHeadUnbranched();
		}
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp() - 1);
	}

	/**
	 * Opens the project index of the given class in the given store. Written stores are wrapped in a
	 * {@link RecordingStore} (one per store) so their changes become the job's output delta.
	 */
	@SuppressWarnings("unchecked")
	private Object openIndex(Class<?> indexClass, String storeName, HistoryAccessOption option, boolean record)
			throws StorageException, DriverException {
		IStore store;
		SchemaEntry entry = projectStorageSystem.getSchema().getEntry(storeName);
		if (entry != null) {
			store = projectStorageSystem.openStoreChecked(storeName, (Class<? extends IStorageIndex>) indexClass,
					projectStorageSystem, true, option);
		} else {
			store = option.createStore(projectStorageSystem.openStore(storeName),
					new SchemaEntry((Class<? extends IStorageIndex>) indexClass));
		}
		if (record) {
			RecordingStore recordingStore = new RecordingStore(store);
			recordingStores.add(storeName, recordingStore);
			store = recordingStore;
		}
		try {
			return indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException
				| InvocationTargetException e) {
			throw new DriverException("Could not open index " + indexClass.getName() + " in store " + storeName
					+ ": " + e);
		}
	}

	/**
	 * Opens the store of a "raw-store" attribute with the value options of its schema entry (if any), recorded like
	 * written indexes: the whole store, with all its branches and commits, whose processor reads and writes the commits
	 * it chooses.
	 */
	private IStore openRawStore(String storeName) throws StorageException {
		IStore store = projectStorageSystem.openStore(storeName);
		if (projectStorageSystem.getSchema().getEntry(storeName) != null) {
			store = projectStorageSystem.openStoreChecked(storeName, IStorageIndex.class, projectStorageSystem, false,
					null);
		}
		RecordingStore recordingStore = new RecordingStore(store);
		recordingStores.add(storeName, recordingStore);
		return recordingStore;
	}

	/** Opens the global index of the given class. */
	@SuppressWarnings("unchecked")
	private static Object openGlobalIndex(Class<?> indexClass, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, DriverException {
		if (!IGlobalIndex.class.isAssignableFrom(indexClass)) {
			throw new DriverException("Not a global index: " + indexClass.getName());
		}
		return globalStorageSystem.openGlobalIndex((Class<? extends IGlobalIndex>) indexClass);
	}

	/** Sets the field of a parameter from the parameter's occurrences. */
	private void fillParameterField(Object target, Field field, String parameterName, String attribute,
			boolean optional) throws DriverException {
		List<Map<String, String>> occurrences = trigger.getParameterOccurrences(parameterName);
		if (occurrences.isEmpty()) {
			if (!optional) {
				throw new DriverException("Missing parameter " + parameterName + " of "
						+ target.getClass().getName());
			}
			return;
		}
		if (PairList.class.isAssignableFrom(field.getType())) {
			PairList<String, String> pairs = new PairList<>();
			for (Map<String, String> occurrence : occurrences) {
				List<String> values = new ArrayList<>(occurrence.values());
				if (values.size() >= 2) {
					pairs.add(values.get(0), values.get(1));
				}
			}
			setField(target, field, pairs);
		} else if (List.class.isAssignableFrom(field.getType())) {
			List<String> values = new ArrayList<>();
			for (Map<String, String> occurrence : occurrences) {
				if (occurrence.containsKey(attribute)) {
					values.add(occurrence.get(attribute));
				}
			}
			setField(target, field, values);
		} else {
			String value = occurrences.get(0).get(attribute);
			if (value == null && optional) {
				return;
			}
			setField(target, field, convert(value, field.getType()));
		}
	}

	/** Converts the text of a parameter to the given type. */
	private static Object convert(String text, Class<?> type) throws DriverException {
		if (type == String.class) {
			return text;
		}
		if (type == File.class && text != null) {
			return new File(text);
		}
		if (text == null) {
			if (type.isPrimitive()) {
				throw new DriverException("Missing value for parameter of type " + type.getName());
			}
			return null;
		}
		String trimmed = text.trim();
		try {
			if (type == boolean.class || type == Boolean.class) {
				return Boolean.parseBoolean(trimmed);
			}
			if (type == int.class || type == Integer.class) {
				return Integer.parseInt(trimmed);
			}
			if (type == long.class || type == Long.class) {
				return Long.parseLong(trimmed);
			}
			if (type == double.class || type == Double.class) {
				return Double.parseDouble(trimmed);
			}
		} catch (NumberFormatException e) {
			throw new DriverException("Invalid number '" + text + "'");
		}
		if (type.isEnum()) {
			for (Object constant : type.getEnumConstants()) {
				if (((Enum<?>) constant).name().equalsIgnoreCase(trimmed)) {
					return constant;
				}
			}
			throw new DriverException("Invalid value '" + text + "' for " + type.getName());
		}
		throw new DriverException("Unsupported parameter type " + type.getName());
	}

	/** Returns the value of the field, creating it with its no-argument constructor if it is null. */
	private static Object getOrCreateFieldValue(Object target, Field field) throws DriverException {
		try {
			field.setAccessible(true);
			Object value = field.get(target);
			if (value == null) {
				value = instantiate(field.getType());
				field.set(target, value);
			}
			return value;
		} catch (IllegalAccessException e) {
			throw new DriverException("Could not access field " + field.getName() + ": " + e);
		}
	}

	/** Sets the field of the target. */
	private static void setField(Object target, Field field, Object value) throws DriverException {
		try {
			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new DriverException("Could not set field " + field.getName() + " of "
					+ target.getClass().getName() + ": " + e);
		}
	}

	/**
	 * Calls the processor's <code>init</code> method taking an {@link ISolmeRioProcessorInfo}, if it
	 * has one.
	 */
	private void initProcessor(Object processor) throws DriverException {
		Method initMethod;
		try {
			initMethod = processor.getClass().getMethod("init", ISolmeRioProcessorInfo.class);
		} catch (NoSuchMethodException e) {
			return;
		}
		try {
			initMethod.invoke(processor, new ProcessorInfo());
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new DriverException("Could not initialize processor " + processor.getClass().getName() + ": " + e);
		}
	}

	/** The information given to processors. */
	private class ProcessorInfo implements ISolmeRioProcessorInfo {

		/** The logger recording into the executor's events. */
		private final ISolmeRioLogger logger = new ExecutorLogger();

		/** {@inheritDoc} */
		@Override
		public CanonicalFile getTempFile(String filename, String extension) {
			try {
				synchronized (WorkerBlockExecutor.this) {
					tempFileCounter += 1;
					return new CanonicalFile(tempDirectory, filename + "-" + tempFileCounter + extension);
				}
			} catch (IOException e) {
				throw new IllegalStateException("Could not create temporary file: " + e.getMessage(), e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public IProfilingMonitor getProfilingMonitor() {
			return profilingMonitor;
		}

		/** {@inheritDoc} */
		@Override
		public ISolmeRioLogger getLogger() {
			return logger;
		}
	}

	/** Logger recording into the executor's events. */
	private class ExecutorLogger implements ISolmeRioLogger {

		/** Records the message with the throwable's stack trace, if any. */
		private void record(ELogLevel level, Object message, Throwable throwable) {
			String text = String.valueOf(message);
			if (throwable != null) {
				text += "\n" + StringUtils.obtainStackTrace(throwable);
			}
			log(level, text);
		}

		/** {@inheritDoc} */
		@Override
		public void debug(Object message) {
			record(ELogLevel.DEBUG, message, null);
		}

		/** {@inheritDoc} */
		@Override
		public void debug(Object message, Throwable throwable) {
			record(ELogLevel.DEBUG, message, throwable);
		}

		/** {@inheritDoc} */
		@Override
		public void info(Object message) {
			record(ELogLevel.INFO, message, null);
		}

		/** {@inheritDoc} */
		@Override
		public void info(Object message, Throwable throwable) {
			record(ELogLevel.INFO, message, throwable);
		}

		/** {@inheritDoc} */
		@Override
		public void warn(Object message) {
			record(ELogLevel.WARN, message, null);
		}

		/** {@inheritDoc} */
		@Override
		public void warn(Object message, Throwable throwable) {
			record(ELogLevel.WARN, message, throwable);
		}

		/** {@inheritDoc} */
		@Override
		public void error(Object message) {
			record(ELogLevel.ERROR, message, null);
		}

		/** {@inheritDoc} */
		@Override
		public void error(Object message, Throwable throwable) {
			record(ELogLevel.ERROR, message, throwable);
		}
	}
}
