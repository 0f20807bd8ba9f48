package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Abstract base class for repository connectors. */
public abstract class RepositoryConnectorBase implements ISolmeRioParameterObject {

	/** Suffix that is appended to the base URL. */
	@ASolmeRioFieldParameter(parameter = "suffix", attribute = "url-suffix", description = "Path suffix that is to be"
			+ " appended to the repository's base path.", optional = true)
	public String pathSuffix = "";

	/**
	 * The start date/revision string of this connector. If it is a valid date, the timestamp is important,
	 * otherwise a string that may be used as the start revision name.
	 */
	@ASolmeRioFieldParameter(parameter = "start-revision", attribute = "value", description = "String describing "
			+ "the start revision", optional = true)
	public String startDateOrRevision = null;

	/**
	 * The end date/revision string of this connector. If it is a valid date, the timestamp is important,
	 * otherwise a string that may be used as the end revision name.
	 */
	@ASolmeRioFieldParameter(parameter = "end-revision", attribute = "value", description = "String describing"
			+ " the end revision.", optional = true)
	public String endDateOrRevision = null;

    /** The name of the default branch of this connector. */
    @ASolmeRioFieldParameter(parameter = "default-branch", attribute = "name",
			description = "The name of the default branch", optional = false)
	public String defaultBranchName = null;

	/** Whether to enable branch support. */
	@ASolmeRioFieldParameter(parameter = "branching-enabled", attribute = "value", description = "Whether branch support should be enabled.", optional = true)
	public boolean branchingEnabled = false;

	/**
	 * Suffix that is appended to each branch directory to contain the actual
	 * files (default: none).
	 */
	@ASolmeRioFieldParameter(parameter = "branch-suffix", attribute = "value", description = "Path suffix that is"
			+ " to be appended each branch denoting the relevant sub directory within the branch directory.", optional = true)
	public String branchPathSuffix = "";


	/** Pattern matching support. */
	protected final IncludeExcludeAntPatternSupport codePatternSupport = new IncludeExcludeAntPatternSupport();

	/** Pattern matching support for branches. */
	protected final IncludeExcludeRegexSupport branchPatternSupport = new IncludeExcludeRegexSupport();

	/** Pattern matching support. */
	protected final IncludeExcludeAntPatternSupport testCodePatternSupport = new IncludeExcludeAntPatternSupport();

	/** A unique identifier for this connection. */
	@ASolmeRioFieldParameter(parameter = "connection", attribute = "identifier", description = "A unique "
			+ "identifier for this connection. This is used for dealing with Melnevo projects"
			+ " that contain code from different version control repositories.")
	public String connectionIdentifier;

	/** Adds a pattern to the included patterns. */
	@ASolmeRioParameter(name = "code-include", minOccurrences = 1, description = "Add a pattern for elements to "
			+ "include during scope creation. At least one pattern is required. If everything"
			+ " should be included, use '**'.")
	public void addCodeIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by "
					+ "http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		// At least one include is required, and the connection only keeps paths that match one.
		// Use '**' to take everything.
		codePatternSupport.addIncludePattern(pattern);
	}

	/** Adds a pattern to the excluded patterns. */
	@ASolmeRioParameter(name = "code-exclude", description = "Add a pattern for elements to exclude during scope"
			+ " creation.")
	public void addCodeExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by "
					+ "http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		// Excludes go into the same pattern support as the includes. The connection consults that
		// support for every path.
		codePatternSupport.addExcludePattern(pattern);
	}

	/** Adds a pattern to the included patterns. */
	@ASolmeRioParameter(name = "branch-include", minOccurrences = 0, description = "Add a pattern for branches "
			+ "to include.")
	public void addBranchIncludePattern(@ASolmeRioAttribute(name = "pattern", description = "A regular "
			+ "expression as described in the Java API documentation at "
			+ "http://java.sun.com/j2se/1.5.0/docs/api/index.html") String pattern) {
		// Branch includes are consulted only when branching is enabled. The default branch is
		// taken even if no include matches it.
		branchPatternSupport.addIncludePattern(pattern);
	}

	/** Adds a pattern to the excluded patterns. */
	@ASolmeRioParameter(name = "branch-exclude", description = "Add a pattern for branches to exclude.")
	public void addBranchExcludePattern(@ASolmeRioAttribute(name = "pattern", description = "A regular "
			+ "expression as described in the Java API documentation at "
			+ "http://java.sun.com/j2se/1.5.0/docs/api/index.html") String pattern) {
		// With branching enabled, an exclude that matches the default branch name is the only way
		// to drop that branch.
		branchPatternSupport.addExcludePattern(pattern);
	}

	/** Adds a pattern to detect test code. */
	@ASolmeRioParameter(name = "test-code-include", description = "Add a pattern for files "
			+ "that should be considered test code.")
	public void addTestCodeIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A regular expression as described "
					+ "in the Java API documentation at http://java.sun.com/j2se/1.5.0/docs/api/index.html") String pattern) {
		// If none of these is given, the connection classifies no file as test code, regardless of
		// the test excludes.
		testCodePatternSupport.addIncludePattern(pattern);
	}

	/** Adds a pattern to exclude files from test code. */
	@ASolmeRioParameter(name = "test-code-exclude", description = "Add a pattern for files "
			+ "that should not be considered test code.")
	public void addTestCodeExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A regular expression as described "
					+ "in the Java API documentation at http://java.sun.com/j2se/1.5.0/docs/api/index.html") String pattern) {
		// Test excludes can only narrow what the test includes match. On their own they mark
		// nothing.
		testCodePatternSupport.addExcludePattern(pattern);
	}

	/**
	 * Create the {@link IRepositoryConnection}. Connectors implement this or
	 * {@link #createConnection(IProfilingMonitor, ICancelable)}; by default the connection of the latter is returned.
	 */
	protected IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		return createConnection(null, ICancelable.neverCanceled());
	}

	/**
	 * Creates the connection for a processor that reports to the profiling monitor and may be canceled. By default the
	 * connection of {@link #createConnection(ILogger)} with a logger that drops all messages.
	 */
	protected IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable)
			throws RepositoryException {
		return createConnection(new NoOpLogger());
	}

	/** Returns the parameters that all connectors share, from the settings of this connector. */
	public RepositoryConnectorBaseParameterStep getBaseParameters() {
		return RepositoryConnectorBaseParameterStep.builder(connectionIdentifier, defaultBranchName)
				.withBranchPattern(branchPatternSupport).withBranchingEnabled(branchingEnabled)
				.withStartRevision(startDateOrRevision).withEndRevision(endDateOrRevision)
				.withCodePatterns(codePatternSupport, testCodePatternSupport).build();
	}
}
