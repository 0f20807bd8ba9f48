package org.solmerio.engine.index.dependencies.abap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;

/** Tests the processor that reads the paths of third-party ABAP objects from object path files. */
class AbapThirdPartyPathsSynchronizerTest {

	/** The header lines of an object paths file. */
	private static final String HEADER = AbapThirdPartyPathsSynchronizer.OBJECT_PATHS_FORMAT_TITLE_LINE + "\n"
			+ AbapThirdPartyPathsSynchronizer.OBJECT_PATHS_FILE_COLUMNS_HEADER + "\n";

	/** Runs the processor on the content index with the given delta. */
	private static void process(BasicTokenElementIndex content, AbapThirdPartyPathsIndex paths, KeyDelta delta)
			throws SolmeRioException {
		AbapThirdPartyPathsSynchronizer synchronizer = new AbapThirdPartyPathsSynchronizer();
		synchronizer.thirdPartyPathsIndex = paths;
		synchronizer.setBasicTokenElementIndex(content, delta);
		synchronizer.process();
	}

	/** Stores the file with the given text in the content index. */
	private static void store(BasicTokenElementIndex content, String path, String text) throws SolmeRioException {
		content.setValue(path, new BasicTokenElementInfo(path, ELanguage.LINE, text, List.of(), List.of()));
	}

	/**
	 * Valid lines of an object paths file are stored for its type, lines of another type or column count are
	 * skipped; a changed file drops the objects it no longer lists, and a deleted file removes its type.
	 */
	@Test
	void storesPathsOfObjectPathFiles() throws SolmeRioException {
		BasicTokenElementIndex content = new BasicTokenElementIndex(new InMemoryStore());
		AbapThirdPartyPathsIndex paths = new AbapThirdPartyPathsIndex(new InMemoryStore());
		String file = "objectPaths/CLAS.objectpaths";
		store(content, file, HEADER + "CLAS;ZCL_A;vendor/a\nCLAS;ZCL_B;vendor/b\nPROG;ZREP;vendor/p\nCLAS;ZCL_C\n");
		store(content, "src/other.objectpaths", HEADER + "CLAS;ZCL_X;vendor/x\n");
		process(content, paths, new KeyDelta(List.of(new StorageKey(file), new StorageKey("src/other.objectpaths")),
				List.of()));
		assertEquals(List.of("CLAS!=!ZCL_A", "CLAS!=!ZCL_B"), paths.getAllKeys());

		store(content, file, HEADER + "CLAS;ZCL_B;vendor/b2\n");
		process(content, paths, new KeyDelta(List.of(new StorageKey(file)), List.of()));
		assertEquals(List.of("vendor/b2/ZCL_B"), paths.getObjectPathsForKeys(paths.getAllKeysForType(EAbapObjectType.CLAS)));

		process(content, paths, new KeyDelta(List.of(), List.of(new StorageKey(file))));
		assertEquals(List.of(), paths.getAllKeys());
	}
}
