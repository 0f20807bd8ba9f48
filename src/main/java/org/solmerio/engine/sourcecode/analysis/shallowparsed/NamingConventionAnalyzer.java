package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Configurable naming convention check on shallow parsed code: the names of the methods of the added and changed
 * elements that do not match the configured pattern are marked with findings, which replace the earlier findings of
 * these elements in the findings index.
 */
@ASolmeRioProcessor(description = "Configurable naming convention check. "
		+ "Identifiers that violate the conventions are marked with findings.")
public class NamingConventionAnalyzer extends ContentIndexInputProcessorBase {

	/** The findings partition of the naming convention findings. */
	public static final String FINDING_PARTITION = "naming-conventions";

	/** The category of the findings. */
	private static final String FINDING_CATEGORY = "Naming";

	/** The index to write the findings to. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to write the findings to.")
	public FindingsIndex findingsIndex;

	/** The index to read the findings schema from. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** The pattern method names must match; null if they are not checked. */
	protected Pattern methodPattern;

	/** The pattern method parameter names must match; null if they are not checked. */
	protected Pattern methodParameterPattern;

	/** The findings of the element being analyzed. */
	private List<IndexFinding> elementFindings;

	/** Maps filtered offsets of the element being analyzed to raw offsets. */
	private StringOffsetTransformer offsetTransformer;

	/** Maps raw offsets of the element being analyzed to lines. */
	private LineOffsetConverter lineOffsetConverter;

	/** Sets the pattern of method names. */
	@ASolmeRioParameter(name = "method", maxOccurrences = 1, description = "The naming convention of methods.")
	public void setMethodPattern(
			@ASolmeRioAttribute(name = "pattern", description = "The regular expression names must match.") String pattern) {
		methodPattern = Pattern.compile(pattern);
	}

	/** Sets the pattern of method parameter names. */
	@ASolmeRioParameter(name = "method-parameter", maxOccurrences = 1, description = "The naming convention of method parameters.")
	public void setMethodParameterPattern(
			@ASolmeRioAttribute(name = "pattern", description = "The regular expression names must match.") String pattern) {
		methodParameterPattern = Pattern.compile(pattern);
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> paths = contentDelta.getAddedOrChangedKeysAsStrings();
		PairList<String, ArrayList<IndexFinding>> findingsByPath = new PairList<>();
		for (TokenElementInfo element : contentIndex.getValues(paths)) {
			if (element == null || !ShallowParserFactory.supportsLanguage(element.getLanguage())) {
				continue;
			}
			findingsByPath.add(element.getUniformPath(), analyze(element));
		}
		findingsIndex.removeFindings(FINDING_PARTITION, contentDelta.getDeletedKeysAsStrings());
		findingsIndex.setFindings(FINDING_PARTITION, findingsByPath, schemaIndex.getFindingsSchema());
		return null;
	}

	/** Checks the methods of the element and returns its findings. */
	private ArrayList<IndexFinding> analyze(TokenElementInfo element) throws SolmeRioException {
		List<ShallowEntity> entities;
		try {
			entities = ShallowParserFactory.createParser(element.getLanguage()).parseTopLevel(element.getTokens());
		} catch (ShallowParserException e) {
			throw new SolmeRioException("Cannot parse " + element.getUniformPath() + ": " + e.getMessage(), e);
		}
		elementFindings = new ArrayList<>();
		offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		lineOffsetConverter = new LineOffsetConverter(element.getText());
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {
			checkMethod(element, method);
		}
		return new ArrayList<>(elementFindings);
	}

	/** Returns the name of the finding group. */
	public String getFindingGroupName() {
		return "Naming Conventions";
	}

	/** Checks the name of the method. */
	protected void checkMethod(TokenElementInfo element, ShallowEntity method) throws SolmeRioException {
		checkName(element, method, methodPattern);
	}

	/** Checks the name of the entity; its first start token with that name is the finding location. */
	protected void checkName(TokenElementInfo element, ShallowEntity entity, Pattern pattern) throws SolmeRioException {
		for (IToken token : entity.ownStartTokens()) {
			if (token.getText().equals(entity.getName())) {
				checkName(element, token, entity, pattern);
				return;
			}
		}
	}

	/**
	 * Creates a finding at the token if its text does not match the pattern; a null pattern accepts all names. The
	 * entity is the one the name belongs to.
	 */
	protected void checkName(TokenElementInfo element, IToken token, ShallowEntity entity, Pattern pattern)
			throws SolmeRioException {
		if (pattern == null || pattern.matcher(token.getText()).matches()) {
			return;
		}
		elementFindings.add(new IndexFinding(getFindingGroupName(), FINDING_CATEGORY,
				"The name '" + token.getText() + "' does not match the naming convention '" + pattern.pattern() + "'",
				TaintAnalysisUtils.createLocationForTokens(List.of(token), element, offsetTransformer,
						lineOffsetConverter)));
	}
}
