package eu.galriro.check.base;

/**
 * Base class for checks on log statements: selects the statements that call a logger, i.e. whose name (their first
 * token) looks like a logger variable such as <code>LOGGER</code>, <code>log</code> or <code>logger</code>.
 */
public abstract class AvoidStringFormatInLogStatementsBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[name-matches('(?i)(\\w*_)?log(ger)?')]";
	}
}
