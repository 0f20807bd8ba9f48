package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/** The import infos (per uniform path) parsed from one external analysis upload. */
public class ExternalAnalysisImportInfos implements Serializable, Iterable<ExternalAnalysisImportInfo<?>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The import infos in the order they were added. */
	private final List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

	/** Constructor for an empty instance. */
	public ExternalAnalysisImportInfos() {
		// infos are added later
	}

	/** Constructor. */
	public ExternalAnalysisImportInfos(ExternalAnalysisImportInfo<?>[] infos) {
		this(Arrays.asList(infos));
	}

	/** Constructor. */
	public ExternalAnalysisImportInfos(Collection<? extends ExternalAnalysisImportInfo<?>> infos) {
		this.infos.addAll(infos);
	}

	/** Adds an import info. */
	public void addInfo(ExternalAnalysisImportInfo<?> info) {
		infos.add(info);
	}

	/** Adds all import infos of the other container. */
	public void addAll(ExternalAnalysisImportInfos other) {
		infos.addAll(other.infos);
	}

	/** Returns the import infos. */
	public List<ExternalAnalysisImportInfo<?>> getInfos() {
		return infos;
	}

	/** Returns the import infos of the given type. */
	public <T extends ExternalAnalysisImportInfo<?>> List<T> filterByType(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (ExternalAnalysisImportInfo<?> info : infos) {
			if (type.isInstance(info)) {
				result.add(type.cast(info));
			}
		}
		return result;
	}

	/** Returns the uniform paths of the import infos (without duplicates, in order). */
	public List<String> getContainedPaths() {
		LinkedHashSet<String> paths = new LinkedHashSet<>();
		for (ExternalAnalysisImportInfo<?> info : infos) {
			paths.add(info.getUniformPath());
		}
		return new ArrayList<>(paths);
	}

	/** Iterates over the import infos in the order they were added. */
	@Override
	public Iterator<ExternalAnalysisImportInfo<?>> iterator() {
		return infos.iterator();
	}
}
