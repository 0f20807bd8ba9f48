package com.melnevo.ui.build;

import com.melnevo.ui.BundleContext;
import com.melnevo.ui.build.compiler.ClosureCompilerConfigurationBase;
import com.melnevo.ui.build.compiler.CompilationFileSet;
import com.melnevo.ui.build.compiler.DevClosureCompilerConfiguration;
import com.melnevo.ui.build.compiler.DistClosureCompilerConfiguration;
import com.melnevo.ui.build.compiler.FastDistClosureCompilerConfiguration;
import com.melnevo.ui.build.compiler.JavaScriptCompileTask;
import com.melnevo.ui.build.compiler.PreCompiledJavaScript;
import com.melnevo.ui.build.compiler.SimpleClosureCompilerConfiguration;
import com.melnevo.ui.build.module.EJavaScriptFileType;
import com.melnevo.ui.build.module.JavaScriptCompilation;
import com.melnevo.ui.build.module.JavaScriptFile;
import com.melnevo.ui.build.module.JavaScriptModuleBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Integrates the different JavaScript parts (e.g. adapters) into the HTML application by exposing them by
 * forwarding their JavaScript Files and Compilations. In addition this provides the central access point for
 * JavaScripts.
 * 
 * <h2>Usage</h2> In order to integrate adapters modules must be added using
 * {@link #registerModule(Class)}. Afterwards the JavaScript
 * must be compiled by calling {@link #runCompiler(ILogger)}. Afterwards the compiled scripts can be obtained via
 * {@link #obtainScript(String, ILogger)}.
 */
public class JavaScriptManager {

	/** Name of the default JavaScript compilation which contains all code of the client */
	private static final String SINGLE_JAVASCRIPT_NAME = "melnevo";

	/**
	 * Defines the location to a property file within the working directory which configures the compilation of the
	 * JavaScript.
	 * <p>
	 * The following properties are read from this file:
	 * <ul>
	 * <li>javaScriptBuildMode the {@link EJavaScriptBuildMode} to use. Default: {@link EJavaScriptBuildMode#DIST}</li>
	 * <li>maxNumberOfThreads the maximum number of threads to use for compilation. Default: 4</li>
	 * <li>instrumentForCoverage whether the JavaScript is instrumented for coverage analysis. Default: false</li>
	 * <li>onlySingleJavaScript whether only a single JavaScript is created. Default: false</li>
	 * </ul>
	 */
	private static final String COMPILE_PROPERTIES_WORKDIR_PATH = "config/compile.properties";

	/** Name of the directory into which the compiled JavaScripts must be placed */
	private static final String COMPILED_SCRIPTS_DIRECTORY_NAME = "scripts";

	/**
	 * Name of the directory used for caching JavaScript
	 */
	private static final String JAVASCRIPT_DIRECTORY_NAME = "js-cache";

	/** The log4j2 logger. */
	private final static Logger LOGGER = LogManager.getLogger();

	/** Default build mode used, see {@link EJavaScriptBuildMode} */
	private final static EJavaScriptBuildMode DEFAULT_BUILD_MODE = EJavaScriptBuildMode.DIST;

	/** The singleton instance */
	private static JavaScriptManager instance;

	/** The modules currently attached to this JavaScript manager. */
	private final Map<Class<? extends JavaScriptModuleBase>, JavaScriptModuleBase> modulesByClass = new HashMap<>();

	/** The compilations that can be compiled by the compilers. */
	private final Map<String, JavaScriptCompilation> compilationsByName = new HashMap<>();

	/** The cache of compiled Scripts */
	private final PreCompiledJavaScriptsStore preCompiledFileStore;

	/** The reference to the folder where the profiling reports will be stored */
	private final File reportFolder;

	/**
	 * The JavaScript build mode. See {@link EJavaScriptBuildMode} for different modes
	 */
	private EJavaScriptBuildMode buildMode = DEFAULT_BUILD_MODE;

	/** The maximum number of threads to use for compiling */
	private int maxNumberOfThreads = 4;

	/**
	 * Whether only a single JavaScript should be created, which contains all code. This will increase the compile time,
	 * but also make the compiled code smaller
	 */
	private boolean onlySingleJavaScript = false;

	/**
	 * Whether the JavaScript should be instrumented for coverage analysis
	 */
	private boolean instrumentForCoverage = false;

	/** The folders to compile from outside the server, <code>null</code> in the server. */
	private CompilationPathParameters pathParameters;

	/** Returns the singleton instance. */
	public static synchronized JavaScriptManager getInstance() {
		// The method is synchronized, so concurrent first calls create only one instance.
		if (instance == null) {
			instance = new JavaScriptManager();
		}
		return instance;
	}

	/** Singleton constructor. */
	private JavaScriptManager() {
		// We always use a default build directory
		File jsCacheDirectory = BundleContext.getInstance().getResourceManager()
				.getResourceAsFile(JAVASCRIPT_DIRECTORY_NAME);
		if (!jsCacheDirectory.exists()) {
			// The result of mkdirs is not checked here; the assertion below covers a failed
			// creation.
			jsCacheDirectory.mkdirs();
		}
		CCSMAssert.isTrue(jsCacheDirectory.canRead() && jsCacheDirectory.isDirectory(),
				"Expected " + JAVASCRIPT_DIRECTORY_NAME + " to be readable directory!");

		// This runs in the constructor, so the settings hold from the first getInstance() onwards.
		loadCompileConfig();

		File scriptDirectory = new File(jsCacheDirectory, COMPILED_SCRIPTS_DIRECTORY_NAME);
		// The script directory only has to be readable at this point.
		ensureValidDirectory(scriptDirectory, false);
		reportFolder = new File(jsCacheDirectory, "reports");
		preCompiledFileStore = new PreCompiledJavaScriptsStore(scriptDirectory);
	}

	/**
	 * Constructor for compiling outside the server: the JavaScript files are read from the folders of the given
	 * parameters by {@link #runCompiler()}, the compiled scripts are written to its JavaScript cache folder.
	 */
	public JavaScriptManager(CompilationPathParameters pathParameters) {
		this.pathParameters = pathParameters;
		loadCompileConfig();
		File scriptDirectory = new File(pathParameters.getJavaScriptCacheDirectory(), COMPILED_SCRIPTS_DIRECTORY_NAME);
		ensureValidDirectory(scriptDirectory, true);
		reportFolder = new File(pathParameters.getJavaScriptCacheDirectory(), "reports");
		preCompiledFileStore = new PreCompiledJavaScriptsStore(scriptDirectory);
	}

	/**
	 * Checks whether the given directory can be used for the JavaScript compilation. This will also create the
	 * directory if it doesn't exist
	 * 
	 * @param directory
	 *            The directory in question
	 * @param writeable
	 *            If writing is needed
	 */
	private static void ensureValidDirectory(File directory, boolean writeable) {
		if (!directory.exists()) {
			CCSMAssert.isTrue(directory.mkdirs(), "Unable to create directroy: " + directory);
		}
		CCSMAssert.isTrue(directory.exists() && directory.canRead() && directory.isDirectory(),
				"Directory required for JavaScript caching " + directory.getAbsolutePath() + " can't be accessed.");
		if (writeable) {
			CCSMAssert.isTrue(directory.canWrite(),
					"Directory required for JavaScript compilation " + directory.getAbsolutePath()
							+ " can't be written to.");
		}

	}

	/**
	 * Loads the closure compiler settings from the properties at
	 * {@value #COMPILE_PROPERTIES_WORKDIR_PATH}
	 */
	private void loadCompileConfig() {
		// The relative path is resolved against the process working directory.
		File propertiesFile = new File(COMPILE_PROPERTIES_WORKDIR_PATH);
		// A missing or unreadable file keeps all defaults.
		if (!FileSystemUtils.isReadableFile(propertiesFile)) {
			return;
		}
		try {
			Properties properties = FileSystemUtils.readPropertiesFile(propertiesFile);
			configureFromProperties(properties);
		} catch (IOException e) {
			// A read error is only logged, and the defaults stay in effect.
			LOGGER.error("Error while trying to read compiler config from " + propertiesFile + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the build mode to {@link EJavaScriptBuildMode#DEV}, instead of the one specified via the properties file.
	 * This is so that we don't have to build the js for the UI tests
	 */
	public void configureWithDeveloperModeForUiTests() {
		// This overrides whatever the properties file set. It also changes isDeveloperMode(), and
		// with it how names are resolved and whether runCompiler does anything.
		buildMode = EJavaScriptBuildMode.DEV;
	}

	/** Configures the compiler with the loaded compile properties */
	/* package */ void configureFromProperties(Properties properties) {
		// If the key is absent, DIST is used. The value is trimmed and matched ignoring case, so "
		// dist_fast" selects DIST_FAST.
		String buildModeString = properties.getProperty("javaScriptBuildMode", DEFAULT_BUILD_MODE.name()).trim();
		String numberOfThreads = properties.getProperty("maxNumberOfThreads");

		buildMode = EnumUtils.valueOfIgnoreCase(EJavaScriptBuildMode.class, buildModeString);
		// Boolean.valueOf yields true only for "true" in any case. An absent key yields false.
		instrumentForCoverage = Boolean.valueOf(properties.getProperty("instrumentForCoverage"));
		onlySingleJavaScript = Boolean.valueOf(properties.getProperty("onlySingleJavaScript"));

		// An absent or empty value keeps the current thread count.
		if (!StringUtils.isEmpty(numberOfThreads)) {
			numberOfThreads = numberOfThreads.trim();
			// A non-numeric value throws NumberFormatException, which the IOException handler in
			// loadCompileConfig does not catch.
			maxNumberOfThreads = Integer.valueOf(numberOfThreads);
			// The field is assigned before this check, so a zero or negative value fails only
			// after it is stored.
			CCSMAssert.isTrue(maxNumberOfThreads > 0, "The maximum number of threads must be greater than zero.");
		}
	}

	/** @return Whether the developer mode is active */
	public boolean isDeveloperMode() {
		return buildMode == EJavaScriptBuildMode.DEV;
	}

	/**
	 * Returns the compiler configuration for the given build mode.
	 */
	private ClosureCompilerConfigurationBase getCompileConfiguration(EJavaScriptBuildMode buildMode) {
		// The report folder is created and checked for write access only when a configuration is
		// built, not in the constructor.
		ensureValidDirectory(reportFolder, true);

		switch (buildMode) {
		case DEV:
			return new DevClosureCompilerConfiguration(instrumentForCoverage, reportFolder);
		case SIMPLE:
			return new SimpleClosureCompilerConfiguration(instrumentForCoverage, reportFolder);
		case DIST_FAST:
			return new FastDistClosureCompilerConfiguration(instrumentForCoverage, reportFolder);
		case DIST:
			return new DistClosureCompilerConfiguration(instrumentForCoverage, reportFolder);
		}

		// This is reachable only if a build mode constant is added without a case above.
		CCSMAssert.fail("Unknown build mode: " + buildMode);
		return null;

	}

	/**
	 * Returns whether a module for the provided class is attached.
	 */
	private boolean hasModuleFor(Class<? extends JavaScriptModuleBase> moduleClass) {
		return modulesByClass.containsKey(moduleClass);
	}

	/**
	 * Registers a module of the provided class to this JavaScript manager. That means that a new instance of the
	 * module-class is created which then serves JavaScript files/compilations provided by this module to the JavaScript
	 * manager.
	 * <p>
	 * If any errors occur while trying to instantiate the module class, or if there is already a module for the
	 * provided class attached, an assertion fails.
	 * </p>
	 */
	public synchronized void registerModule(Class<? extends JavaScriptModuleBase> moduleClass) {
		try {
			CCSMAssert.isNotNull(moduleClass);
			// Registering the same class twice fails the assertion before any instance is created.
			CCSMAssert.isFalse(hasModuleFor(moduleClass), "Can't add modules for single module class multiple times.");

			// This needs an accessible no-argument constructor. Instantiation or access failures
			// end in an assertion failure.
			JavaScriptModuleBase module = moduleClass.newInstance();
			modulesByClass.put(moduleClass, module);

			Optional<JavaScriptCompilation> compilation = module.getJavaScriptCompilation();
			compilation.ifPresent(c -> {
				// A later compilation with the same script name replaces the earlier one.
				compilationsByName.put(c.getScriptName(), c);
				// This runs only for modules that contribute a compilation.
				updateSingleJavaScriptCompilation();
			});

		} catch (InstantiationException | IllegalAccessException e) {
			CCSMAssert.fail("Unable to instantiate JavaScript module " + moduleClass.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Updates the single virtual JavaScript compilation. This is constructed by creating a set of all entry points of
	 * all individual compilations.
	 */
	private void updateSingleJavaScriptCompilation() {
		Set<String> allEntryPoints = compilationsByName.values().stream()
				.filter(c -> !c.getScriptName().equals(SINGLE_JAVASCRIPT_NAME))
				.flatMap(c -> c.getEntryPoints().stream()).collect(Collectors.toSet());
		// The combined compilation is rebuilt after every registration from the entry points of
		// all other compilations. Excluding its own name keeps its previous entry points from
		// feeding back in, and the set drops entry points shared between compilations.
		compilationsByName.put(SINGLE_JAVASCRIPT_NAME, new JavaScriptCompilation(SINGLE_JAVASCRIPT_NAME, allEntryPoints));
	}

	/**
	 * Collects all JavaScript files from all attached modules and combines them together into one ListMap file-types
	 * mapped to all files of this type.
	 */
	private ListMap<EJavaScriptFileType, JavaScriptFile> obtainFiles() throws SolmeRioException {
		Map<String, JavaScriptFile> files = new HashMap<>();
		ListMap<EJavaScriptFileType, JavaScriptFile> filesByType = new ListMap();
		for (JavaScriptModuleBase moduleInstance : modulesByClass.values()) {

			for (JavaScriptFile file : moduleInstance.obtainFiles()) {
				// Names must be unique across all modules and within one module. Because modules
				// are kept in a HashMap, which module the message names can vary between runs.
				if (files.put(file.getName(), file) != null) {
					throw new SolmeRioException(
							"Duplicate file with name " + file.getName() + " provided by " + moduleInstance.getClass());
				}
				filesByType.add(file.getType(), file);
			}
		}

		return filesByType;
	}

	/**
	 * Compiles all scripts in case the developer mode is deactivated. Otherwise nothing happens. An exception is thrown
	 * in case if this doesn't work.
	 */
	public void runCompiler(ILogger logger) throws SolmeRioException, InterruptedException, ExecutionException {
		// Developer mode compiles on request in obtainScript, so nothing is compiled up front.
		if (isDeveloperMode()) {
			return;
		}

		triggerCompile(getJavaScriptCompilations(), logger);
	}

	/**
	 * Compiles the JavaScript files of the folders given to the constructor into the single JavaScript compilation,
	 * whose entry points are all namespaces the files provide, logging to the console.
	 */
	public void runCompiler() throws SolmeRioException, InterruptedException, ExecutionException {
		FolderJavaScriptModule module = new FolderJavaScriptModule(pathParameters);
		modulesByClass.put(FolderJavaScriptModule.class, module);
		compilationsByName.put(SINGLE_JAVASCRIPT_NAME, module.getCompilation());
		runCompiler(new SimpleLogger());
	}

	/**
	 * Asserts that the compiled JavaScript of every compilation to create exists
	 */
	private void assertThatCompiledJavaScriptIsPresent() {
		if (isDeveloperMode()) {
			return;
		}
		List<JavaScriptCompilation> compilations = getJavaScriptCompilations();
		try {
			for (JavaScriptCompilation compilation : compilations) {
				CCSMAssert.isNotNull(preCompiledFileStore.getStoredScript(compilation.getScriptName()),
						() -> "The compiled  JavaScript " + compilation.getScriptName() + ".js"
								+ " isn't present. Run compilation first or use the developer mode of the JavaScript compiler. To enable developer mode run the boostrapDev Gradle task.");
			}

		} catch (IOException e) {
			CCSMAssert.fail("Error while trying to load stored JavaScript files.", e);
		}
	}

	/**
	 * Returns all JavaScript compilations to create. This will return a single JavaScript compilation when
	 * {@link #onlySingleJavaScript} is activated. Otherwise for each added compilation one JavaScript compilation is
	 * returned
	 */
	private List<JavaScriptCompilation> getJavaScriptCompilations() {
		List<JavaScriptCompilation> compilations = new ArrayList<>();
		if (onlySingleJavaScript) {
			// This relies on at least one module having contributed a compilation, since the
			// combined entry is created only in updateSingleJavaScriptCompilation.
			compilations.add(compilationsByName.get(SINGLE_JAVASCRIPT_NAME));
		} else {
			// This also includes the combined compilation, so without onlySingleJavaScript both
			// the individual scripts and the combined one are compiled.
			compilations.addAll(compilationsByName.values());
		}
		return compilations;
	}

	/**
	 * Gets the pre-compiled JavaScript entry for the desired compilation.
	 *
	 * @param scriptName
	 *            Name of the compilation to load
	 * @return Pre-compiled JavaScript compilation
	 * @throws SolmeRioException
	 *             Error while trying to access cache.
	 */
	private PreCompiledJavaScript getPreCompiledJavaScript(String scriptName) throws SolmeRioException {
		try {
			PreCompiledJavaScript storedScript = preCompiledFileStore.getStoredScript(scriptName);

			// This fails the assertion if any expected compilation is missing. For a name outside
			// the expected compilations, null is returned and the caller handles it.
			if (storedScript == null) {
				assertThatCompiledJavaScriptIsPresent();
			}

			return storedScript;
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Returns the resource which contains the JavaScript compilation of the desired compilation. This building of this
	 * resource path depends on the usage of single or multiple JavaScript files and caching.
	 * 
	 * @param scriptName
	 *            Name of the script to return the resource for
	 * @return a resource path to the file which contains the javascript
	 */
	public String getMelnevoResourcePath(String scriptName) throws SolmeRioException {
		// In single-script mode every requested name resolves to the combined script.
		if (onlySingleJavaScript) {
			scriptName = SINGLE_JAVASCRIPT_NAME;
		}

		if (isDeveloperMode()) {
			// Developer mode serves uncompiled scripts, so the name carries no checksum.
			return scriptName + ".js";
		} else {
			PreCompiledJavaScript script = getPreCompiledJavaScript(scriptName);

			if (script == null) {
				throw new SolmeRioException("JavaScript doesn't exist: " + scriptName
						+ ". Please make sure to either activate developer mode or compile JavaScript manually.");
			}

			// The file name carries the checksum, for example "melnevo_ab12.js".
			// getCompilationName strips it again when the file is requested.
			return scriptName + "_" + script.getChecksum() + ".js";
		}
	}

	/**
	 * Returns the name of the compilation that should be compiled based on the provided script name.
	 *
	 * @param scriptFileName
	 *            The file name of the script to compile.
	 * @return The name of the JavaScript compilation that matches the provided script
	 */
	private String getCompilationName(String scriptFileName) {
		if (isDeveloperMode()) {
			// Developer mode names carry no checksum, for example "melnevo.js" gives
			// "melnevo".
			return StringUtils.stripSuffix(StringUtils.stripSuffix(scriptFileName, ".map"), ".js");
		}

		// The checksum follows the last underscore, so compilation names may themselves contain
		// underscores. For example, "my_module_ab12.js" gives "my_module", and
		// "melnevo_ab12.js.map" gives "melnevo".
		int hashDelimiterPosition = scriptFileName.lastIndexOf('_');
		CCSMAssert.isTrue(hashDelimiterPosition >= 0, "Invalid filename without hash code: " + scriptFileName);
		return scriptFileName.substring(0, hashDelimiterPosition);
	}

	/**
	 * Compiles the requested script in development mode.
	 *
	 * @param scriptName
	 *            Name of the compilation to compile
	 * @return The compiled JavaScript represented by this object.
	 * @throws SolmeRioException
	 *             Any exception while trying to compile the scripts
	 */
	private PreCompiledJavaScript getDevCompiledJavaScript(String scriptName, ILogger logger) throws SolmeRioException {
		JavaScriptCompilation compilation = compilationsByName.get(scriptName);
		// An unknown compilation name yields null, which obtainScript passes on to its caller.
		if (compilation == null) {
			return null;
		}
		// In developer mode each request compiles the compilation again from all module files,
		// using the configured build mode unchanged.
		ClosureCompilerConfigurationBase compilerConfiguration = getCompileConfiguration(buildMode);
		CompilationFileSet fileSet = new CompilationFileSet(obtainFiles());
		return new JavaScriptCompileTask(compilation, compilerConfiguration, buildMode, preCompiledFileStore, fileSet,
				logger).call();
	}

	/**
	 * Returns the generated JavaScript for the given file name. The resulting file is either a SourceMap (if the file
	 * name ends with ".map") or the script.
	 * 
	 * @param scriptFileName
	 *            The file name of the JavaScript or its SourceMap
	 * @param logger
	 *            The logger used when compiling in developer mode
	 */
	public String obtainScript(String scriptFileName, ILogger logger) throws SolmeRioException {
		String scriptName = getCompilationName(scriptFileName);
		boolean sourceMap = scriptFileName.endsWith(".map");

		PreCompiledJavaScript compiledJavaScript;
		if (isDeveloperMode()) {
			compiledJavaScript = getDevCompiledJavaScript(scriptName, logger);
		} else {
			compiledJavaScript = getPreCompiledJavaScript(scriptName);
		}

		if (compiledJavaScript == null) {
			return null;
		}

		if (sourceMap) {
			return compiledJavaScript.getSourceMap();
		}

		return compiledJavaScript.getCachedScript();
	}

	/**
	 * Returns the build mode for the given compilation. In {@link EJavaScriptBuildMode#DIST} mode only the single
	 * JavaScript compilation is fully compiled, all others use {@link EJavaScriptBuildMode#DIST_FAST}.
	 */
	private EJavaScriptBuildMode getBestBuildMode(JavaScriptCompilation compilation) {
		// Under DIST only the combined compilation gets full optimization. Every individual
		// compilation is built as DIST_FAST; all other modes apply unchanged.
		if (buildMode == EJavaScriptBuildMode.DIST && !SINGLE_JAVASCRIPT_NAME.equals(compilation.getScriptName())) {
			return EJavaScriptBuildMode.DIST_FAST;

		}
		return buildMode;
	}

	/**
	 * Starts the compile with concurrently running threads. The number of threads is limited by
	 * {@link #maxNumberOfThreads}
	 */
	private void triggerCompile(Collection<JavaScriptCompilation> compilations, ILogger logger)
			throws SolmeRioException, InterruptedException, ExecutionException {
		// based on all source files
		CompilationFileSet fileSet = new CompilationFileSet(obtainFiles());

		// The pool size is at least 1, because configureFromProperties asserts a positive value
		// and the default is 4.
		ExecutorService fixedThreadPool = Executors.newFixedThreadPool(maxNumberOfThreads);
		try {
			List<Future<PreCompiledJavaScript>> futureCompilations = new ArrayList<>();

			for (JavaScriptCompilation compilation : compilations) {
				EJavaScriptBuildMode bestBuildMode = getBestBuildMode(compilation);
				JavaScriptCompileTask compileTask = new JavaScriptCompileTask(compilation,
						getCompileConfiguration(bestBuildMode), bestBuildMode, preCompiledFileStore, fileSet, logger);
				futureCompilations.add(fixedThreadPool.submit(compileTask));
			}

			for (Future<PreCompiledJavaScript> future : futureCompilations) {
				// The futures are awaited in submission order. The first failed task surfaces as
				// an ExecutionException and skips waiting on the rest.
				future.get();
			}
		} finally {
			// shutdown() lets tasks already submitted run to completion even when an earlier task
			// failed.
			fixedThreadPool.shutdown();
		}
	}

	/** The JavaScript files (and Closure templates) in the folders of a compilation outside the server. */
	private static class FolderJavaScriptModule extends JavaScriptModuleBase {

		/** Matches the namespace that a Closure file provides (a statement at the start of a line, not a comment). */
		private static final Pattern PROVIDE_PATTERN = Pattern
				.compile("^goog\\.(?:provide|module)\\(\\s*['\"]([^'\"]+)['\"]", Pattern.MULTILINE);

		/** The files, named by their path relative to their folder. */
		private final List<JavaScriptFile> files = new ArrayList<>();

		/** Reads the files; the sources folder must exist, the generated typedefs folder may be missing. */
		private FolderJavaScriptModule(CompilationPathParameters parameters) throws SolmeRioException {
			if (!parameters.getSourcesDirectory().isDirectory()) {
				throw new SolmeRioException("JavaScript sources folder not found: " + parameters.getSourcesDirectory());
			}
			readFiles(parameters.getSourcesDirectory());
			readFiles(parameters.getGeneratedTypedefsDirectory());
		}

		/** Reads the JavaScript (.js) and Closure template (.soy) files below the given folder. */
		private void readFiles(File directory) throws SolmeRioException {
			List<File> sourceFiles = FileSystemUtils.listFilesRecursively(directory,
					file -> file.isFile() && (file.getName().endsWith(".js") || file.getName().endsWith(".soy")));
			sourceFiles.sort(null);
			for (File file : sourceFiles) {
				EJavaScriptFileType type = EJavaScriptFileType.CODE_REQUIRED;
				if (file.getName().endsWith(".soy")) {
					type = EJavaScriptFileType.CLOSURE_TEMPLATE;
				}
				String name = directory.toPath().relativize(file.toPath()).toString();
				try {
					files.add(new JavaScriptFile(name, type, FileSystemUtils.readFileUTF8(file)));
				} catch (IOException e) {
					throw new SolmeRioException("Could not read " + file + ": " + e.getMessage(), e);
				}
			}
		}

		/** Returns the single JavaScript compilation with all namespaces that the JavaScript files provide. */
		private JavaScriptCompilation getCompilation() {
			Set<String> entryPoints = new LinkedHashSet<>();
			for (JavaScriptFile file : files) {
				Matcher matcher = PROVIDE_PATTERN.matcher(file.getContent());
				while (file.getType() == EJavaScriptFileType.CODE_REQUIRED && matcher.find()) {
					entryPoints.add(matcher.group(1));
				}
			}
			return new JavaScriptCompilation(SINGLE_JAVASCRIPT_NAME, entryPoints);
		}

		/** {@inheritDoc} */
		@Override
		public List<JavaScriptFile> obtainFiles() {
			return files;
		}
	}
}
