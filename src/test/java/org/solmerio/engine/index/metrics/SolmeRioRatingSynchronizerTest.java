/*
 * Runs the rating processor once over a content delta with one changed and one deleted file, then
 * reads the results back from the metrics index it writes into.
 */
package org.solmerio.engine.index.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the processor that stores the rating of each changed file. */
class SolmeRioRatingSynchronizerTest {

	/**
	 * A changed file is rated as a whole by its stored rating, weighted by its lines; the rating of a deleted file is
	 * removed.
	 */
	@Test
	void ratesChangedFilesAndRemovesDeleted() throws SolmeRioException {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		// The text has three lines, the first carrying the GREEN rating marker, and the expected
		// frequency and size below follow from that count.
		content.setValue("A.java", new TokenElementInfo("A.java", ELanguage.JAVA, "// @rating: GREEN\nclass A {\n}", List.of()));
		MetricsIndex metrics = new MetricsIndex(new InMemoryStore());
		// B.txt gets a RED rating beforehand and is not in the content index, so the only thing
		// that can change its entry is its deletion in the delta.
		metrics.setValues(new PairList<>(Map.of("B.txt", new Assessment(ETrafficLightColor.RED))), "rating");

		SolmeRioRatingSynchronizer synchronizer = new SolmeRioRatingSynchronizer();
		// The processor writes into this same metrics index, so the assertions read its output
		// directly.
		synchronizer.metricsIndex = metrics;
		synchronizer.setContent(content, new KeyDelta(List.of(new StorageKey("A.java")), List.of(new StorageKey("B.txt"))));
		synchronizer.process();

		Assessment assessment = metrics.getValue("A.java", "rating");
		// Three lines each rated GREEN give a GREEN frequency of 3 out of a total size of 3.
		assertEquals(3, assessment.getColorFrequency(ETrafficLightColor.GREEN));
		assertEquals(3, assessment.getSize());
		assertNull(metrics.getValue("B.txt", "rating"));
	}
}
