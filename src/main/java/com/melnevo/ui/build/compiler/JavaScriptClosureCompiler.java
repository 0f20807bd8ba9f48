/*
 * Builds one script and its source map from a compilation, a file set and a configuration with the
 * Closure compiler. The configuration supplies the options; unless it is whitespace-only,
 * dependency handling is added so that only code reachable from the compilation's entry points is
 * kept. Library code, required code and translated templates form the inputs, while the built-in
 * browser externs and the file set's extern files form the externs. A report of errors and
 * warnings is written before success is checked, and a failed result raises a
 * CompilationException.
 */
package com.melnevo.ui.build.compiler;

import com.google.javascript.jscomp.CommandLineRunner;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.Compiler;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.DependencyOptions;
import com.google.javascript.jscomp.JSError;
import com.google.javascript.jscomp.ModuleIdentifier;
import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SourceFile;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.jssrc.SoyJsSrcOptions;
import com.melnevo.ui.build.module.EJavaScriptFileType;
import com.melnevo.ui.build.module.JavaScriptCompilation;
import com.melnevo.ui.build.module.JavaScriptFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.output.NullOutputStream;
import org.solmerio.engine.core.core.SolmeRioException;

/** Compiles a {@link JavaScriptCompilation} with the Closure compiler. */
public class JavaScriptClosureCompiler {

	/** Name under which the source map refers to the compiled script. */
	private static final String SOURCE_MAP_SUFFIX = ".js.map";

	/**
	 * Compiles the given compilation from the given files: Closure templates are translated to JavaScript first,
	 * then all code needed by the entry points is compiled into one script.
	 * 
	 * @throws SolmeRioException
	 *             if templates or code do not compile.
	 */
	public static CompiledJavaScriptFileWithSourceMap compile(JavaScriptCompilation compilation,
			CompilationFileSet fileSet, ClosureCompilerConfigurationBase configuration, TimingCompileLogger logger)
			throws SolmeRioException {
		CompilerOptions options = configuration.createCompilerOptions();
		// Whitespace-only mode, used by the developer configuration, gets no dependency options,
		// so every input is kept in the order it was added.
		if (configuration.getCompilationLevel() != CompilationLevel.WHITESPACE_ONLY) {
			List<ModuleIdentifier> entryPoints = compilation.getEntryPoints().stream().map(ModuleIdentifier::forClosure)
					.collect(Collectors.toList());
			// Sorting orders inputs by their goog.provide and goog.require calls, and pruning
			// drops every file that no entry point reaches.
			options.setDependencyOptions(new DependencyOptions().setDependencySorting(true)
					.setDependencyPruning(true).setMoocherDropping(true).setEntryPoints(entryPoints));
		}
		// With script name "app" the map is output as "app.js.map"; having a path set makes the
		// compiler build a source map, which is read back further down.
		options.setSourceMapOutputPath(compilation.getScriptName() + SOURCE_MAP_SUFFIX);

		List<SourceFile> inputs = new ArrayList<>();
		addSources(inputs, fileSet.getFiles(EJavaScriptFileType.CODE_LIBRARY));
		addSources(inputs, fileSet.getFiles(EJavaScriptFileType.CODE_REQUIRED));
		// Templates are appended after the code files; when sorting is on, their final order
		// follows the dependencies instead.
		inputs.addAll(compileTemplates(fileSet.getFiles(EJavaScriptFileType.CLOSURE_TEMPLATE), logger));

		List<SourceFile> externs = new ArrayList<>();
		try {
			// These externs match the BROWSER environment that createCompilerOptions sets.
			externs.addAll(CommandLineRunner.getBuiltinExterns(CompilerOptions.Environment.BROWSER));
		} catch (IOException e) {
			throw new SolmeRioException("Could not load the externs of the Closure compiler: " + e.getMessage(), e);
		}
		// Extern files only declare names for the checks and are not emitted into the script.
		addSources(externs, fileSet.getFiles(EJavaScriptFileType.CLOSURE_EXTERN));

		logger.log("Compiling " + inputs.size() + " files.");
		// The compiler's console output is discarded; its diagnostics are read from the compiler
		// in writeReport.
		Compiler compiler = new Compiler(new PrintStream(NullOutputStream.INSTANCE));
		Result result = compiler.compile(externs, inputs, options);
		// The report is written before the success check, so a failed compilation still leaves its
		// report.
		writeReport(compilation, configuration, compiler, logger);
		if (!result.success) {
			throw new CompilationException("Compilation of " + compilation.getScriptName() + " failed with "
					+ result.errors.length + " errors. First error: " + describeFirstError(result.errors));
		}

		// the compiler fills the source map while it prints the code
		String code = compiler.toSource();
		StringBuilder sourceMap = new StringBuilder();
		try {
			// The map refers to the script as "app.js" for script name "app".
			compiler.getSourceMap().appendTo(sourceMap, compilation.getScriptName() + ".js");
		} catch (IOException e) {
			throw new SolmeRioException("Could not write source map: " + e.getMessage(), e);
		}
		return new CompiledJavaScriptFileWithSourceMap(code, sourceMap.toString());
	}

	/** Adds the given files as source files to the given list. */
	private static void addSources(List<SourceFile> sources, List<JavaScriptFile> files) {
		for (JavaScriptFile file : files) {
			sources.add(SourceFile.fromCode(file.getName(), file.getContent()));
		}
	}

	/** Translates the given Closure templates to JavaScript. */
	private static List<SourceFile> compileTemplates(List<JavaScriptFile> templates, TimingCompileLogger logger)
			throws SolmeRioException {
		List<SourceFile> sources = new ArrayList<>();
		// Skips building a Soy file set when there are no templates.
		if (templates.isEmpty()) {
			return sources;
		}
		logger.log("Compiling " + templates.size() + " templates.");
		SoyFileSet.Builder builder = SoyFileSet.builder();
		for (JavaScriptFile template : templates) {
			builder.add(template.getContent(), template.getName());
		}
		SoyJsSrcOptions jsSrcOptions = new SoyJsSrcOptions();
		// Generated code then calls goog.provide and goog.require for its template namespaces, so
		// dependency sorting and pruning can place it.
		jsSrcOptions.setShouldProvideRequireSoyNamespaces(true);
		List<String> compiledTemplates;
		try {
			// The loop below pairs the i-th output with the i-th template, so "x.soy" yields a
			// source named "x.soy.js".
			compiledTemplates = builder.build().compileToJsSrc(jsSrcOptions, null);
		} catch (RuntimeException e) {
			throw new SolmeRioException("Compilation of Closure templates failed: " + e.getMessage(), e);
		}
		for (int i = 0; i < compiledTemplates.size(); i++) {
			sources.add(SourceFile.fromCode(templates.get(i).getName() + ".js", compiledTemplates.get(i)));
		}
		return sources;
	}

	/** Writes the errors and warnings of the compilation to the report folder. */
	private static void writeReport(JavaScriptCompilation compilation, ClosureCompilerConfigurationBase configuration,
			Compiler compiler, TimingCompileLogger logger) {
		File reportFolder = configuration.getReportFolder();
		// A null report folder turns reporting off.
		if (reportFolder == null) {
			return;
		}
		StringBuilder report = new StringBuilder();
		for (JSError error : compiler.getErrors()) {
			report.append("ERROR: ").append(error).append('\n');
		}
		for (JSError warning : compiler.getWarnings()) {
			report.append("WARNING: ").append(warning).append('\n');
		}
		try {
			// Missing parent folders are created as well; an existing folder is no error.
			Files.createDirectories(reportFolder.toPath());
			Files.write(new File(reportFolder, compilation.getScriptName() + "-report.txt").toPath(),
					report.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A failed write is only logged, so reporting never stops the build.
			logger.log("Could not write compilation report: " + e.getMessage(), e);
		}
	}

	/** Returns a description of the first of the given errors. */
	private static String describeFirstError(JSError[] errors) {
		// A failed result may carry no errors; the message then reads "none reported".
		if (errors.length == 0) {
			return "none reported";
		}
		return errors[0].toString();
	}
}
