package com.melnevo.ui.data;

import com.melnevo.ui.build.module.EJavaScriptFileType;
import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;
import com.melnevo.ui.build.module.JavaScriptGenerationUtils;
import com.melnevo.ui.BundleContext;
import com.melnevo.ui.export.ExportTypeException;
import com.melnevo.ui.export.ExportedJavaScriptClass;
import com.melnevo.ui.export.ExportedJavaScriptClassWriter;
import com.melnevo.ui.export.JavaToJavaScriptClassExporter;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.ClassesInBundleVisitor;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.model.datahandler.AnnotationLayoutData;
import org.solmerio.lib.simulink.model.datahandler.BlockLayoutData;
import org.solmerio.lib.simulink.model.datahandler.FontData;
import org.solmerio.lib.simulink.model.datahandler.LabelLayoutData;
import org.solmerio.lib.simulink.model.datahandler.StateLayoutData;
import org.solmerio.lib.simulink.ui.SimulinkBlockUIData;
import org.solmerio.lib.simulink.ui.SimulinkChartUiData;
import org.solmerio.lib.simulink.ui.SimulinkLabelOnBlockData;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;
import org.solmerio.lib.simulink.ui.StateflowTransitionUiData;

/**
 * For each Java class annotated with {@link ExportToJavaScript}, this module will generate a JS file with a "namespace"
 * and its members. For enums {@link JavaScriptGenerationUtils} will be used.
 */
public class GeneratedDataClassesJSModule extends FileBasedJavaScriptModuleBase {

	/** The folder where we store the generated type definitions for the closure compiler. */
	private static final File DIST_TYPEDEFS_FOLDER = BundleContext.getInstance()
			.getResourceAsFile("generated-typedefs");

	/** Logger used to write export output. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
     * Set of {@link BundleContextBase}s which are used to gather the classes from the bundles which contain
     * {@link ExportToJavaScript} annotations. We have to however also manually track all classes in the library bundles
     * used as they won't be automatically found otherwise.<br>
     * To add new classes <i>from the library bundles</i>, consider the {@link #LIB_EXPORTED_CLASSES_OR_ENUMS}.
     */
	private static final Set<BundleContextBase> BUNDLES_WITH_JS_EXPORTS = new HashSet<>(
            Arrays.asList(com.melnevo.service.BundleContext.getInstance(),
                    org.solmerio.engine.service.BundleContext.getInstance(),
                    com.melnevo.index.BundleContext.getInstance(), org.solmerio.engine.index.BundleContext.getInstance(),
                    org.solmerio.engine.commons.BundleContext.getInstance(),
                    com.melnevo.service.BundleContext.getInstance(), BundleContext.getInstance(),
                    org.solmerio.engine.sourcecode.BundleContext.getInstance()));

	/**
     * A collection of all classes and enums which have the {@link ExportToJavaScript} annotation.<br>
     */
	private static final List<Class<?>> EXPORTED_CLASSES_AND_ENUMS = new ArrayList<>();

	/**
     * A collection of classes and enums from the library bundles which are exported as well. Use this list if you want
     * to add a <b>new</b> class to be exported whose <b>java definition</b> is in one of the library bundles.
     */
	private static final List<Class<?>> LIB_EXPORTED_CLASSES_OR_ENUMS = Arrays.<Class<?>>asList(ProjectInfo.class,
			ContainerInfo.class, CommitDescriptor.class, BranchesInfo.class, LineCoverageInfo.class,
			ProbeCoverageInfo.class, FindingDelta.class, TestExecutionWithPartition.class, TrackedFinding.class,
			TestExecution.class, StatementPathElement.class, ElementLocation.class, TextRegionLocation.class,
			ETokenType.ETokenClass.class, EFindingBlacklistType.class, ELanguage.class, UniformPath.EType.class,
			EFeatureToggle.class, ETrafficLightColor.class, EFindingEnablement.class, SimulinkBlockUIData.class,
			LabelLayoutData.class, BlockLayoutData.class, SimulinkBlockUIData.ReferenceUiData.class, FontData.class,
			SimulinkLabelOnBlockData.class, StateflowNodeUiData.class, StateLayoutData.class,
			AnnotationLayoutData.class, StateflowTransitionUiData.class, SimulinkChartUiData.class,
			FindingBlacklistInfo.class);

	/**
	 * Typedefs must be on disk before registration, because registration reads whatever .js files
	 * the folder holds.
	 */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		super.createJavaScriptFiles();
		generateJavaScriptTypesFromJava();
		registerJavaTypesForClosureCompiler();
	}

	/**
     * Generates classes for all {@link ExportToJavaScript} annotated Java classes and also enums for all
     * {@link ExportToJavaScript} annotated Java enums and writes them to {@link #DIST_TYPEDEFS_FOLDER}.
     */
    private static void generateJavaScriptTypesFromJava() {
        // Creates the folder up front so the export has a folder to write to.
        DIST_TYPEDEFS_FOLDER.mkdirs();

        // The list is empty only on the first call in this JVM, since collection always adds the
        // library classes. Only then is the folder wiped, dropping typedefs of removed classes;
        // later calls reuse the list and overwrite files in place.
        if (EXPORTED_CLASSES_AND_ENUMS.isEmpty()) {
            collectExportedClasses();
            // Recreates the folder after the wipe so the writes below have a target.
            FileSystemUtils.deleteRecursively(DIST_TYPEDEFS_FOLDER);
			DIST_TYPEDEFS_FOLDER.mkdirs();
		}

		LOGGER.info("Export of Java classes to JavaScript...");

		try {
			// groupingBy creates no key for an empty group, hence the getOrDefault calls below.
			Map<Boolean, List<Class<?>>> groupedByClassesAndEnums = EXPORTED_CLASSES_AND_ENUMS.stream()
                    .collect(Collectors.groupingBy(Class::isEnum));
            Collection<ExportedJavaScriptClass> typesForExport = exportClasses(
					groupedByClassesAndEnums.getOrDefault(false, Collections.emptyList()));
			exportEnums(groupedByClassesAndEnums.getOrDefault(true, Collections.emptyList()));

            writeFileContainingAllTypes(typesForExport);
		} catch (IOException | ExportTypeException | SolmeRioException e) {
			throw new RuntimeException("Error exporting Java classes to JavaScript.", e);
		}
	}

	/** Write typedef JavaScript files which reflect the given classes to disk. */
	private static Collection<ExportedJavaScriptClass> exportClasses(List<Class<?>> exportedClasses)
			throws ExportTypeException, IOException {
		// With no classes, AllObjects.js is still written, but without any require.
		if (exportedClasses.isEmpty()) {
			LOGGER.warn("No Java classes for generating JavaScript type definitions found.");
			return Collections.emptyList();
		}

		Collection<ExportedJavaScriptClass> typesForExport = JavaToJavaScriptClassExporter.getExportedJavaScriptClasses(
                exportedClasses, LOGGER);
        for (ExportedJavaScriptClass exportedClass : typesForExport) {
            // Output files are named by class name only, so two exported types with the same name
            // overwrite each other; enums below use the simple name, e.g. ETokenType.ETokenClass
            // becomes ETokenClass.js.
            File outputFile = new File(DIST_TYPEDEFS_FOLDER, exportedClass.getClassName() + ".js");
            try (FileWriter writer = new FileWriter(outputFile)) {
                new ExportedJavaScriptClassWriter(writer, exportedClass).write();
            }
        }

        return typesForExport;
	}

	/** Write enum JavaScript files which reflect the given enums to disk. */
	private static void exportEnums(List<Class<?>> enums) throws SolmeRioException, IOException {
		// Only a warning; the loop below then writes nothing.
		if (enums.isEmpty()) {
			LOGGER.warn("No Java enums for generating JavaScript type definitions found.");
		}

		for (Class<?> exportedEnum : enums) {
			// Always holds, since the list comes from the isEnum grouping.
			CCSMAssert.isTrue(exportedEnum.isEnum(), "Expected only enums at this point");
			File outputFile = new File(DIST_TYPEDEFS_FOLDER, exportedEnum.getSimpleName() + ".js");
			String generatedContent = JavaScriptGenerationUtils.generateEnumJS(exportedEnum);
			FileSystemUtils.writeFileUTF8(outputFile, generatedContent);
		}
	}

	/**
     * Writes a file which requires all exported classes and contains for each exported class a corresponding
     * for&lt;ClassName&gt;() method in a virtual class.
     */
    private static void writeFileContainingAllTypes(Collection<ExportedJavaScriptClass> typesForExport)
            throws IOException {
        StringBuilder requireBuilder = new StringBuilder();
        StringBuilder dummyMethodBuilder = new StringBuilder();

        for (ExportedJavaScriptClass exportedClass : typesForExport) {
            // For "FindingDelta" this emits goog.require('ts.data.FindingDelta') and
            // "forFindingDelta(findingDelta) { }" with @param {ts.data.FindingDelta}.
            String asParameterName = StringUtils.decapitalize(exportedClass.getClassName());
            String fullType = "ts.data." + exportedClass.getClassName();
            requireBuilder.append("goog.require('").append(fullType).append("');\n");
            dummyMethodBuilder.append("\t/**\n")
                    .append("\t* @param {").append(fullType).append("} ").append(asParameterName).append("\n")
                    .append("\t*/\n")
                    .append("\tfor").append(exportedClass.getClassName()).append("(").append(asParameterName)
                    .append(") { }\n\n");
        }

        // The empty methods exist only for their type annotations; together with the requires they
        // make every exported type known to the Closure Compiler.
        String fullFileContent =
                "/** Generated - do not modify. */\n"
                        + "goog.provide('ts.data.AllObjects');\n\n" + requireBuilder + "\n"
                        + "ts.data.AllObjects = class {\n" +
                        "\tconstructor() { }\n\n" + dummyMethodBuilder + "};\n";
        FileSystemUtils.writeFile(new File(DIST_TYPEDEFS_FOLDER, "AllObjects.js"), fullFileContent);
    }

	/** Fills {@link #EXPORTED_CLASSES_AND_ENUMS} with all the classes which have the annotation. */
	private static void collectExportedClasses() {
		ClassesInBundleVisitor visitor = new ClassesInBundleVisitor() {

			@Override
            protected void visitClass(Class<?> exportedClass) {
                EXPORTED_CLASSES_AND_ENUMS.add(exportedClass);
            }
		};
		// Inner classes are scanned as well. The bundle set is a HashSet, so a bundle listed twice
		// is visited once.
		visitor.iterateThroughClassesAndInnerClasses(cls -> cls.isAnnotationPresent(ExportToJavaScript.class),
				BUNDLES_WITH_JS_EXPORTS.toArray(new BundleContextBase[0]));
		// Library classes are added by hand because the bundle scan does not find them.
		EXPORTED_CLASSES_AND_ENUMS.addAll(LIB_EXPORTED_CLASSES_OR_ENUMS);
	}

	/** Registers the generated typedefs as JavaScript files of this module. */
	private void registerJavaTypesForClosureCompiler() {
		// Also picks up AllObjects.js and the enum files, since it takes every .js file in the
		// folder.
		List<File> generatedTypedefs = FileSystemUtils.listFilesRecursively(DIST_TYPEDEFS_FOLDER,
				file -> file.getName().endsWith(".js"));

		for (File typeDefFile : generatedTypedefs) {
			try {
				addJavaScriptFileFromText(EJavaScriptFileType.CODE_REQUIRED,
						prefixGeneratedFilename(typeDefFile.getName()), FileSystemUtils.readFileUTF8(typeDefFile));
			} catch (IOException e) {
				// As in the export step, a read failure here aborts the build with an unchecked
				// exception.
				throw new RuntimeException("Could not load file " + typeDefFile, e);
			}
		}
	}
}
