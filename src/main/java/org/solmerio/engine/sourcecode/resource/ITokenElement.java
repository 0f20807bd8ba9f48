package org.solmerio.engine.sourcecode.resource;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;

/** A leaf of a tree of token elements: a source file with its language and text. */
public interface ITokenElement extends ITokenResource {

	/** Returns the language. */
	ELanguage getLanguage();

	/** Returns the name (the last segment of the uniform path). */
	String getName();

	/** Returns the uniform path. */
	String getUniformPath();

	/** Returns the location of the element as it was given. */
	String getLocation();

	/** Returns the raw text. */
	String getText();

	/** Returns the deletions that turn the raw text into the filtered text the tokens were scanned from. */
	List<Deletion> getFilterDeletions();
}
