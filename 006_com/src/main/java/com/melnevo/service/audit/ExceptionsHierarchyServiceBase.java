package com.melnevo.service.audit;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Extracts the exceptions hierarchy for C# and Java code. Uses the findings generated rules of type {@link
 * ExceptionsHierarchyServiceBase#TYPE_ID}.
 *
 */
public abstract class ExceptionsHierarchyServiceBase extends SolmeRioServiceBase {

	/** Required to get information from the index. */
	protected SchemaAwareStorageSystem storageSystem;

	/** Used to decide the right version of the index. */
	protected HistoryAccessOption historyOption;

	/** Matches all custom exception definition findings. */
	protected static final String TYPE_ID = "Code Anomalies/Custom Exception Definition.";

	/**
	 * This prefixes the name of the class that the exception inherits from in a "Custom Exception Definition.."
	 */
	private static final String INHERITS_PREFIX = "Custom Exception Definition which inherits from: ";

	/**
	 * Return the HierarchyDiagram depending on Language.
	 */
	@Override
	public abstract HttpResult process(HttpQuery query) throws StorageException, ServiceException;

	/**
	 * Sets storageSystem, history and return languages of the project
	 */
	protected Set<ELanguage> processQuery(HttpQuery query) throws StorageException, BadRequestException {
		// processQuery must run before the other instance methods, because they all read
		// storageSystem and historyOption set here.
		String projectId = getServiceInfo().getProjectId();
		storageSystem = getProjectStorageSystem(projectId);
		historyOption = determineHistoryOption(query);
		return getProjectLanguages(storageSystem);
	}

	/**
	 * Returns the language of the project. Can be more than one.
	 *
	 * @param storageSystem the storage system.
	 */
	protected static Set<ELanguage> getProjectLanguages(SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		// Unlike the other indexes, the meta index is opened without historyOption. The project
		// languages therefore do not follow the requested commit.
		MetaIndex projectMetaIndex = storageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		AnalysisProfile profile = projectConfiguration.getEmbeddedProfile();
		return profile.getLanguages();
	}

	/**
	 * Read all the findings of the desired type and return with the same language.
	 *
	 * @param findingsIndex    - a findings index.
	 * @param hierarchyLanguage the language that we are interested in
	 * @param typeId           the type Id of the findings that should be collected
	 */
	protected static ArrayList<IndexFinding> collectMatchingFindings(FindingsIndex findingsIndex, ELanguage hierarchyLanguage,
			String typeId)
			throws StorageException {
		ArrayList<IndexFinding> result = new ArrayList<>();
		for (Pair<String, ArrayList<IndexFinding>> findingsIndexEntry : findingsIndex.getAllFindings()) {
			// Entries whose finding list is null or empty are skipped.
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}

			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				// The language is derived from the file path of the finding, not from the finding
				// itself.
				ELanguage findingInLanguage = ELanguage.fromPath(finding.getLocation().getUniformPath());
				// Only findings with exactly this type id and in the requested language are kept.
				if (finding.getTypeId().equals(typeId) && findingInLanguage == hierarchyLanguage) {
					result.add(finding);
				}
			}
		}

		return result;
	}

	/**
	 * Retrieve the exception names from the findings and the storage.
	 *
	 * @param findings the list of index findings
	 * @return a list of tuples. The first item is the subclass, the second its superclass
	 */
	protected ArrayList<Pair<String, String>> retrieveExceptionNames(ArrayList<IndexFinding> findings)
			throws StorageException {
		TypeIndex typeIndex = storageSystem.openProjectIndex(TypeIndex.class, historyOption);

		ArrayList<Pair<String, String>> result = new ArrayList<>();
		for (IndexFinding finding : findings) {

			// get subclass from name as written in code
			String uniformPath = finding.getLocation().getUniformPath();
			// The location of these findings is assumed to be a text region. Any other location
			// type causes a ClassCastException.
			TextRegionLocation regionLocation = (TextRegionLocation) finding.getLocation();
			// The raw start line of the finding must equal the start line of the type entity for
			// the class to be found.
			String subclass = getClassNameDefinedAtLine(uniformPath, regionLocation.getRawStartLine());

			// remove prefix "Custom Exception Definition which inherits from: "
			int prefixLength = INHERITS_PREFIX.length();
			// The message is assumed to start with INHERITS_PREFIX. Only its length is cut off;
			// the text itself is not compared.
			String unqualifiedSuperclass = finding.getMessage().substring(prefixLength);
			String superclass = getQualifiedNameOfClass(unqualifiedSuperclass, typeIndex);
			result.add(new Pair<>(subclass, superclass));
		}

		return result;
	}

	/**
	 * Return the class name which is defined at the given line number.
	 *
	 * @param uniformPath  the uniform path of the file
	 * @param lineNumber the line number
	 * @return a string describing the class name
	 */
	protected String getClassNameDefinedAtLine(String uniformPath, int lineNumber) throws StorageException {
		// The token index is opened again for every finding, at the same history option as the
		// other indexes.
		TokenElementIndex tokenElementIndex = storageSystem.openProjectIndex(TokenElementIndex.class, "content",
				historyOption);

		// Go over all shallow entities in the index and extract all types
		UnmodifiableList<ShallowEntity> entities = tokenElementIndex.getValue(uniformPath)
				.getShallowEntitiesWithoutPreprocessorTokens();

		// Only TYPE entities that start exactly on the given line are selected.
		List<ShallowEntity> visitorResults = ShallowEntityTraversalUtils.selectEntities(entities,
				entity -> entity.getType() == EShallowEntityType.TYPE && entity.getStartLine() == lineNumber);

		// If no type starts on that line, the assertion fails. If several do, the first one
		// selected is used.
		CCSMAssert.isTrue(!visitorResults.isEmpty(),
				"A class name derived from Exception could not be found at line " + lineNumber);
		return visitorResults.get(0).getName();
	}

	/**
	 * C# finding are reported as Namespace..Classname because these is no built in way to have the shallow parser
	 * report the binary name for types("."/"+" are both allowed). The type index is only interested if name.equals
	 * classname. Therefore we store the qualified name of the Exception even if only a partial name is reported by the
	 * rule.
	 *
	 * @param unqualifiedClassName contains the superclass
	 * @return the qualified name of superclass, or the given name if no type ends with it. If more Exceptions end with
	 *         the same suffix we just take one of them and log a warning.
	 */
	protected String getQualifiedNameOfClass(String unqualifiedClassName, TypeIndex typeIndex)
			throws StorageException {
		ArrayList<String> qualifiedNames = new ArrayList<>();
		// The leading dot keeps partial word matches out. For example, "Exception" matches
		// "System.Exception" but not "System.MyException".
		String suffix = "." + unqualifiedClassName;

		// Every type name in the index is scanned for each superclass, so the cost grows with the
		// number of types.
		Set<String> typeNames = typeIndex.getAllTypeNames();
		for (String typeName : typeNames) {
			if (typeName.endsWith(suffix)) {
				qualifiedNames.add(typeName);
			}
		}

		// With no match the given name is returned unchanged, and with one match it is used. With
		// several matches, the first in the set's iteration order is used and a warning is logged.
		switch (qualifiedNames.size()) {
		case 0:
			return unqualifiedClassName;
		case 1:
			return qualifiedNames.get(0);
		default:
			getLogger().warn("Multiple exceptions end with the same suffix. One of them: " + qualifiedNames.get(0));
			return qualifiedNames.get(0);
		}
	}

	/**
	 * Tuples that have as first item a subclass and as second its direct superclass.
	 *
	 * @param language the language of the hierarchy
	 */
	protected ArrayList<Pair<String, String>> processExceptionsNames(ELanguage language) throws StorageException {
		// Findings are read at the requested history option, like the type and token indexes used
		// afterwards.
		FindingsIndex findingsIndex = storageSystem.openProjectIndex(FindingsIndex.class, historyOption);

		// Go over all findings in the index and extract the ones that are related to exceptions
		ArrayList<IndexFinding> findings = collectMatchingFindings(findingsIndex, language, TYPE_ID);

		// The result holds one subclass/superclass pair per finding, in the order the findings
		// were collected.
		return retrieveExceptionNames(findings);
	}
}
