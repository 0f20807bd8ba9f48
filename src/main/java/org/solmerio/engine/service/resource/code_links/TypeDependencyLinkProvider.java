package org.solmerio.engine.service.resource.code_links;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Provides links from type references to the files declaring the types, using
 * the type index of the project: an identifier that is the (simple) name of a
 * type declared in exactly one other file is linked to the start of that file.
 */
public class TypeDependencyLinkProvider implements TokenElementService.ICodeLinkProvider {

	/** {@inheritDoc} */
	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		if (!projectStorageSystem.hasIndex(TypeIndex.INDEX_NAME)) {
			return;
		}
		Map<String, String> fileBySimpleTypeName = determineUniqueDeclaringFiles(
				projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccessOption).getTypeFileLookupMap(),
				targetInfo.getUniformPath());

		for (IToken token : targetInfo.getTokens()) {
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			String declaringFile = fileBySimpleTypeName.get(token.getText());
			if (declaringFile != null) {
				targetInfo.mapTokenToFile(token, declaringFile, 1);
			}
		}
	}

	/**
	 * Returns the declaring file for each simple type name that is declared in
	 * exactly one file other than the given one.
	 */
	private static Map<String, String> determineUniqueDeclaringFiles(ListMap<String, String> filesByTypeName,
			String ownUniformPath) {
		Map<String, Set<String>> filesBySimpleName = new HashMap<>();
		for (String typeName : filesByTypeName.getKeys()) {
			List<String> files = filesByTypeName.getCollectionOrEmpty(typeName);
			filesBySimpleName.computeIfAbsent(getSimpleName(typeName), key -> new HashSet<>()).addAll(files);
		}
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, Set<String>> entry : filesBySimpleName.entrySet()) {
			Set<String> files = entry.getValue();
			if (files.size() == 1 && !files.contains(ownUniformPath)) {
				result.put(entry.getKey(), files.iterator().next());
			}
		}
		return result;
	}

	/** Returns the last segment of a (qualified) type name. */
	private static String getSimpleName(String typeName) {
		int index = Math.max(typeName.lastIndexOf('.'), typeName.lastIndexOf(':'));
		return typeName.substring(index + 1);
	}
}
