package com.melnevo.index.check;

import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ITypeTracker;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for processors that fill a {@link TokenElementContext} with syntax trees and type resolutions.
 */
public abstract class CheckProcessorBase extends ContentIndexInputProcessorBase {

	/** The number of paths processed as one batch by {@link #executeInParallelBatches(List, IBatchAction)}. */
	private static final int BATCH_SIZE = 100;

	/** Runs {@link #execute()}. */
	@Override
	public Object process() throws SolmeRioException {
		try {
			execute();
		} catch (ExecutionException e) {
			throw new SolmeRioException(e.getCause());
		}
		return null;
	}

	/** Executes the processor. */
	public abstract void execute() throws StorageException, ExecutionException;

	/**
	 * Runs the action on batches of the paths, the batches in parallel on a pool with one thread per processor.
	 *
	 * @throws ExecutionException
	 *             if the action failed for a batch
	 */
	protected void executeInParallelBatches(List<String> paths, IBatchAction action) throws ExecutionException {
		ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		try {
			List<Future<Object>> futures = new ArrayList<>();
			for (int start = 0; start < paths.size(); start += BATCH_SIZE) {
				List<String> batch = paths.subList(start, Math.min(paths.size(), start + BATCH_SIZE));
				futures.add(executor.submit(() -> {
					action.process(batch);
					return null;
				}));
			}
			for (Future<Object> future : futures) {
				future.get();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ExecutionException(e);
		} finally {
			executor.shutdownNow();
		}
	}

	/** Returns whether a registered check supports the language of the element. */
	protected static boolean elementIsHandledByCheckFramework(TokenElementInfo element) {
		return CheckRegistry.getInstance().getChecks().stream()
				.anyMatch(check -> check.getSupportedLanguages().contains(element.getLanguage()));
	}

	/** Creates the syntax tree and type resolution that the given check parameters ask for, if not yet present. */
	protected void prepareContext(TokenElementContext context, Set<ECheckParameter> parameters)
			throws SolmeRioException {
		if (!context.hasAbstractSyntaxTree() && parameters.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
			createUnfilteredAbstractSyntaxTree(context);
		}
		if (!context.hasTypeTracking() && parameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
			createTypeTracking(context);
		}
	}

	/** An action on a batch of paths. */
	@FunctionalInterface
	protected interface IBatchAction {

		/** Processes the batch. */
		void process(List<String> batch) throws StorageException;
	}

	/**
	 * Sets the AST of the element and creates the AST for the unfiltered text content, replacing existing ASTs.
	 */
	protected static void createUnfilteredAbstractSyntaxTree(TokenElementContext context) throws SolmeRioException {

		// A null result means no entities exist. The context then keeps no AST, and each later
		// request on this element tries again.
		List<ShallowEntity> abstractSyntaxTree = context.getTokenElement().getShallowEntitiesWithoutPreprocessorTokens();
		if (abstractSyntaxTree == null) {
			// there are no entities available and therefore no ASG/type
			// tracking information
			return;
		}
		// The filtered AST is stored before the unfiltered text is parsed, so it remains set even
		// if that parse throws.
		context.setAbstractSyntaxTree(abstractSyntaxTree);

		ELanguage elementLanguage = context.getLanguage();
		try {
			// The unfiltered view is rescanned from the raw text because the element's cached
			// tokens are the filtered ones.
			List<IToken> unfilteredTokens = ScannerUtils.getTokens(context.getUnfilteredTextContent(),
					elementLanguage);

			// Only languages with a simple preprocessor get their unfiltered tokens preprocessed.
			// All others are parsed as scanned.
			Optional<IPreprocessor> preprocessor = PreprocessorFactory.createSimplePreprocessor(elementLanguage);
			if (preprocessor.isPresent()) {
				unfilteredTokens = preprocessor.get().preprocess(context.getUniformPath(), unfilteredTokens);
			}

			List<ShallowEntity> unfilteredAbstractSyntaxTree = ShallowParserFactory.createParser(elementLanguage)
					.parseTopLevel(unfilteredTokens);

			// Tokens and the unfiltered AST are stored only after parsing succeeded, so a failure
			// leaves both at their previous values.
			context.setUnfilteredTokens(unfilteredTokens);
			context.setUnfilteredAbstractSyntaxTree(unfilteredAbstractSyntaxTree);
		} catch (ShallowParserException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Creates the type tracking for the filtered shallow AST, the unfiltered shallow AST and the filtered preprocessed
	 * shallow AST and replaces existing type resolutions.
	 */
	protected void createTypeTracking(TokenElementContext context) throws SolmeRioException {
		if (!context.hasAbstractSyntaxTree()) {
			// type tracking is calculated for the AST, hence calculate it if
			// not done yet.
			createUnfilteredAbstractSyntaxTree(context);
		}

		ELanguage language = context.getTokenElement().getLanguage();
		// For unsupported languages no resolution is set, so hasTypeTracking stays false and later
		// checks asking for it come back here.
		if (!TypeTrackerFactory.supportsLanguage(language)) {
			return;
		}

		ITypeTracker tracker = TypeTrackerFactory.createTypeTracker(language);

		// One tracker instance serves all three resolutions of this element.
		ITypeResolution typeResolution = tracker.createTypeResolution(context.getAbstractSyntaxTree(), getLogger());
		context.setTypeResolution(typeResolution);

		ITypeResolution unfilteredTypeResolution = tracker
				.createTypeResolution(context.getUnfilteredAbstractSyntaxTree(), getLogger());
		context.setUnfilteredTypeResolution(unfilteredTypeResolution);

		if (PreprocessorFactory.createSimplePreprocessor(context.getLanguage()).isPresent()) {
			context.setPreprocessedFilteredTypeResolution(tracker
					.createTypeResolution(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED),
							getLogger()));
		} else {
			// Without a preprocessor the preprocessed view shares the very same resolution object
			// as the filtered view.
			context.setPreprocessedFilteredTypeResolution(typeResolution);
		}
	}
}
