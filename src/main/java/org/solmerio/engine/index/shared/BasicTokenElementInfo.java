package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Basic information on a token element (a source file): its uniform path, language and text, the regions of the text
 * that are filtered out, and additional details.
 */
@ExportToJavaScript
public class BasicTokenElementInfo implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the element. */
	protected final String uniformPath;

	/** The language of the element. */
	protected final ELanguage language;

	/** The (unfiltered) text of the element. */
	protected final String text;

	/** The regions of the text that are filtered out. */
	protected final List<Deletion> filterDeletions;

	/** Additional details. */
	protected final List<TokenElementDetailBase> details;

	/** Creates the info. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language, String text,
			Collection<Deletion> filterDeletions, Collection<TokenElementDetailBase> details) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.text = text;
		this.filterDeletions = new ArrayList<>(filterDeletions);
		this.details = new ArrayList<>(details);
	}

	/** Shallow copy constructor. */
	protected BasicTokenElementInfo(BasicTokenElementInfo other) {
		this.uniformPath = other.uniformPath;
		this.language = other.language;
		this.text = other.text;
		this.filterDeletions = other.filterDeletions;
		this.details = other.details;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the unfiltered text. */
	public String getText() {
		return text;
	}

	/** Returns the filter deletions. */
	public UnmodifiableList<Deletion> getFilterDeletions() {
		return CollectionUtils.asUnmodifiable(filterDeletions);
	}

	/** Returns the details. */
	public UnmodifiableList<TokenElementDetailBase> getDetails() {
		return CollectionUtils.asUnmodifiable(details);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath;
	}
}
