package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Reads the changed package paths from the <code>package</code> elements (attributes <code>from</code> and
 * <code>to</code>) of <code>changed_packages.xml</code>.
 */
public class ChangedPackagePathsReader {

	/** The old and new paths. */
	private final List<Pair<String, String>> fromToPaths = new ArrayList<>();

	/** Constructor. */
	public ChangedPackagePathsReader(String changedPackagesXml) throws GitBridgeException {
		for (Map<String, String> record : AbapGitImporterUtils.readXmlRecords(changedPackagesXml, "package")) {
			fromToPaths.add(new Pair<>(record.get("from"), record.get("to")));
		}
	}

	/** Returns the pairs of old and new path. */
	public List<Pair<String, String>> getFromToPathsList() {
		return fromToPaths;
	}

	/** Returns whether package paths changed. */
	public boolean hasChanges() {
		return !fromToPaths.isEmpty();
	}
}
