package org.solmerio.engine.index.dependencies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnevo.index.dataflow.TestProcessorInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.iec.StructuredTextVariableWriteIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;

/** Tests the processor that extracts the type and file dependencies of changed files. */
class DependencySynchronizerTest {

	/** The ABAP classes: A creates a C, B inherits from A and gets a C from A's method. */
	private static final String[][] CLASSES = { { "src/CLAS/ZCL_A.abap",
			"CLASS zcl_a DEFINITION PUBLIC.\n PUBLIC SECTION.\n METHODS get RETURNING VALUE(r) TYPE REF TO zcl_c.\n"
					+ "ENDCLASS.\nCLASS zcl_a IMPLEMENTATION.\n METHOD get.\n r = NEW zcl_c( ).\n ENDMETHOD.\nENDCLASS." },
			{ "src/CLAS/ZCL_B.abap",
					"CLASS zcl_b DEFINITION PUBLIC INHERITING FROM zcl_a.\n PUBLIC SECTION.\n DATA mo TYPE REF TO zcl_a.\n"
							+ "ENDCLASS.\nCLASS zcl_b IMPLEMENTATION.\n METHOD m.\n DATA(x) = mo->get( ).\n ENDMETHOD.\nENDCLASS." },
			{ "src/CLAS/ZCL_C.abap", "CLASS zcl_c DEFINITION PUBLIC.\n PUBLIC SECTION.\nENDCLASS." } };

	/**
	 * The types of the changed ABAP files resolve their references: inheritance, REF TO, constructor calls and the
	 * return type of a method called on an attribute; the file dependencies and their inverse are stored.
	 */
	@Test
	void storesDependenciesOfChangedAbapFiles() throws SolmeRioException {
		DependencySynchronizer synchronizer = process(ELanguage.ABAP, CLASSES);
		assertEquals(List.of("src/CLAS/ZCL_C.abap"), synchronizer.dependencyIndex.getValue("src/CLAS/ZCL_A.abap"));
		assertEquals(List.of("src/CLAS/ZCL_A.abap", "src/CLAS/ZCL_C.abap"),
				synchronizer.dependencyIndex.getValue("src/CLAS/ZCL_B.abap"));
		assertEquals(List.of("src/CLAS/ZCL_A.abap", "src/CLAS/ZCL_B.abap"),
				synchronizer.inverseDependencyIndex.getValue("src/CLAS/ZCL_C.abap"));
	}

	/** A file recomputed because a file it used was deleted loses its old inverse entries. */
	@Test
	void removesInverseDependenciesOfRecomputedFiles() throws SolmeRioException {
		DependencySynchronizer synchronizer = process(ELanguage.ABAP, CLASSES);
		TypeIndex typeIndex = new TypeIndex(new InMemoryStore());
		for (String[] file : List.of(CLASSES[1], CLASSES[2])) {
			typeIndex.setTypes(file[0], DependencyAnalysisFactory.createTypeExtractor(ELanguage.ABAP)
					.extractTypes(synchronizer.contentIndex.getValue(file[0])));
		}
		synchronizer.setTypeIndex(typeIndex, new KeyDelta(List.of(),
				List.of(new StorageKey(CLASSES[0][0] + TypeIndex.KEY_SEPARATOR + "ZCL_A"))));
		synchronizer.process();
		assertEquals(List.of(), synchronizer.dependencyIndex.getValue("src/CLAS/ZCL_B.abap"));
		assertNull(synchronizer.inverseDependencyIndex.getValue("src/CLAS/ZCL_C.abap"));
	}

	/** A file depends on the return type of an interface method that it calls on an instance. */
	@Test
	void storesDependencyOnReturnTypeOfInterfaceMethod() throws SolmeRioException {
		DependencySynchronizer synchronizer = process(ELanguage.ABAP, new String[][] { CLASSES[2],
				{ "src/INTF/ZIF_I.abap", "INTERFACE zif_i PUBLIC.\n METHODS get RETURNING VALUE(r) TYPE REF TO zcl_c.\n"
						+ "ENDINTERFACE." },
				{ "src/CLAS/ZCL_D.abap", "CLASS zcl_d DEFINITION PUBLIC.\nENDCLASS.\nCLASS zcl_d IMPLEMENTATION.\n"
						+ " METHOD m.\n DATA(x) = mo->zif_i~get( ).\n ENDMETHOD.\nENDCLASS." } });
		assertEquals(List.of("src/CLAS/ZCL_C.abap"), synchronizer.dependencyIndex.getValue("src/CLAS/ZCL_D.abap"));
	}

	/** Java files depend on the known types they import; unknown imports are left out. */
	@Test
	void storesDependenciesOnImportedTypes() throws SolmeRioException {
		DependencySynchronizer java = process(ELanguage.JAVA, new String[][] { { "a/Foo.java", "package a; class Foo {}" },
				{ "b/Bar.java", "package b; import a.Foo; import c.Baz; class Bar { Foo f; }" } });
		assertEquals(List.of("a/Foo.java"), java.dependencyIndex.getValue("b/Bar.java"));
	}

	/** Stores the files of the language with their types and runs the processor on all of them. */
	private static DependencySynchronizer process(ELanguage language, String[][] files) throws SolmeRioException {
		DependencySynchronizer synchronizer = new DependencySynchronizer();
		synchronizer.contentIndex = new TokenElementIndex(new InMemoryStore());
		TypeIndex typeIndex = new TypeIndex(new InMemoryStore());
		for (String[] file : files) {
			TokenElementInfo element = new TokenElementInfo(file[0], language, file[1], List.of());
			synchronizer.contentIndex.setValue(file[0], element);
			typeIndex.setTypes(file[0], DependencyAnalysisFactory.createTypeExtractor(language).extractTypes(element));
		}
		List<StorageKey> typeKeys = new ArrayList<>();
		typeIndex.getAllKeys().forEach(key -> typeKeys.add(new StorageKey(key)));
		synchronizer.setTypeIndex(typeIndex, new KeyDelta(typeKeys, List.of()));
		synchronizer.setExternalDependencyIndex(new ExternalDependencyIndex(new InMemoryStore()),
				new KeyDelta(List.of(), List.of()));
		synchronizer.dependencyIndex = new DependencyListIndex(new InMemoryStore());
		synchronizer.inverseDependencyIndex = new DependencyListIndex(new InMemoryStore());
		synchronizer.typeDependencyIndex = new TypeDependencyIndex(new InMemoryStore());
		synchronizer.stVariableWriteIndex = new StructuredTextVariableWriteIndex(new InMemoryStore());
		synchronizer.init(new TestProcessorInfo());
		synchronizer.process();
		return synchronizer;
	}
}
