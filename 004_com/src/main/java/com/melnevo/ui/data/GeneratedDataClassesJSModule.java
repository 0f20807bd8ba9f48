/*
 * Generates JavaScript type definitions from Java classes and feeds them into this module's build
 * output. The build hook first writes one .js file per exported class plus an AllObjects.js file
 * into the generated-typedefs folder, then reads every .js file in that folder back and registers
 * it as required closure code. The classes to export live in a static list that all instances
 * share: the first call fills it by scanning several bundles for the ExportToJavaScript annotation
 * and adding a fixed set of library classes. Registration reads only from disk, so it depends on
 * the generation step running first.
 */
package com.melnevo.ui.data;

import com.melnevo.ui.BundleContext;
import com.melnevo.ui.build.module.EJavaScriptFileType;
import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;
import com.melnevo.ui.export.ExportTypeException;
import com.melnevo.ui.export.ExportedJavaScriptClass;
import com.melnevo.ui.export.ExportedJavaScriptClassWriter;
import com.melnevo.ui.export.JavaToJavaScriptClassExporter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.ClassesInBundleVisitor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class implements a JavaScript module that exposes Java classes as
 * JavaScript classes that mainly consist of getters and setters.
 */
public class GeneratedDataClassesJSModule extends FileBasedJavaScriptModuleBase {

	/**
	 * All js doc typedefs are located in the generated-typedefs directory of the
	 * UI bundle context.
	 */
	private static final File DIST_TYPEDEFS_FOLDER = BundleContext.getInstance()
			.getResourceAsFile("generated-typedefs");

	/**
	 * The same logger is handed to the exporter, so its messages go to the same log as this
	 * module's.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Bundles that are scanned for classes annotated for JS export. */
	private static final Set<BundleContextBase> BUNDLES_WITH_JS_EXPORTS = new HashSet<>(Arrays.asList(
			com.melnevo.service.BundleContext.getInstance(), org.solmerio.engine.service.BundleContext.getInstance(),
			com.melnevo.index.BundleContext.getInstance(), org.solmerio.engine.index.BundleContext.getInstance(),
			org.solmerio.engine.commons.BundleContext.getInstance(), BundleContext.getInstance()));

	/** The collected classes to export to JavaScript. */
	private static final List<Class<?>> EXPORTED_CLASSES = new ArrayList<>();

	/** Library classes that are exported in addition to the annotated ones. */
	private static final List<Class<?>> LIB_EXPORTED_CLASSES = Arrays.asList(ProjectInfo.class, ContainerInfo.class,
			CommitDescriptor.class, BranchesInfo.class, LineCoverageInfo.class, ProbeCoverageInfo.class,
			FindingDelta.class, TestExecutionWithPartition.class, TrackedFinding.class, TestExecution.class,
			StatementPathElement.class, ElementLocation.class, TextRegionLocation.class);

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		super.createJavaScriptFiles();

		// The order matters: the next step only lists files already on disk, so reversing these
		// calls would register typedefs from an earlier run, or none at all.
		generateJavaScriptTypesFromJava();
		registerJavaTypesForClosureCompiler();
	}

	/** <p> Writes all the generated JavaScript typedefs to disk. </p> */
	private static void generateJavaScriptTypesFromJava() {
		// Creating the folder up front means it exists on every path, including the early return
		// below, before the registration step lists it.
		DIST_TYPEDEFS_FOLDER.mkdirs();
		// Because EXPORTED_CLASSES is static, the bundle scan and the wipe of old typedefs happen
		// only on the first call; later calls reuse the list and overwrite the files in place.
		if (EXPORTED_CLASSES.isEmpty()) {
			collectExportedClasses();
			FileSystemUtils.deleteRecursively(DIST_TYPEDEFS_FOLDER);
			DIST_TYPEDEFS_FOLDER.mkdirs();
		}
		if (EXPORTED_CLASSES.isEmpty()) {
			LOGGER.warn("No Java classes for generating JavaScript type definitions found.");
			return;
		}

		LOGGER.info("Export of Java classes to JavaScript...");
		try {
			Collection<ExportedJavaScriptClass> typesForExport = JavaToJavaScriptClassExporter
					.getExportedJavaScriptClasses(EXPORTED_CLASSES, LOGGER);
			for (ExportedJavaScriptClass exportedClass : typesForExport) {
				// Output files are named only by the simple class name, so the name has to be
				// unique across all exported classes.
				File outputFile = new File(DIST_TYPEDEFS_FOLDER, exportedClass.getClassName() + ".js");
				// The try-with-resources block closes and flushes each writer before the next
				// class is written.
				try (OutputStreamWriter writer = new FileWriter(outputFile)) {
					new ExportedJavaScriptClassWriter(writer, exportedClass).write();
				}
			}
			writeFileContainingAllTypes(typesForExport);
		} catch (IOException | ExportTypeException e) {
			// Both failure kinds are rethrown unchecked, because createJavaScriptFiles declares
			// only SolmeRioException; either one aborts the build step.
			throw new RuntimeException("Error exporting Java classes to JavaScript.", e);
		}

	}

	/**
	 * This method writes an additional file 'AllObjects' which requires and uses
	 * all classes exported from Java, so that each of them is referenced
	 * somewhere.
	 *
	 * @param typesForExport
	 *            the exported classes
	 */
	private static void writeFileContainingAllTypes(Collection<ExportedJavaScriptClass> typesForExport)
			throws IOException {
		StringBuilder requireBuilder = new StringBuilder();
		StringBuilder dummyMethodBuilder = new StringBuilder();
		for (ExportedJavaScriptClass exportedClass : typesForExport) {
			// For ProjectInfo, the loop adds goog.require('ts.data.ProjectInfo') and an empty
			// method forProjectInfo(...) whose JSDoc gives its parameter the type
			// ts.data.ProjectInfo.
			String asParameterName = StringUtils.decapitalize(exportedClass.getClassName());
			String fullType = "ts.data." + exportedClass.getClassName();
			requireBuilder.append("goog.require('").append(fullType).append("');\n");
			dummyMethodBuilder.append("\t/**\n").append("\t* @param {").append(fullType).append("} ")
					.append(asParameterName).append("\n").append("\t*/\n").append("\tfor")
					.append(exportedClass.getClassName()).append("(").append(asParameterName).append(") { }\n\n");
		}

		// The generated class provides ts.data.AllObjects and requires every exported type. Its
		// empty methods take each type as a parameter, so every type is referenced at least once.
		String fullFileContent = "/** Generated - do not modify. */\n" + "goog.provide('ts.data.AllObjects');\n\n"
				+ requireBuilder + "\nts.data.AllObjects = class {\n\tconstructor() { }\n\n" + dummyMethodBuilder + "};\n";

		FileSystemUtils.writeFile(new File(DIST_TYPEDEFS_FOLDER, "AllObjects.js"), fullFileContent);

	}

	/**
	 * Collects all classes annotated for JS export in the scanned bundles plus the
	 * library classes.
	 */
	private static void collectExportedClasses() {
		// The anonymous visitor appends every class it is handed to the shared static list.
		ClassesInBundleVisitor visitor = new ClassesInBundleVisitor() {

			@Override
			protected void visitClass(Class<?> exportedClass) {
				EXPORTED_CLASSES.add(exportedClass);
			}

		};
		// Only classes carrying the ExportToJavaScript annotation pass the filter; inner classes
		// of the scanned bundles are checked as well.
		visitor.iterateThroughClassesAndInnerClasses(cls -> cls.isAnnotationPresent(ExportToJavaScript.class),
				BUNDLES_WITH_JS_EXPORTS.toArray(new BundleContextBase[0]));
		// The library classes are appended after the scanned classes, so they are exported whether
		// or not they carry the annotation.
		EXPORTED_CLASSES.addAll(LIB_EXPORTED_CLASSES);
	}

	/**
	 * Registers the generated types for use by the closure compiler.
	 */
	private void registerJavaTypesForClosureCompiler() {
		// This picks up every .js file under the folder, including AllObjects.js and any typedefs
		// left on disk from earlier calls.
		List<File> generatedTypedefs = FileSystemUtils.listFilesRecursively(DIST_TYPEDEFS_FOLDER,
				(File file) -> file.getName().endsWith(".js"));
		for (File typeDefFile : generatedTypedefs) {
			try {
				// Each file is read as UTF-8 and registered as required code under its prefixed
				// generated file name.
				addJavaScriptFileFromText(EJavaScriptFileType.CODE_REQUIRED,
						prefixGeneratedFilename(typeDefFile.getName()), FileSystemUtils.readFileUTF8(typeDefFile));
			} catch (IOException e) {
				throw new RuntimeException("Could not load file " + typeDefFile, e);
			}
		}
	}

}
