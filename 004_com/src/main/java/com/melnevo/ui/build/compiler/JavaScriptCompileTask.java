package com.melnevo.ui.build.compiler;

import com.melnevo.ui.build.EJavaScriptBuildMode;
import com.melnevo.ui.build.PreCompiledJavaScriptsStore;
import com.melnevo.ui.build.module.JavaScriptCompilation;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Compilation task adept to be invoked in a thread pool. Triggers JS compilation with Closure Compiler.
 */
public class JavaScriptCompileTask implements Callable<PreCompiledJavaScript> {

	private final JavaScriptCompilation compilation;

	private final ClosureCompilerConfigurationBase compilerConfiguration;

	private final EJavaScriptBuildMode buildMode;

	private final PreCompiledJavaScriptsStore preCompiledJavaScriptsCache;

	private final CompilationFileSet compilationFileSet;

	private final ILogger logger;

	/**
	 * Constructor.
	 *
	 * @param compilation             JavaScript compilation to trigger
	 * @param options                 compiler configuration
	 * @param buildMode               build mode in which to perform the compilation
	 * @param preCompiledFileCache    cache for JavaScript files which have been compiled already
	 * @param compilationFileSet      the file set to compile for this JavaScript
	 * @param logger                  logger for compilation progress
	 */
	public JavaScriptCompileTask(JavaScriptCompilation compilation,
			ClosureCompilerConfigurationBase options, EJavaScriptBuildMode buildMode,
			PreCompiledJavaScriptsStore preCompiledFileCache, CompilationFileSet compilationFileSet, ILogger logger) {
		this.compilation = compilation;
		this.compilerConfiguration = options;
		this.buildMode = buildMode;
		this.preCompiledJavaScriptsCache = preCompiledFileCache;
		this.compilationFileSet = compilationFileSet;
		this.logger = logger;
	}

	@Override
	public PreCompiledJavaScript call() throws SolmeRioException {
		try {
			return performCompileIfNecessary();
		} catch (IOException e) {
			// The checked IOException is wrapped so that call() declares only SolmeRioException to
			// the pool's caller.
			throw new SolmeRioException(e);
		}
	}

	private PreCompiledJavaScript performCompileIfNecessary() throws SolmeRioException, IOException {
		// This logger shadows the field. It is created on each call, so the elapsed times it logs
		// count from the start of this task.
		TimingCompileLogger logger = new TimingCompileLogger(this.logger, compilation.getScriptName());

		logger.log("Attempting to load pre-compiled JavaScript for source files hash.");

		PreCompiledJavaScript storedScript = preCompiledJavaScriptsCache.getStoredScript(compilation.getScriptName());
		String currentChecksum = compilationFileSet.getChecksum(compilerConfiguration);

		// A stored script is reused only if one exists under this script name and its checksum
		// equals the current one, which is computed from the file set with the compiler
		// configuration as input. A missing entry always forces compilation.
		if (storedScript != null && currentChecksum.equals(storedScript.getChecksum())) {
			logger.log("No changes occurred. Skipping compilation.");
		} else {
			logger.log("Changes detected. Performing JavaScript compilation in mode " + buildMode + ".");
			storedScript = performCompile(compilationFileSet, currentChecksum, logger);
			// The new result replaces the entry under the script name, so a later run with
			// unchanged inputs skips compilation.
			preCompiledJavaScriptsCache.storeScript(compilation.getScriptName(), storedScript);
		}
		return storedScript;
	}

	private PreCompiledJavaScript performCompile(CompilationFileSet fileSet, String sourceFilesChecksum,
			TimingCompileLogger logger) throws SolmeRioException {

		CompiledJavaScriptFileWithSourceMap scriptAndSourceMap = JavaScriptClosureCompiler.compile(compilation,
				fileSet, compilerConfiguration, logger);
		// Integer division truncates the size, so 1500 bytes logs as 1 kB. The byte count uses the
		// platform default charset.
		logger.log("Closure compilation produced script of size "
				+ scriptAndSourceMap.getScript().getBytes().length / 1024 + " kB.");
		return new PreCompiledJavaScript(scriptAndSourceMap.getScript(), scriptAndSourceMap.getSourceMap(),
				sourceFilesChecksum);
	}

}
