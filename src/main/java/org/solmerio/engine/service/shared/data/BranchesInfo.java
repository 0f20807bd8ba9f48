package org.solmerio.engine.service.shared.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The branches of a project, its default branch and readable aliases of branch names. */
@ExportToJavaScript
public class BranchesInfo {

	/** The name of the default branch. */
	public final String defaultBranchName;

	/** The names of all branches. */
	public final List<String> branchNames;

	/** Readable aliases of branch names, by branch name. */
	public final Map<String, String> aliases = new HashMap<>();

	/** Constructor. */
	public BranchesInfo(String defaultBranchName, List<String> branchNames) {
		this.defaultBranchName = defaultBranchName;
		this.branchNames = branchNames;
	}

	/** Adds a readable alias for the branch with the given name. */
	public void addBranchAlias(String branchName, String alias) {
		aliases.put(branchName, alias);
	}
}
