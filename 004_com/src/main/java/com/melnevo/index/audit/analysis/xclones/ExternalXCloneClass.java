/*
 * Holds one clone class found between the repository and an external file: an id, its normalized
 * length, and the repository-side and external-side clones kept in separate lists that are stored
 * as passed, without copying.
 */
package com.melnevo.index.audit.analysis.xclones;

import java.io.Serializable;
import java.util.List;

public class ExternalXCloneClass implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;

	private final int length;

	private final List<ExternalXClone> internalClones;

	private final List<ExternalXClone> externalClones;

	public ExternalXCloneClass(int id, int length, List<ExternalXClone> internalClones,
                               List<ExternalXClone> externalClones) {
		this.id = id;
		this.length = length;
		this.internalClones = internalClones;
		this.externalClones = externalClones;
	}

	public int getId() {
		return id;
	}

	public int getLength() {
		return length;
	}

	public List<ExternalXClone> getInternalClones() {
		return internalClones;
	}

	public List<ExternalXClone> getExternalClones() {
		return externalClones;
	}

}
