/*
 * Builds a map from each uniform path of a project to a hash of that file's text, so file contents
 * can be compared between instances without storing the full text. createComparisonInput reads
 * every entry of the project's "content" index, at the default branch as of endTimestamp, and
 * hashes it through hashEntries. createComparisonInputLegacy gets the path list from a server's
 * "project-files" service and then fetches each file's content on its own. Both routes end in
 * hashContent, so the same text gives the same hash on either route.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Extracts uniform paths of a project to compare them across Melnevo instances.
 */
public class FilePathsComparisonContributor extends ProjectComparisonContributorBase {

	/** Constructor */
	public FilePathsComparisonContributor(StorageLayer storageLayer, String projectId, String projectAlias,
			long endTimestamp) {
		super(storageLayer, endTimestamp, projectId, projectAlias);
	}

	/** {@inheritDoc} */
	@Override
	public FilePathsComparisonContribution createComparisonInput() throws StorageException {
		// The history access option from the base class pins the read to the default branch at
		// endTimestamp, so files changed later do not show up.
		TokenElementIndex contentIndex = getProjectStorageSystem().openProjectIndex(TokenElementIndex.class, "content",
				getHistoryAccessOption());
		PairList<String, TokenElementInfo> contentEntries = contentIndex.getAllEntries();
		return new FilePathsComparisonContribution("File Contents", projectAlias, hashEntries(contentEntries));
	}

	/** {@inheritDoc} */
	@Override
	public FilePathsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		// One call lists the paths, then the loop makes one further call per path, so a project
		// with N files costs N + 1 requests.
		List<String> allFilePaths = ServiceClientUtils.simpleGetCall("project-files", List.class, getProjectId(),
				serverDetails);
		Map<String, String> contentHashes = new HashMap<>();
		for (String uniformPath : allFilePaths) {
			TokenElementInfo content = ServiceClientUtils.uniformPathGetCall("content", TokenElementInfo.class,
					uniformPath, getProjectId(), serverDetails);
			contentHashes.put(uniformPath, hashContent(content));
		}
		return new FilePathsComparisonContribution("File Contents", projectAlias, contentHashes);
	}

	private static Map<String, String> hashEntries(PairList<String, TokenElementInfo> contentEntries) {
		// mapSecond keeps each path as the key and replaces its TokenElementInfo with the hash
		// string.
		return contentEntries.mapSecond(FilePathsComparisonContributor::hashContent).toMap();
	}

	private static String hashContent(TokenElementInfo tokenInfo) {
		// The text is encoded as UTF-8 before hashing, so equal strings give equal hashes on any
		// platform; the 128-bit murmur3 code is stored in its hex string form.
		return Hashing.murmur3_128().newHasher().putString(tokenInfo.getText(), Charsets.UTF_8).hash().toString();
	}
}
