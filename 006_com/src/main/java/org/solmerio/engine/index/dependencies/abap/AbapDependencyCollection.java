package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractionSettings;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * ABAP dependency collection with logic to decide if a dependency belongs to a R3 or 3rd party package, and how the
 * 3rd party target should be called
 */
public class AbapDependencyCollection {
	/**
	 * Prefix for dependency names of third party objects whose name (and possibly object type) is known, but whose
	 * package path is not.
	 */
	public static final String UNKNOWN_PACKAGE_TYPE_PREFIX = "_UNKNOWN_PACKAGE_/";

	/** Uniform path of the file currently being analyzed */
	private final String uniformPath;

	/** If the current element is a source code element (for example a class), this contains its name. */
	private final UniqueAbapElementName ownElementName;

	/** The collected dependencies */
	private final ListMap<String, ElementLocation> dependencies = new ListMap<>();

	/** Whether 3rd party dependencies should be included */
	private final boolean includeThirdPartyDependencies;

	/**
	 * The type lookup environment. This provides access to the types defined in the analyzed code plus all its
	 * libraries and for determining built-in types
	 */
	private final ITypeLookupEnvironment typeLookupEnvironment;

	/** This is a dummy type list to avoid that we report dependencies to the AbapDictionary on built-in types. */
	private static final Set<String> BUILT_IN_TYPES = new HashSet<>(Arrays.asList(

			// DDIC types
			"B", "C", "D", "DECFLOAT16", "DECFLOAT34", "F", "I", "INT8", "N", "P", "S", "STRING", "T", "X", "XSTRING",

			// Further built-in types, as listed in
			// `CLASS cl_abap_typedescr DEFINITION - CONSTANTS built_in type`
			"INT1", "INT2", "INT4", "DEC", "DF16_DEC", "DF16_RAW", "DF34_DEC", "DF34_RAW", "FLTP", "CHAR", "LCHR",
			"SSTRING", "RAW", "LRAW", "RAWSTRING", "DATS", "TIMS", "ACCP", "NUMC", "CLNT", "LANG", "CURR", "CUKY",
			"QUAN", "UNIT", "DF16_SCL", "DF34_SCL", "PREC", "VARC", "ANY", "ANY TABLE", "CLIKE", "CSEQUENCE", "DATA",
			"DECFLOAT", "HASHED TABLE", "INDEX TABLE", "NUMERIC", "OBJECT", "SIMPLE", "SORTED TABLE",
			"STANDARD TABLE", "TABLE", "XSEQUENCE"));

	/** Pattern that matches a name of a potential include maintained in a function group */
	private static final Pattern FUNCTION_GROUP_INCLUDE_PATTERN = Pattern.compile("(/[^/+]*/)?(SAP)?L(.+)");

	/**
	 * Pattern that matches complex type usage of at least one type group: matches the first group of up to five
	 * uppercase letters (or the digits 0 and 9) followed by an underscore.
	 */
	private static final Pattern TYPE_OF_TYPEGROUP_PATTERN = Pattern.compile("([A-Z09]{1,5})_.*");

	/**
	 * Used to resolve unknown types against the libraries index. May be <code>null</code> if there are no libraries
	 * available.
	 */
	private final AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	/**
	 * Lower-level constructor. Only use it if you already calculated the element name. If not, use the other
	 * constructor
	 */
	/* package */ AbapDependencyCollection(String uniformPath, UniqueAbapElementName ownElementName,
			DependencyExtractionSettings settings, ITypeLookupEnvironment typeLookupEnvironment,
			AbapThirdPartyPathsIndex abapThirdPartyPathsIndex) {

		this.uniformPath = uniformPath;
		this.ownElementName = ownElementName;
		// The setting is read once, so later changes to the settings object have no effect on this
		// collection.
		includeThirdPartyDependencies = settings.includeThirdPartyDependencies;
		this.abapThirdPartyPathsIndex = abapThirdPartyPathsIndex;
		this.typeLookupEnvironment = typeLookupEnvironment;
	}

	/** Constructor */
	public AbapDependencyCollection(String uniformPath, DependencyExtractionSettings settings,
			ITypeLookupEnvironment typeLookupEnvironment, AbapThirdPartyPathsIndex abapThirdPartyPathsIndex) {
		// The element name is derived from the uniform path.
		this(uniformPath, AbapUtils.createElementNameFromPath(uniformPath), settings, typeLookupEnvironment,
				abapThirdPartyPathsIndex);
	}

	/**
	 * Registers a dependency on the given returnType type or a 3rd party type of the same name.
	 */
	/* package */ void addDependencyToReturnType(AbapCallDependencyExtractor.PotentiallyUnknownType returnType,
			IToken... dependencyLocationTokens) throws StorageException {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, dependencyLocationTokens);

		if (returnType.preciseTypeIsKnown()) {
			dependencies.add(returnType.preciseType.getName(), location);
			return;
		}

		// An unresolved return type is treated as a third party name of any object type.
		addThirdPartyDependencyIfEnabled(returnType.typeName, location);
	}

	/**
	 * Processes a type + source reference. It is either found as internal type or is categorized as a 3rd party
	 * dependency
	 */
	/* package */ void processTypeReference(String targetName, IToken... locationTokens) throws StorageException {
		// This only matches calls to the built-in `SY`-structure, but is not intended to exclude all kinds of system
		// variables.
		if (StringUtils.startsWithIgnoreCase(targetName, "SY-")) {
			return;
		}

		// Only the structure part is resolved. For example, "ZSTRUCT-COMP" resolves as "ZSTRUCT".
		String baseTargetName = stripComponentNameFromStructComponentType(targetName);

		Optional<Type> resolvedType = AbapDependencyExtractor.findType(typeLookupEnvironment, baseTargetName,
				ownElementName);
		// The location is created only after the lookup, but it is needed on both paths below.
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationTokens);
		if (resolvedType.isPresent()) {
			dependencies.add(resolvedType.get().getName(), location);
			return;
		}

		addThirdPartyDependencyIfEnabled(baseTargetName, location);
	}

	/** Determines base target name from complete struct type */
	private static String stripComponentNameFromStructComponentType(String targetName) {
		return StringUtils.getFirstPart(targetName, '-');
	}

	/** Adds dependencies for tokens at name index positions to object types */
	/* package */ void addDependenciesForTokenTexts(List<Integer> nameIndices, List<IToken> tokens,
			EAbapObjectType... possibleObjectTypes) throws StorageException {
		for (int nameIndex : nameIndices) {
			addDependency(tokens.get(nameIndex), possibleObjectTypes);
		}
	}

	/** Adds a dependency between the current element and the element identified by token and of certain type(s) */
	/* package */ void addDependency(IToken token, EAbapObjectType... possibleObjectTypes) throws StorageException {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, token);

		// The name is upper-cased so lookups do not depend on how the name is written in the
		// source.
		String abapName = AbapDependencyExtractor.getReferencedAbapName(token).toUpperCase();

		addDependency(abapName, location, possibleObjectTypes);
	}

	/** Adds a dependency between the current element and the function module identified by its name. */
	/* package */ void addDependencyToFunction(String referencedFunctionName, IToken locationToken)
			throws StorageException {
		TextRegionLocation location = DependencyExtractorBase.createLocation(uniformPath, locationToken);
		// Internal function modules are matched by their unique identifier. The third-party
		// fallback uses the plain name with the FMOD type.
		String uniqueFunctionName = AbapTypeExtractor.createUniqueFunctionIdentifier(referencedFunctionName);

		if (typeLookupEnvironment.isKnownType(uniqueFunctionName)) {
			dependencies.add(uniqueFunctionName, location);
			return;
		}

		addThirdPartyDependencyIfEnabled(referencedFunctionName, location, EAbapObjectType.FMOD);
	}

	/** Adds a dependency between the current element and the element identified by name and possible object types */
	public Optional<UniqueAbapElementName> addDependency(String typeName, TextRegionLocation location,
			EAbapObjectType... possibleObjectTypes) throws StorageException {

		// Object types are tried in the given order, and the first known one wins. The caller's
		// order therefore sets the precedence.
		for (EAbapObjectType objectType : possibleObjectTypes) {
			UniqueAbapElementName abapElement = new UniqueAbapElementName(typeName, objectType);
			String uniqueObjectName = abapElement.getUniqueName();
			if (typeLookupEnvironment.isKnownType(uniqueObjectName)) {
				dependencies.add(uniqueObjectName, location);
				return Optional.of(abapElement);
			}
		}

		// A match on the plain name also ends the lookup, so no third-party dependency is added
		// for it.
		if (typeLookupEnvironment.isKnownType(typeName)) {
			dependencies.add(typeName, location);
			return Optional.empty();
		}
		addThirdPartyDependencyIfEnabled(typeName, location, possibleObjectTypes);
		return Optional.empty();
	}

	/**
	 * Add syntactic unique third party dependency name if enabled
	 *
	 * @param possibleObjectTypes
	 *            The object types the referenced element may have. If empty, all object types are considered.
	 */
	private void addThirdPartyDependencyIfEnabled(String typeName, TextRegionLocation location,
			EAbapObjectType... possibleObjectTypes) throws StorageException {
		if (!includeThirdPartyDependencies) {
			return;
		}

		// The check ignores case, so "string" and "STRING" are both skipped as built-in types.
		if (BUILT_IN_TYPES.contains(typeName.toUpperCase())) {
			return;
		}

		// An empty list means the element may have any object type.
		if (possibleObjectTypes.length == 0) {
			possibleObjectTypes = EAbapObjectType.values();
		}

		PairList<EAbapObjectType, String> thirdPartyTypeNames = buildThirdPartyTypeNames(typeName,
				possibleObjectTypes);

		if (!thirdPartyTypeNames.isEmpty()) {
			// If several candidates were found and one of them is a domain, the domain candidates are dropped in
			// favor of the remaining ones.
			if (thirdPartyTypeNames.size() > 1 && thirdPartyTypeNames.getFirstList().contains(EAbapObjectType.DOMA)) {
				// Domains are dropped only when other candidates exist, so a lone domain match is
				// still reported.
				thirdPartyTypeNames = thirdPartyTypeNames.filter((type, path) -> type != EAbapObjectType.DOMA);
			}
			for (String thirdPartyTypeName : thirdPartyTypeNames.getSecondList()) {
				dependencies.add(thirdPartyTypeName, location);
			}

			// This warning only fires when several candidates remain after domains were dropped.
			// All of them have already been recorded as dependencies.
			if (thirdPartyTypeNames.size() > 1) {
				StringBuilder message = new StringBuilder(
						"Found multiple target types for " + typeName + " in " + location.toLocationString());
				thirdPartyTypeNames.forEach(type -> message.append("\n" + type));
				LogManager.getLogger().warn(message.toString());
			}
			return;
		}

		// With exactly one possible type, the object type is kept in the name. Otherwise only the
		// object name is recorded.
		if (possibleObjectTypes.length == 1) {
			dependencies.add(getDependencyNameForUnknownObjectOfType(typeName, possibleObjectTypes[0]), location);
		} else {
			dependencies.add(getDependencyNameForUnknownObjectAndType(typeName), location);
		}
	}

	/**
	 * Creates a dependency name that contains the object name and its object type, but no package path, as the
	 * package is unknown.
	 */
	public static String getDependencyNameForUnknownObjectOfType(String typeName, EAbapObjectType objectType) {
		return UNKNOWN_PACKAGE_TYPE_PREFIX
				+ new UniqueAbapElementName(AbapUtils.formatAbapIdentifier(typeName), objectType).getUniqueName();
	}

	/**
	 * Creates a dependency name that only contains the object name, as both its package and its object type are
	 * unknown.
	 */
	public static String getDependencyNameForUnknownObjectAndType(String typeName) {
		return UNKNOWN_PACKAGE_TYPE_PREFIX + AbapUtils.formatAbapIdentifier(typeName);
	}

	/**
	 * Builds 3rd party type names from certain type name, finds positive type matches from the list of possible object
	 * types and applies special handling path building and normalization
	 */
	private PairList<EAbapObjectType, String> buildThirdPartyTypeNames(String typeName,
			EAbapObjectType... possibleObjectTypes) throws StorageException {
		String normalizedTypeName = AbapUtils.formatAbapIdentifier(typeName);
		PairList<EAbapObjectType, String> fullTypeNames = new PairList<>();

		// The index is queried with the upper-cased raw name. The stored dependency name uses the
		// formatted identifier.
		PairList<EAbapObjectType, String> pathByObjectType = lookupPathForThirdPartyType(typeName.toUpperCase(),
				possibleObjectTypes);

		for (Pair<EAbapObjectType, String> objectTypeAndPath : pathByObjectType) {
			String packagePath = objectTypeAndPath.getSecond();
			EAbapObjectType objectType = objectTypeAndPath.getFirst();
			// An indexed program may be a function group include. Its path is replaced by the path
			// of the function group. If the name does not fit the include pattern or the group has
			// no path, the path of the program is kept.
			if (packagePath != null && objectTypeAndPath.getFirst() == EAbapObjectType.PROG) {
				String functionGroupPath = lookupThirdPartyFunctionGroupIncludePath(typeName);
				if (functionGroupPath != null) {
					packagePath = functionGroupPath;
					objectType = EAbapObjectType.FUGR;
				}
			}
			if (packagePath != null) {
				// The package path and the name are joined without a separator, so any separator
				// must already be part of the path.
				fullTypeNames.add(objectType, packagePath + normalizedTypeName);
			}
		}

		// This fallback applies only when nothing was found and TYPE is allowed. It retries with
		// the leading type group name, for example "ABAP_BOOL" with type group "ABAP". The retried
		// name has no underscore, so the recursion stops after one level.
		if (fullTypeNames.isEmpty() && Arrays.asList(possibleObjectTypes).contains(EAbapObjectType.TYPE)) {
			Matcher m = TYPE_OF_TYPEGROUP_PATTERN.matcher(normalizedTypeName);
			if (m.matches()) {
				return buildThirdPartyTypeNames(m.group(1), EAbapObjectType.TYPE);
			}
		}

		return fullTypeNames;
	}

	/** Extracts the function group name portion from this name and tries to look up the path of this function group */
	private String lookupThirdPartyFunctionGroupIncludePath(String typeName) throws StorageException {
		// Group 3 is everything after the optional namespace, the optional SAP and the L. For
		// example, "SAPLZFG" gives "ZFG" and "/NS/SAPLXYZ" gives "XYZ". The namespace is not part
		// of the looked-up name.
		Matcher matcher = FUNCTION_GROUP_INCLUDE_PATTERN.matcher(typeName);
		if (matcher.matches()) {
			String uppercaseFunctionGroupName = matcher.group(3).toUpperCase();
			// Only the first returned path is used.
			return lookupPathForThirdPartyType(uppercaseFunctionGroupName, EAbapObjectType.FUGR).getSecond(0);
		}
		return null;
	}

	/** Looks up the object's package, if it is available and has a certain type from the given list */
	private PairList<EAbapObjectType, String> lookupPathForThirdPartyType(String objectName,
			EAbapObjectType... potentialObjectTypes) throws StorageException {
		if (abapThirdPartyPathsIndex != null) {
			try {
				return abapThirdPartyPathsIndex.getThirdPartyObjectPackagePaths(objectName, potentialObjectTypes);
			} catch (StorageException e) {
				// The exception is rethrown with the object name and the requested types attached,
				// for context.
				throw new StorageException("Storage Exception while getting third party paths for " + objectName
						+ ", types " + StringUtils.concat(potentialObjectTypes), e);
			}
		}
		// Without a paths index, every requested type is paired with a null path. Callers skip
		// null paths, so the lookup finds nothing and the name ends up under
		// UNKNOWN_PACKAGE_TYPE_PREFIX.
		return PairList.zip(Arrays.asList(potentialObjectTypes),
				Collections.nCopies(potentialObjectTypes.length, null));
	}

	public ListMap<String, ElementLocation> getDependencies() {
		// This returns the internal map itself, not a copy, so changes made by the caller affect
		// this collection.
		return dependencies;
	}

}
