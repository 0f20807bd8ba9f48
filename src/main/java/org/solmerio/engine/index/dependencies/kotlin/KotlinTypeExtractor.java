package org.solmerio.engine.index.dependencies.kotlin;

import java.util.Set;
import org.solmerio.engine.index.dependencies.KeywordTypeExtractorBase;

/** Extracts the types (classes, interfaces and objects) that Kotlin files declare. */
public class KotlinTypeExtractor extends KeywordTypeExtractorBase {

	/** Constructor. */
	public KotlinTypeExtractor() {
		super(Set.of("class", "interface", "object"));
	}
}
