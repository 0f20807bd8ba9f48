/*
 * Builds SVN connections from account credentials and configured parameters. Include and exclude
 * patterns for svn:externals are collected through the two add methods. createConnection then
 * fills in default patterns, reads the credentials from the base class, joins the repository URL
 * with pathSuffix, and passes everything, including the log cache index and logger, to a new
 * SVNRepositoryConnection.
 */
package org.solmerio.engine.index.repository.svn;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Connector for SVN repositories. */
public class SVNRepositoryConnector extends AccountBasedRepositoryConnectorBase {
	/**
	 * Directories excluded by default if branching is disabled (could e.g. be
	 * copies of trunk).
	 */
	private static final List<String> DEFAULT_EXCLUDED_DIRECTORIES_IF_BRANCHING_DISABLED = Arrays
			.asList("tags", "branches");

	/** Whether to enable externals support. */
	@ASolmeRioFieldParameter(parameter = "enable-externals", attribute = "value", optional = false, description = "Whether to enable externals support")
	public boolean enableExternals = false;

	/** SVN log cache index. */
	@ASolmeRioFieldParameter(parameter = "svn-log-cache", attribute = "rw-index", optional = false, description = "Log cache index.")
	public SvnLogCacheIndex logCacheIndex;

	/** Include/exclude pattern support for svn:externals. */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport = new IncludeExcludeAntPatternSupport();

	/** Add an include pattern for svn:externals. */
	@ASolmeRioParameter(name = "externals-include", description = "Add a pattern for directories checked for svn:externals.")
	public void addExternalsIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		externalsPatternSupport.addIncludePattern(pattern);
	}

	/** Add an exclude pattern for svn:externals. */
	@ASolmeRioParameter(name = "externals-exclude", description = "Add a pattern for directories to exclude for svn:externals.")
	public void addExternalsExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		externalsPatternSupport.addExcludePattern(pattern);
	}

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger)
			throws RepositoryException {
		// With no include pattern configured, "**" makes every directory a candidate for
		// externals. The added pattern leaves the list non-empty, so later calls add nothing more.
		if (externalsPatternSupport.getIncludePatterns().isEmpty()) {
			externalsPatternSupport.addIncludePattern("**");
		}

		// Tags and branches are excluded only when branching is off and no exclude pattern is
		// configured, so a single user exclude pattern suppresses both defaults. These patterns
		// are added to the connector's own codePatternSupport. Because that list is then
		// non-empty, a second call does not add them again.
		if (!branchingEnabled && codePatternSupport.getExcludePatterns()
				.isEmpty()) {
			for (String defaultExclude : DEFAULT_EXCLUDED_DIRECTORIES_IF_BRANCHING_DISABLED) {
				codePatternSupport.addExcludePattern("**/" + defaultExclude
						+ "/**");
			}
		}

		// The URL, username and password for the new connection all come from this credentials
		// option.
		AccountCredentialsOption accountCredentials = getAccountCredentials();

		// Puts exactly one slash between the parts. For example, url "base" and pathSuffix
		// "/trunk" give "base/" + "trunk" = "base/trunk", and a url that already ends in a slash
		// is not doubled.
		return new SVNRepositoryConnection(connectionIdentifier, StringUtils
				.ensureEndsWith(accountCredentials.url, "/")
				+ StringUtils.stripPrefix(pathSuffix, "/"),
				accountCredentials.username, accountCredentials.password,
				codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, enableExternals, externalsPatternSupport,
				branchPatternSupport, logCacheIndex, logger);
	}
}
